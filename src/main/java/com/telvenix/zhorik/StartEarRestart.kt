/*
 * Callback that posts startRecognizer() onto service.main instead of calling it directly.
 */
package com.telvenix.zhorik

class StartEarRestart(private val service: WakeService) : () -> Unit {
    override fun invoke() {
        service.main.post { service.startRecognizer() }
    }
}
