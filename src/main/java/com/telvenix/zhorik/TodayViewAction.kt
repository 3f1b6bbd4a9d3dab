/*
 * Switches the activity to its today view when this action is invoked.
 */
package com.telvenix.zhorik

class TodayViewAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.todayView()
}
