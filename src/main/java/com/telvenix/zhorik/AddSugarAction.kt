/*
 * Calls the shared single-value entry dialog with the "sugar" key, a label and a hint.
 */
package com.telvenix.zhorik

class AddSugarAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addOne("sugar","🩸 Сахар, ммоль/л","например 5,8")
}
