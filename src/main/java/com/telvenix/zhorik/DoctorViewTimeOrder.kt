/*
 * Sorts JSON entries oldest first by "t"; a missing "t" reads as 0, so it sorts first.
 */
package com.telvenix.zhorik

import org.json.JSONObject

class DoctorViewTimeOrder : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject) = compareValues(o1.optLong("t"), o2.optLong("t"))
}
