/*
 * Tile action that starts LesActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object LesTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, LesActivity::class.java))
    }
}
