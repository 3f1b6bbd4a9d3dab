package com.telvenix.zhorik

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

/* build the rail once the current layout pass is done */
internal class RailPostLayout(
    private val rail: LinearLayout,
    private val a: Activity,
    private val railBox: View,
    private val middle: LinearLayout
) : () -> Unit {
    /**
     * Posting defers the build to the rail's message queue, so it runs after the current layout
     * pass.
     */
    override fun invoke() {
        rail.post {
            Rail.build(a, rail, railBox, middle)
        }
    }
}
