/*
 * Records the dose as taken for its profile, name and time, then rebuilds the today view.
 */
package com.telvenix.zhorik

class MarkTakenAction(private val activity: KartaActivity, private val dose: Pills.Dose) : () -> Unit {
    override fun invoke() {
        Pills.markTaken(activity, dose.profile, dose.name, dose.time); activity.todayView()
    }
}
