/*
 * Tap action that opens PerevodActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity

internal class OpenPerevodTap(private val a: Activity) : () -> Unit {
    override fun invoke() { PerevodActivity.open(a) }
}
