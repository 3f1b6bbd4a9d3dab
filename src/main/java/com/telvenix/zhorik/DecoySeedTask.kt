/*
 * Stores each given JSON item through Seif.add, first overwriting its "id" with Seif.newId().
 */
package com.telvenix.zhorik

import org.json.JSONObject

class DecoySeedTask(
    private val items: List<JSONObject>,
    private val activity: SeifActivity,
) : Function0<Unit> {
    override fun invoke() {
        for (i in items) Seif.add(activity, i.put("id", Seif.newId()))
    }
}
