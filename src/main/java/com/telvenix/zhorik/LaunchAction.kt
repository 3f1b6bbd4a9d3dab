/*
 * Function object that launches the given package through MyApps.launch.
 */
package com.telvenix.zhorik

import android.app.Activity

/* launches the app */
internal class LaunchAction(private val pkg: String) : (Activity) -> Unit {
    override fun invoke(x: Activity) {
        MyApps.launch(x, pkg)
    }
}
