package com.telvenix.zhorik

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

/* build the rail once the current layout pass is done */
private class RailPostLayoutAgain(
    private val rail: LinearLayout,
    private val a: Activity,
    private val railBox: View,
    private val middle: LinearLayout
) : () -> Unit {
    /**
     * Same deferral as RailPostLayout: the build is queued on the rail, not run immediately.
     */
    override fun invoke() {
        rail.post {
            Rail.build(a, rail, railBox, middle)
        }
    }
}
