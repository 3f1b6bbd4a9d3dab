/*
 * Opens a text editor pre-filled with the stored Karta.cond value; CondInputCallback receives the
 * edited text.
 */
package com.telvenix.zhorik

class CondEditAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.editText("🫀 Хронические болезни", Karta.cond(activity), "Например: проблемы с печенью и поджелудочной, гипертония", CondInputCallback(activity))
}
