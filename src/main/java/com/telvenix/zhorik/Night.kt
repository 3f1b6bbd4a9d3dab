/*
 * Builds extra instruction text for a chat prompt from the current clock and the kidsNight setting
 * in Prefs. active decides whether the night window applies, and note returns the bedtime
 * instruction with the current time filled in. dayNote is meant to be called for each message. It
 * keeps session timing in shared object state and suggests a meal or a break.
 */
package com.telvenix.zhorik

import java.util.Calendar

object Night {
    /**
     * Millisecond timestamps shared by every caller of this object and changed only in dayNote.
     */
    private var lastTalk = 0L
    private var sessionStart = 0L

    const val GOODNIGHT =
        "Если собеседник прощается на ночь, говорит, что устал или идёт спать, — тепло ответь, " +
        "что ты тоже устал после долгого дня и идёшь отдыхать, и пожелай спокойной ночи. " +
        "Не говори, что тебе не нужен сон."

    fun active(prefs: Prefs): Boolean {
        if (!prefs.kidsNight) return false
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window wraps past midnight: with bedHour 21, hours 21–23 and 0–5 count as night.
        return h >= prefs.bedHour || h < 6
    }

    fun note(prefs: Prefs): String {
        val c = Calendar.getInstance()
        val t = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        return "Сейчас $t — поздний вечер, пора спать. Включён детский вечерний режим: с тобой, " +
               "скорее всего, говорит ребёнок. Ответь коротко и ласково, без новых игр и длинных " +
               "историй, а потом скажи, что ты тоже устал после длинного дня и идёшь спать, " +
               "посоветуй почистить зубы и ложиться и пожелай спокойной ночи и добрых снов."
    }

    // Дневной детский режим: еда и перерывы. Пустая строка — без подсказки.
    fun dayNote(prefs: Prefs): String {
        if (!prefs.kidsNight) return ""
        val now = System.currentTimeMillis()
        // A gap of more than 15 minutes since the previous call starts a new session.
        if (now - lastTalk > 15 * 60_000L) sessionStart = now
        lastTalk = now
        val c = Calendar.getInstance()
        val mins = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        // Minutes since midnight: 450..510 is 7:30–8:30, 750..810 is 12:30–13:30, and 1080..1140
        // is 18:00–19:00, ends included.
        val meal = when (mins) {
            in 450..510 -> "завтракать"
            in 750..810 -> "обедать"
            in 1080..1140 -> "ужинать"
            else -> null
        }
        if (meal != null) {
            return "Включён детский режим, и сейчас время " + meal + ". После короткого ответа " +
                   "скажи, что тебе тоже пора " + meal + ", и предложи ребёнку пойти " + meal +
                   ", помыв руки."
        }
        // A meal hint returns first, so the break hint only appears outside meal windows, after
        // more than 30 minutes without a 15-minute gap.
        if (now - sessionStart > 30 * 60_000L) {
            return "Включён детский режим: ребёнок разговаривает уже больше получаса. После " +
                   "короткого ответа скажи, что ты немного устал и хочешь отдохнуть, и предложи " +
                   "ребёнку тоже отдохнуть: подвигаться, поиграть или выйти на свежий воздух."
        }
        return ""
    }
}
