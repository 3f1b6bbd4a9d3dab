/*
 * Tile action that starts DiktofonActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object DiktofonTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, DiktofonActivity::class.java))
    }
}
