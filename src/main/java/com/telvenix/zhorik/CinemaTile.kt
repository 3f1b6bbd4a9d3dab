/*
 * Tile action that opens the cinema screen through CinemaActivity.open.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object CinemaTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        CinemaActivity.open(a)
    }
}
