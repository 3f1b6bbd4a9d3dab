/*
 * Switches the activity to its doctor view when this action is invoked.
 */
package com.telvenix.zhorik

class DoctorViewAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.doctorView()
}
