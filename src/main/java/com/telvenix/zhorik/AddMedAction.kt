/*
 * Runs the activity's medication-adding routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class AddMedAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addMed()
}
