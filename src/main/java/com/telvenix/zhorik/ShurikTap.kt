/*
 * Tap action that opens Shurik and shows any non-blank text it returns as a long toast; a blank
 * result shows nothing.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.widget.Toast

/** Otvara Šurika; ako vrati poruku, pokaže je. */
internal class ShurikTap(private val a: Activity) : () -> Unit {
    override fun invoke() {
        val why = Shurik.open(a)
        if (why.isNotBlank()) Toast.makeText(a, why, Toast.LENGTH_LONG).show()
    }
}
