/*
 * Tile action that hands the activity to Ryadom.ask.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object RyadomTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        Ryadom.ask(a)
    }
}
