package com.telvenix.zhorik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Входящие SMS: команды «Найди телефон» (Lost.handleSms), иначе — сигнал от Ляли-защитницы
 * на телефоне родителя (ParentAlert.fromSms).
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = runCatching { Telephony.Sms.Intents.getMessagesFromIntent(i) }.getOrNull() ?: return
        // Длинное SMS приходит частями — склеиваем по отправителю.
        parts.filterNotNull().groupBy { it.originatingAddress.orEmpty() }.forEach { (from, msgs) ->
            val body = msgs.joinToString("") { it.messageBody.orEmpty() }
            if (!Lost.handleSms(c, from, body)) ParentAlert.fromSms(c, from, body)
        }
    }
}
