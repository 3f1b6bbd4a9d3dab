/*
 * Redraws the activity's main screen through show() when this action is invoked.
 */
package com.telvenix.zhorik

class DoctorViewRefresh(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.show()
}
