/*
 * Handles a picked app by handing it, together with done, to MyApps.where.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Za odabranu aplikaciju pita gdje da ide. */
internal class WhereAppPick(private val a: Activity, private val done: () -> Unit) :
    (MyApps.App) -> Unit {
    override fun invoke(app: MyApps.App) {
            MyApps.where(a, app, done)
    }
}
