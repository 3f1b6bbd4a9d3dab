/*
 * Callback that, when invoked, tells the held activity to close.
 */
package com.telvenix.zhorik

class ZashchitaCloseAction(private val activity: ZashchitaActivity) : () -> Unit {
    override fun invoke() {
        activity.close()
    }
}
