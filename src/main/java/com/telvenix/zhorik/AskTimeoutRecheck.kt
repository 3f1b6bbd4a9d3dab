/*
 * Runs after the repeated question is spoken and resumes the service if still asking.
 */
package com.telvenix.zhorik

class AskTimeoutRecheck(private val service: WakeService, private val me: AskTimeoutTask) : () -> Unit {
    override fun invoke() {
        if (service.mode != WakeService.Mode.ASK) return
        service.resume()
        // Removing first leaves only one pending timeout, 15 seconds from now.
        service.main.removeCallbacks(me)
        service.main.postDelayed(me, 15_000)
    }
}
