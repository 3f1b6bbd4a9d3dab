/*
 * Stores the edited condition text, then redraws the screen so the new value shows.
 */
package com.telvenix.zhorik

class CondInputCallback(private val activity: KartaActivity) : (String) -> Unit {
    override fun invoke(v: String) {
        Karta.setCond(activity,v); activity.show()
    }
}
