/*
 * Sends the place found about two minutes after a help alarm, marked with followUp = true.
 */
package com.telvenix.zhorik

import android.content.Context
import android.location.Location

class ZashchitaSendAlarmFollowUp(private val ctx: Context, private val to: List<String>) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // A null fix ends the call here, so an empty place is never sent.
        loc ?: return
        val body = Zashchita.mk(
            ctx, "\uD83C\uDD98",
            Tr.f("\uD83C\uDF38 {0}, место через 2 мин:", Zashchita.childName(ctx)) + " " + Sos.where(loc)
        )
        Sos.sendAll(ctx, body, to = to, followUp = true)
    }
}
