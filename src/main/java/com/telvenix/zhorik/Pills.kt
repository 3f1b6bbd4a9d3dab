/*
 * Schedules, announces and records medication doses for every Karta profile. today() collects
 * enabled, unfinished meds from each profile's "meds" array, and schedule() arms one broadcast
 * alarm at the nearest slot. When a broadcast reaches fire(), it shows a notification per due dose
 * and speaks them through WakeService, then re-arms. The notification actions route back into
 * fire(), either to log the dose in the profile's "taken" journal or to arm a separate 15-minute
 * alarm for that dose alone. voice() answers spoken questions using the same dose list and
 * journal.
 */
package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Pill-intake scheduler & voice. Reads the "meds" list of every Karta profile:
// each med has times [HH:MM] and food [до еды | во время еды | после еды | не важно].
// Reminders fire at those times across ALL profiles; snooze re-arms in 15 min.
object Pills {

    /**
     * Preset intake times paired with display labels; the scheduling code here reads times from
     * each med instead of from this list.
     */
    val SLOTS = listOf("08:00" to "Утро", "13:00" to "Обед", "19:00" to "Вечер", "22:00" to "На ночь")

    val FOOD = listOf("до еды", "во время еды", "после еды", "не важно")

    /**
     * One med at one time for one profile; a med with three times yields three Doses sharing the
     * same JSONObject.
     */
    data class Dose(val profile: String, val who: String, val med: JSONObject, val time: String) {
        val name get() = med.optString("name")
        // The key identifies a dose for snooze matching and is hashed for its notification id, so
        // doses differing only in profile stay distinct.
        val key get() = "$profile|$name|$time"
        fun text(): String {
            val how = med.optString("how").ifBlank { "" }
            val food = med.optString("food").ifBlank { "" }
            // For example, name "Аспирин", how "1 таб", food "после еды" gives "Аспирин — 1 таб,
            // после еды"; the food part is dropped when blank or "не важно".
            return name + (if (how.isBlank()) "" else " — $how") +
                (if (food.isBlank() || food == "не важно") "" else ", $food")
        }
    }

    /**
     * Only exact two-digit "HH:MM" strings survive, so "8:00" is dropped; string sort is
     * chronological because of the zero padding.
     */
    fun times(m: JSONObject): List<String> {
        val a = m.optJSONArray("times") ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
            .filter { it.matches(Regex("^\\d{2}:\\d{2}$")) }.sorted()
    }

    /** Doses scheduled today, across every profile. */
    fun today(c: Context): List<Dose> {
        val out = ArrayList<Dose>()
        for ((pid, who) in Karta.profiles(c)) {
            val meds = Karta.withProfile(c, pid) { Karta.arr(c, "meds") }
            for (i in 0 until meds.length()) {
                val m = meds.getJSONObject(i)
                if (m.optBoolean("off", false)) continue
                val until = m.optString("until")
                if (until.isNotBlank() && untilPassed(until)) continue // course finished
                for (t in times(m)) out.add(Dose(pid, who, m, t))
            }
        }
        // Sorting by the "HH:MM" string orders doses by time across profiles.
        return out.sortedBy { it.time }
    }

    /**
     * A course stays active through its whole "until" day: 31.12.2024 parses to midnight, and one
     * day is added before comparing. An unparsable date counts as not passed.
     */
    private fun untilPassed(u: String): Boolean = runCatching {
        val d = SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(u)!!
        Date().after(Date(d.time + 86_400_000L))
    }.getOrDefault(false)

    // ── intake journal (per profile, per slot) ──
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun takenToday(c: Context, d: Dose): Boolean {
        val a = Karta.withProfile(c, d.profile) { Karta.arr(c, "taken") }
        val today = day.format(Date())
        // Scans only the newest 200 journal entries, from the end backwards, so an early match
        // returns quickly.
        for (i in a.length() - 1 downTo maxOf(0, a.length() - 200)) {
            val o = a.getJSONObject(i)
            if (o.optString("d") == today && o.optString("name") == d.name && o.optString("slot") == d.time) return true
        }
        return false
    }

