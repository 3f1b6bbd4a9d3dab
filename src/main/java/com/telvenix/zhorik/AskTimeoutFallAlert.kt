/*
 * Callback that calls service.toWake(true) unconditionally when invoked; AskTimeoutTask passes it
 * to speaker.speak.
 */
package com.telvenix.zhorik

class AskTimeoutFallAlert(private val service: WakeService) : () -> Unit {
    override fun invoke() {
        service.toWake(true)
    }
}
