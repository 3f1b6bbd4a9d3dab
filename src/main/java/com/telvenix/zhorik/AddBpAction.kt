/*
 * Runs the activity's blood-pressure-adding routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class AddBpAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addBp()
}
