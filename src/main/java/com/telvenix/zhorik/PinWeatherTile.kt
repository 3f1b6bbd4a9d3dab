/*
 * Tile action that hands the activity to Rail.pinWeather.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object PinWeatherTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        Rail.pinWeather(a)
    }
}
