/*
 * Tap action that first reports a change through done. It then rebuilds the top row in row and
 * passes done on, so later taps repeat the cycle.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.widget.LinearLayout

/** Javi promjenu, pa ponovo napuni gornji red. */
internal class RefillTopTile(
    private val done: () -> Unit,
    private val a: Activity,
    private val row: LinearLayout
) : () -> Unit {
    override fun invoke() {
        done(); MyApps.fillTop(a, row, done)
    }
}
