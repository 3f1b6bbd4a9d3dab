/*
 * Runs the activity's snapLab routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class SnapLabAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.snapLab()
}
