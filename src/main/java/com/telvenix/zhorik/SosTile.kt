/*
 * Tile action that calls Sos.loud, giving the home-screen button as the reason.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object SosTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        Sos.loud(a, why = "кнопка SOS на главном экране")
    }
}
