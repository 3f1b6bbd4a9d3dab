/*
 * Tile action that starts ZashchitaSetupActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object ZashchitaTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, ZashchitaSetupActivity::class.java))
    }
}
