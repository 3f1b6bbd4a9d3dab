/*
 * Location callback that sends the warning about someone calling the child away, with the place,
 * to the given recipients. It then sets up a second location message.
 */
package com.telvenix.zhorik

import android.content.Context
import android.location.Location

class ZashchitaLureAlert(private val ctx: Context, private val to: List<String>) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        val body = Zashchita.mk(
            ctx, "\uD83C\uDD98",
            Tr.f("\uD83C\uDF38 ВНИМАНИЕ! Рядом с {0} кто-то зовёт ребёнка с собой («мама просила забрать», «садись в машину»…). Если вы никого не посылали — позвоните ребёнку СЕЙЧАС.", Zashchita.childName(ctx)) +
                    " " + Sos.where(loc) + " " +
                    Tr.s("Идёт запись звука 3 мин.")
        )
        // The first message goes out at once, even with a null location; only the later follow-up
        // skips a missing fix.
        Sos.sendAll(ctx, body, to = to)
        // Sends a fresh location two minutes later.
        Zashchita.main.postDelayed({
            // The follow-up is given the same recipient list, so both messages reach the same
            // people.
            Sos.locate(ctx, true, ZashchitaLureFollowUp(ctx, to))
        }, 120_000)
    }
}
