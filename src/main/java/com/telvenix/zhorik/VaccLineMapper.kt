/*
 * Turns a vaccination JSON entry into display text by delegating to Karta.vaccLine.
 */
package com.telvenix.zhorik

import org.json.JSONObject

object VaccLineMapper : (JSONObject) -> String {
    override fun invoke(o: JSONObject) = Karta.vaccLine(o)
}
