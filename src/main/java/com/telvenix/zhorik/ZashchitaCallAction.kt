/*
 * Callback that remembers a number and passes it to the activity's call method when invoked.
 */
package com.telvenix.zhorik

class ZashchitaCallAction(private val activity: ZashchitaActivity, private val n: String) : () -> Unit {
    override fun invoke() {
        activity.call(n)
    }
}
