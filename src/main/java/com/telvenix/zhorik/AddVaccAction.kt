/*
 * Runs the activity's vaccination-adding routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class AddVaccAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addVacc()
}
