package com.telvenix.zhorik

/**
 * Срабатывает, если на вопрос «всё в порядке?» не ответили: в первый раз спрашивает ещё раз,
 * во второй — включает тревогу (или не включает, если после падения телефон двигали).
 */
class AskTimeoutTask(private val service: WakeService) : Runnable {
    override fun run() {
        // A stale timer fires after the mode has left ASK, for example once the person has
        // answered, so it must do nothing.
        if (service.mode != WakeService.Mode.ASK) return
        // The first timeout only sets askAgain and asks again. The same task reruns later and then
        // takes the alarm path below.
        if (!service.askAgain) {
            service.askAgain = true
            service.pause()
            service.setStatus("Проверка ещё раз (заметил: ${service.askSign.say})")
            service.speaker.speak(
                "Я спрашиваю ещё раз: у вас всё в порядке? Скажите «всё хорошо», иначе через 15 секунд включу тревогу.",
                AskTimeoutRecheck(service, this)
            )
            return
        }
        // После падения телефон начал двигаться позже вопроса — значит, человек его поднял.
        if (service.askSign == Danger.Sign.FALL && service.movedAt > service.askAt + 1500) {
            Danger.reset()
            service.mode = WakeService.Mode.BUSY
            service.pause()
            service.setStatus("Телефон двигается — тревогу не включаю")
            service.speaker.speak(
                "Вижу, телефон двигается. Тревогу не включаю.",
                AskTimeoutFallAlert(service)
            )
            return
        }
        Danger.reset()
        service.setStatus("Ответа нет — тревога")
        Sos.loud(service, why = "нет ответа на «всё в порядке?» (заметил: ${service.askSign.say})")
        service.toWake(true)
    }
}
