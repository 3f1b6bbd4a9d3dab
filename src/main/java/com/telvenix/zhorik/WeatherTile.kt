/*
 * Tile action that starts WeatherActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object WeatherTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, WeatherActivity::class.java))
    }
}
