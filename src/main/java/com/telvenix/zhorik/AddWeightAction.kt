/*
 * Calls the shared single-value entry dialog with the "weight" key, a label and a hint.
 */
package com.telvenix.zhorik

class AddWeightAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addOne("weight","⚖️ Вес, кг","например 82")
}
