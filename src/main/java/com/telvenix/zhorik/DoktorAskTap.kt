/*
 * Tap action that calls doktorAsk only when the activity is a MainActivity, and otherwise does
 * nothing.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Poziva doktorAsk ako je aktivnost MainActivity. */
internal class DoktorAskTap(private val a: Activity) : () -> Unit {
    override fun invoke() { (a as? MainActivity)?.doktorAsk() }
}
