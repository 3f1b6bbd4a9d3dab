/*
 * Wraps service.afterReply() as a no-argument callback; it adds no logic.
 */
package com.telvenix.zhorik

class CommandAfterReply(private val service: WakeService) : () -> Unit {
    override fun invoke() {
        service.afterReply()
    }
}
