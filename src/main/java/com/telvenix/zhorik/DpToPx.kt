/*
 * Converts dp values to whole pixels using the activity's current display density.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.util.TypedValue

/* dp → px */
internal class DpToPx(private val a: Activity) : (Int) -> Int {
    /**
     * toInt truncates, so 1dp at density 2.625 gives 2px, not 3.
     */
    override fun invoke(dp: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            a.resources.displayMetrics
        ).toInt()
}
