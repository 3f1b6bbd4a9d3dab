/*
 * Callback whose branch is fixed when it is built: a true test closes the activity, a false one
 * calls oops.
 */
package com.telvenix.zhorik

class ZashchitaCloseOrOops(
    private val test: Boolean,
    private val activity: ZashchitaActivity
) : () -> Unit {
    override fun invoke() {
        if (test) activity.close() else activity.oops()
    }
}
