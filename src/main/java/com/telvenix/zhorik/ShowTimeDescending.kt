package com.telvenix.zhorik

import org.json.JSONObject

// Newest entries first, by their "t" timestamp.
class ShowTimeDescending : Comparator<IndexedValue<JSONObject>> {
    /**
     * Arguments are swapped for descending order; the index never affects the result.
     */
    override fun compare(o1: IndexedValue<JSONObject>, o2: IndexedValue<JSONObject>) = compareValues(o2.value.optLong("t"), o1.value.optLong("t"))
}
