/*
 * Calls the shared single-value entry dialog with the "temp" key, a label and a hint.
 */
package com.telvenix.zhorik

class AddTempAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.addOne("temp","🌡 Температура, °C","например 37,2")
}
