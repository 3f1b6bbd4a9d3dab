/*
 * Keeps the master's client snapshot as JSON text in an app file and turns it into notifications.
 * Reminders arrive as a JSON list that is stored in preferences, and schedule turns it into one
 * exact wake-up alarm per future entry. When an alarm fires, receive shows a notification.
 * Phone-state broadcasts are also routed through receive. A number remembered at ringing is
 * checked against the snapshot's clients when the line goes idle, and an unknown number gets a
 * prompt to register the client.
 */
package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import java.io.File

// «Кабинет мастера»: уведомления о записях и напоминания по снимку учёта (клиенты,
// напоминания, параметры), который сохраняется в файл приложения.
object Kabinet {
    /**
     * Used both as the channel id that channel creates and as the channel every notification is
     * built on.
     */
    const val CH = "kabinet"
    private const val ACT_REMIND = "com.telvenix.zhorik.KAB_REMIND"

    // Снимок живёт в файле; запись синхронная.
    private fun file(c: Context) = File(c.filesDir, "kabinet.json")
    /**
     * Returns an empty string when the file is missing or cannot be read, and callers treat a
     * blank result as having no snapshot.
     */
    fun load(c: Context): String = runCatching { file(c).takeIf { it.exists() }?.readText() ?: "" }.getOrDefault("")
    fun save(c: Context, t: String) {
        // Пишем во временный файл и переименовываем; если rename не удался — обычная запись.
        val tmp = File(c.filesDir, "kabinet.tmp")
        tmp.writeText(t)
        // If the rename fails, the text is written straight into the target and the temporary copy
        // is removed.
        if (!tmp.renameTo(file(c))) { file(c).writeText(t); tmp.delete() }
    }
    /**
     * Holds "list" (the reminders JSON), "ids" (comma-separated ids of armed alarms) and "ring"
     * (the last ringing number).
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("kabinet", Context.MODE_PRIVATE)

    fun channel(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(NotificationChannel(CH, "Кабинет мастера: записи", NotificationManager.IMPORTANCE_HIGH))
    }

    // ── Напоминания о записях ──
    fun setReminders(c: Context, json: String) { prefs(c).edit().putString("list", json).apply(); schedule(c) }
    // Пересоздаём будильники: отменяем ключи прошлого списка и ставим новые для будущих
    // записей; сбой разбора списка или постановки одного будильника не роняет остальные.
    fun schedule(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // отменяем будильники прошлого набора, чтобы они не сработали повторно
        prefs(c).getString("ids", "")!!.split(',').filter { it.isNotBlank() }
            .forEach { am.cancel(pi(c, it, null)) }
        val now = System.currentTimeMillis(); val ids = ArrayList<String>()
        // A malformed list becomes an empty array, so every old alarm is still cancelled and none
        // is armed.
        val arr = runCatching { org.json.JSONArray(prefs(c).getString("list", "[]")) }.getOrElse { org.json.JSONArray() }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val at = o.optLong("at"); val id = o.optString("id")
            // Past entries and entries without an id are skipped; for example, an entry whose at
            // is one minute ago is never armed.
            if (at <= now || id.isBlank()) continue
            runCatching {
                // The id is recorded only when arming succeeds, so the next pass cancels only
                // alarms that really exist.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c, id, o)); ids.add(id)
            }
        }
        prefs(c).edit().putString("ids", ids.joinToString(",")).apply()
    }
    private fun pi(c: Context, id: String, o: org.json.JSONObject?): PendingIntent {
        // The per-id data URI makes each reminder's intent distinct. Because matching ignores
        // extras, the cancel call with a null object still finds the alarm.
        val i = Intent(c, KabinetReceiver::class.java).setAction(ACT_REMIND).setData(android.net.Uri.parse("kab://r/$id"))
        if (o != null) i.putExtra("id", id).putExtra("title", o.optString("title"))
            .putExtra("text", o.optString("text")).putExtra("phone", o.optString("phone")).putExtra("body", o.optString("body"))
        // For the same id, FLAG_UPDATE_CURRENT replaces the stored extras with the latest entry's
        // text.
        return PendingIntent.getBroadcast(c, id.hashCode(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    // Ошибка показа уведомления (например, уведомления запрещены) глушится.
    fun notify(c: Context, id: String, title: String, text: String, tap: Intent) {
        channel(c)
        // The same id.hashCode() serves as request code and notification id, so a later
        // notification with that id replaces the earlier one.
        val p = PendingIntent.getActivity(c, id.hashCode(), tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(c, CH).setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(title).setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(p).build()
        runCatching { (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id.hashCode(), n) }
    }

    // ── Звонок с незнакомого номера ⇒ предложение записать клиента ──
    // Номера сравниваются по последним 8 цифрам.
    private fun digits(p: String) = p.filter { it.isDigit() }.takeLast(8)
    fun callAsk(c: Context): Boolean = runCatching {
        // With no snapshot or with invalid JSON the result is false. With a snapshot but no "set"
        // or "callAsk", it defaults to true.
        val t = load(c); if (t.isBlank()) false
        else org.json.JSONObject(t).optJSONObject("set")?.optBoolean("callAsk", true) ?: true
    }.getOrDefault(false)
    fun isClient(c: Context, number: String): Boolean {
        // For example, "+7 (912) 345-67-89" reduces to "23456789", while a number with fewer than
        // 6 digits counts as a client and is never prompted.
        val n = digits(number); if (n.length < 6) return true // слишком короткий номер не беспокоим
        // If there is no clients array or the JSON is unreadable, the caller is told the number is
        // unknown.
        val cl = runCatching { org.json.JSONObject(load(c)).optJSONArray("clients") }.getOrNull() ?: return false
        return (0 until cl.length()).any { digits(cl.optJSONObject(it)?.optString("phone") ?: "") == n }
    }
    fun onCallEnded(c: Context, number: String) {
        // The notification id "call" plus the number means repeated calls from one number replace
        // a single prompt.
        if (number.isNotBlank() && callAsk(c) && !isClient(c, number))
            notify(c, "call$number", "📞 Новый номер: $number", "Нажмите, чтобы сразу записать клиента и дату.",
                Intent(c, KabinetActivity::class.java).putExtra("phone", number))
    }

    // Единая точка приёма broadcast (зовёт KabinetReceiver).
    fun receive(c: Context, i: Intent) {
        when (i.action ?: return) {
            // Состояние телефона: передаём Moshennik и CallRec, затем запоминаем входящий
            // номер при RINGING и по возврату в IDLE предлагаем записать нового клиента.
            "android.intent.action.PHONE_STATE" -> {
                // Each handler is wrapped on its own, so a failure in one still lets the ringing
                // and idle handling run.
                runCatching { Moshennik.onPhone(c, i) }
                val state = i.getStringExtra(TelephonyManager.EXTRA_STATE)
                val num = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                runCatching { CallRec.onState(c, state, num) }
                val p = prefs(c)
                when {
                    state == TelephonyManager.EXTRA_STATE_RINGING -> {
                        // пустой номер не затирает запомненный
                        if (!num.isNullOrBlank()) p.edit().putString("ring", num).apply()
                    }
                    // звонок завершён → берём номер, запомненный при RINGING
                    state == TelephonyManager.EXTRA_STATE_IDLE -> {
                        val n = p.getString("ring", "") ?: ""
                        // The stored number is removed before prompting, so a later idle state
                        // without a new ring does not prompt again.
                        if (n.isNotBlank()) { p.edit().remove("ring").apply(); onCallEnded(c, n) }
                    }
                }
            }
            ACT_REMIND -> {
                val phone = i.getStringExtra("phone") ?: ""; val t = i.getStringExtra("title") ?: "Запись"; val txt = i.getStringExtra("text") ?: ""
                // When a phone is given, a tap opens an SMS composer with the stored body
                // prefilled; otherwise it opens KabinetActivity.
                val tap = if (phone.isNotBlank()) Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:$phone")).putExtra("sms_body", i.getStringExtra("body") ?: "")
                          else Intent(c, KabinetActivity::class.java)
                notify(c, i.getStringExtra("id") ?: "r", t, txt, tap)
            }
            // Alarms set through AlarmManager do not survive a reboot, so they are re-armed from
            // the saved list.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> schedule(c)
        }
    }
}
