/*
 * Tap action that calls photoAsk only when the activity is a MainActivity, and otherwise does
 * nothing.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Poziva photoAsk ako je aktivnost MainActivity. */
internal class PhotoAskTap(private val a: Activity) : () -> Unit {
    override fun invoke() { (a as? MainActivity)?.photoAsk() }
}
