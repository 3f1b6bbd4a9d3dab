/*
 * Runs the activity's send routine when this no-argument action is invoked.
 */
package com.telvenix.zhorik

class SendAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.send()
}
