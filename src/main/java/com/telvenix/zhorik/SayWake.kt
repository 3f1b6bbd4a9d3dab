/*
 * Callback that does nothing except call service.toWake() with default arguments.
 */
package com.telvenix.zhorik

class SayWake(private val service: WakeService) : () -> Unit {
    override fun invoke() {
        service.toWake()
    }
}
