/*
 * Runs the activity's allergy-adding routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class AddAllergyAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addAllergy()
}
