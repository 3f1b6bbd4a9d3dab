/*
 * Turns an illness JSON entry into display text by delegating to Karta.illLine.
 */
package com.telvenix.zhorik

import org.json.JSONObject

object IllLineMapper : (JSONObject) -> String {
    override fun invoke(o: JSONObject) = Karta.illLine(o)
}
