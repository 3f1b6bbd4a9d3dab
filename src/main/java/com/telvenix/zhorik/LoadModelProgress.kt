/*
 * Posts each percent to service.main, which then sets a formatted status.
 */
package com.telvenix.zhorik

class LoadModelProgress(private val service: WakeService) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        service.main.post { service.setStatus(Tr.f("Скачиваю модель речи: {0}%", percent)) }
    }
}
