/*
 * Tile action that hands the activity to Rail.ourApps.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object OurAppsTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        Rail.ourApps(a)
    }
}
