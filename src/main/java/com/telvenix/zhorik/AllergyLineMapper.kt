/*
 * Turns an allergy JSON entry into display text by delegating to Karta.allergyLine.
 */
package com.telvenix.zhorik

import org.json.JSONObject

object AllergyLineMapper : (JSONObject) -> String {
    override fun invoke(o: JSONObject) = Karta.allergyLine(o)
}
