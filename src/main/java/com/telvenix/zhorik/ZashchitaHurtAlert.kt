/*
 * Location callback that builds a message saying the child was hit or pushed. It adds the child's
 * name and where they are, then sends it to the parents.
 */
package com.telvenix.zhorik

import android.content.Context
import android.location.Location

class ZashchitaHurtAlert(private val ctx: Context) : (Location?) -> Unit {
    /**
     * There is no null check here, so the alert is still built and sent when no location was
     * found.
     */
    override fun invoke(loc: Location?) {
        val body = Zashchita.mk(
            ctx, "\uD83D\uDCAC",
            Tr.f("\uD83C\uDF38 Ляля: {0} говорит, что его/её ударили (в живот, по голове, по лицу) или толкнули. Позвоните ребёнку. Покажите врачу СЕГОДНЯ, даже если сейчас не болит: удар в живот или голову может повредить внутренние органы, и боль приходит позже. Сразу 112, если рвота, сонливость, сильная боль в животе, бледность, кровь в моче. Справка врача — тоже доказательство для школы и полиции.", Zashchita.childName(ctx)) +
                    " " + Sos.where(loc)
        )
        // Recipients are read from Zashchita.parents each time the alert fires, not passed in when
        // it is built.
        Sos.sendAll(ctx, body, to = Zashchita.parents(ctx))
    }
}