    fun markTaken(c: Context, profile: String, name: String, slot: String) {
        Karta.withProfile(c, profile) {
            val a = Karta.arr(c, "taken")
            a.put(JSONObject().put("t", System.currentTimeMillis()).put("d", day.format(Date()))
                .put("name", name).put("slot", slot))
            // Keeps only the last 1500 entries so the saved journal stays bounded.
            val trimmed = JSONArray()
            for (i in maxOf(0, a.length() - 1500) until a.length()) trimmed.put(a.get(i))
            Karta.save(c, "taken", trimmed)
        }
    }

    // ── alarms ──

    /** Epoch millis for an "HH:MM" slot today, shifted by addDays. */
    private fun millisAt(t: String, addDays: Int = 0): Long {
        val cal = Calendar.getInstance()
        // For example, "07:30" with addDays 1 yields tomorrow 07:30:00.000 local time; Calendar
        // handles month and year rollover.
        val (h, mi) = t.split(":").map { it.toInt() }
        cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, mi); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.DAY_OF_YEAR, addDays)
        return cal.timeInMillis
    }

    private const val CHANNEL = "pills"

    /**
     * All scheduled alarms share request code 7900, and PendingIntent matching ignores extras, so
     * a new one replaces the old one with its updated "slot" extra.
     */
    private fun pi(c: Context, extra: (Intent) -> Unit = {}, code: Int = 7900): PendingIntent {
        val i = Intent(c, PillsReceiver::class.java).setAction("pills.fire")
        extra(i)
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun setAlarm(c: Context, whenMs: Long, p: PendingIntent) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        runCatching {
            // From API 31 exact alarms need permission; without it, or if the exact call throws,
            // an inexact idle-allowed alarm is used.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, p)
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, p)
        }.onFailure { runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenMs, p) } }
    }

    /** Arm a single alarm at the nearest dose slot. */
    fun schedule(c: Context) {
        val now = System.currentTimeMillis()
        // Only times of active doses count; with no meds, next is null and the alarm is just
        // cancelled.
        val times = today(c).map { it.time }.distinct()
        // nearest future slot today; if none left, first slot tomorrow
        val next = times.map { millisAt(it) }.filter { it > now + 30_000 }.minOrNull()
            ?: times.map { millisAt(it, 1) }.minOrNull()
        val p = pi(c, { if (next != null) it.putExtra("slot", SimpleDateFormat("HH:mm", Locale.US).format(Date(next))) })
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(p)
        if (next != null) setAlarm(c, next, p)
    }

    fun fire(c: Context, i: Intent) {
        when (i.action) {
            "pills.taken" -> {
                // Missing extras become "" or 0, so a malformed intent logs an entry with empty
                // fields.
                markTaken(c, i.getStringExtra("p") ?: "", i.getStringExtra("n") ?: "", i.getStringExtra("s") ?: "")
                notificationManager(c).cancel(i.getIntExtra("id", 0)); return
            }
            "pills.snooze" -> {
                notificationManager(c).cancel(i.getIntExtra("id", 0))
                val at = System.currentTimeMillis() + 15 * 60_000L
                // The request code is distinct per notification: nid 8010 gives 8010 % 40 = 10, so
                // 7960. That range of 7950–7989 never collides with the main 7900 alarm.
                setAlarm(c, at, pi(c, { it.action = "pills.fire"; it.putExtra("only", i.getStringExtra("key")) }, 7950 + (i.getIntExtra("id", 0) % 40)))
                return
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> { schedule(c); return }
        }
        // a dose alarm fired: select currently-due doses (or a snoozed single dose) and re-arm.
        val onlyKey = i.getStringExtra("only")
        val slotHM = i.getStringExtra("slot")
        val nowHM = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        // Minutes since midnight, e.g. "13:02" is 782.
        val cutHM = nowHM.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // A snoozed alarm carries "only" and matches just that dose key; otherwise the slot window
        // applies. Doses already logged today are excluded either way.
        val due = today(c).filter { d ->
            if (onlyKey != null) d.key == onlyKey
            else { val t = d.time.split(":").let { x -> x[0].toInt() * 60 + x[1].toInt() }
                   // A dose is due if its slot is the one the alarm was armed for, or is between
                   // 3 minutes before and 1 minute after now.
                   // For example, a 13:00 dose still counts when the alarm arrives at 13:02 (780 ≥
                   // 782 − 3).
                   d.time == slotHM || (t <= cutHM + 1 && t >= cutHM - 3) }
        }.filter { !takenToday(c, it) }
        due.forEach { notify(c, it) }
        if (due.isNotEmpty()) {
            // The "who" prefix is added only when the profile id is non-empty.
            val line = due.joinToString(". ") { (if (it.profile.isNotEmpty()) it.who + ": " else "") + it.text() }
            // Speech is skipped when no WakeService instance exists.
            WakeService.instance?.say("Пора принять лекарство. $line.")
        }
        if (onlyKey == null) schedule(c) // re-arm for the next slot
    }

    private fun notificationManager(c: Context) = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notify(c: Context, d: Dose) {
        notificationManager(c).createNotificationChannel(NotificationChannel(CHANNEL, "Лекарства по расписанию", NotificationManager.IMPORTANCE_HIGH))
        // Ids fall in 8000–9023, so each dose key gets a stable id, and a re-notified dose
        // replaces its previous notification.
        val nid = 8000 + (d.key.hashCode() and 0x3ff)
        val open = PendingIntent.getActivity(c, nid,
            Intent(c, KartaActivity::class.java).putExtra("today", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = "💊 " + (if (d.profile.isNotEmpty()) d.who + ": " else "") + "пора принять лекарство (${d.time})"
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mic).setContentTitle(title).setContentText(d.text())
            .setStyle(NotificationCompat.BigTextStyle().bigText(d.text()))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(open).setAutoCancel(true)
            .addAction(0, "✅ Принял", notifyAct(c, nid, d, "pills.taken"))
            .addAction(0, "⏰ Через 15 минут", notifyAct(c, nid, d, "pills.snooze"))
            .build()
        runCatching { notificationManager(c).notify(nid, n) }
    }

    private fun notifyAct(c: Context, nid: Int, d: Dose, action: String): PendingIntent {
        // Multiplying by 4 and adding 1 or 2 gives the two buttons different request codes, so
        // their extras don't overwrite each other.
        val requestCode = nid * 4 + (if (action == "pills.taken") 1 else 2)
        val i = Intent(c, PillsReceiver::class.java).setAction(action)
            .putExtra("p", d.profile).putExtra("n", d.name).putExtra("s", d.time)
            .putExtra("id", nid).putExtra("key", d.key)
        return PendingIntent.getBroadcast(c, requestCode, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // ── voice ("какие лекарства пить?") ──
    private val ASK = Regex("(какие|что).{0,20}(таблетк|лекарств|принимать|пить)|расписани\\p{L}* лекарств")

    /**
     * Returns null when the lowercased text doesn't match ASK; otherwise it always returns an
     * answer string.
     */
    fun voice(c: Context, text: String): String? {
        val t = text.lowercase(Locale.ROOT)
        if (!ASK.containsMatchIn(t)) return null
        val all = today(c)
        if (all.isEmpty()) return "Расписание лекарств пусто. Добавьте лекарства и время приёма в медкарте."
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        // Pending means a slot no earlier than one hour ago that is not yet taken; string
        // comparison works because both sides are zero-padded "HH:mm".
        val pending = all.filter { it.time >= (now.take(5).let { s -> if (s.length == 5) dec(s, 60) else s }) && !takenToday(c, it) }
        if (pending.isEmpty()) return "На сегодня все лекарства уже приняты."
        return "Сегодня ещё: " + pending.joinToString(". ") {
            "в ${it.time} " + (if (it.profile.isNotEmpty()) it.who + " — " else "") + it.text()
        } + "."
    }
    private fun dec(hhmm: String, minutes: Int): String {
        val (h, m) = hhmm.split(":").map { it.toInt() }
        // Clamped at midnight: "00:30" minus 60 gives "00:00", while "13:20" gives 740 minutes,
        // i.e. "12:20".
        val tot = (h * 60 + m - minutes).coerceAtLeast(0)
        return "%02d:%02d".format(Locale.US, tot / 60, tot % 60)
    }
}
