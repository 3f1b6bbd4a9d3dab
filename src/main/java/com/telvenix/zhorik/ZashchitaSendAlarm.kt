/*
 * Location callback for a child who said they are scared. It sends a help message with the place
 * to the given recipients, then plans a second location message.
 */
package com.telvenix.zhorik

import android.content.Context
import android.location.Location

class ZashchitaSendAlarm(private val ctx: Context, private val to: List<String>) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        val body = Zashchita.mk(
            ctx, "\uD83C\uDD98",
            Tr.f("\uD83C\uDF38 Нужна помощь! {0} сказал(а) Ляле: «мне страшно». Позвоните сейчас. Если не отвечает — идите к месту или звоните 112.", Zashchita.childName(ctx)) +
                    " " + Sos.where(loc) + " " +
                    Tr.s("Запись звука 3 мин — в телефоне ребёнка, Меню → Ляля-защитница.")
        )
        // Sent at once, even when loc is null; only the follow-up drops a missing fix.
        Sos.sendAll(ctx, body, to = to)
        // Sends a fresh location two minutes later.
        Zashchita.main.postDelayed({
            // Runs on Zashchita.main after 120_000 ms, which is two minutes, and sends to the same
            // list.
            Sos.locate(ctx, true, ZashchitaSendAlarmFollowUp(ctx, to))
        }, 120_000)
    }
}
