/*
 * Tap action that opens a fixed web page inside WebActivity.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Otvara web stranicu u WebActivity. */
internal class OpenTeacherPageTap(private val a: Activity) : () -> Unit {
    override fun invoke() { WebActivity.open(a, "https://site.example/nastavnik/") }
}
