/*
 * Runs the activity's addIll routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class AddIllAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addIll()
}
