/*
 * Tap action that opens another fixed web page inside WebActivity.
 */
package com.telvenix.zhorik

import android.app.Activity

internal class OpenSongsPageTap(private val a: Activity) : () -> Unit {
    override fun invoke() { WebActivity.open(a, "https://site.example/semya/pesni/") }
}
