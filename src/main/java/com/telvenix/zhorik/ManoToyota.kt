/*
 * Keeps one car's record as a JSON string in private shared preferences, works out service and
 * expiry figures from it, and turns those dates into alarm-driven notifications. save writes the
 * record and then calls schedule. schedule reloads the record, cancels every alarm whose id was
 * stored on the previous run, builds the reminder list, arms only future entries and stores their
 * ids for the next run. receive handles the ACT broadcast by posting a notification, and handles
 * boot or package replacement by rescheduling. lights is static text, where pairs with an empty
 * second part carry only a colour-group label.
 */
package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationCompat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * «Моя Тойота» — паспорт автомобиля + напоминания (ТО, страховка, каско,
 * техосмотр, сезонные шины) + расшифровка лампочек приборной панели.
 */
object ManoToyota {

    /**
     * Dates in lastServiceDate, insurance, kasko and ta are all read through parse, so each must
     * be yyyy-MM-dd or it is ignored. Strings default to empty, numbers to zero, and intervalKm to
     * 15000.
     */
    data class Car(
        val brand: String = "", val model: String = "", val plate: String = "",
        val vin: String = "", val year: String = "", val km: Int = 0,
        val lastServiceKm: Int = 0, val lastServiceDate: String = "", // yyyy-MM-dd
        val intervalKm: Int = 15000, val insurance: String = "", val kasko: String = "",
        val ta: String = "", val serviceName: String = "", val servicePhone: String = "",
        val serviceMail: String = "", val logo: String = "",
    )

    fun load(c: Context): Car {
        /**
         * A missing, null or malformed "car" entry gives an empty JSONObject, so every field falls
         * back to its opt default: "" for strings and 0 for ints.
         */
        val j = runCatching { JSONObject(prefs(c).getString("car", "{}") ?: "{}") }.getOrElse { JSONObject() }
        /**
         * A stored interval of zero or below is replaced by 15000, so kmLeft never adds a
         * non-positive interval.
         */
        return Car(
            j.optString("brand"), j.optString("model"), j.optString("plate"),
            j.optString("vin"), j.optString("year"), j.optInt("km"),
            j.optInt("lastServiceKm"), j.optString("lastServiceDate"),
            j.optInt("intervalKm", 15000).takeIf { it > 0 } ?: 15000,
            j.optString("insurance"), j.optString("kasko"), j.optString("ta"),
            j.optString("serviceName"), j.optString("servicePhone"),
            j.optString("serviceMail"), j.optString("logo"),
        )
    }

    fun save(c: Context, car: Car) {
        // These keys must match the ones load reads; the whole record is replaced as one string on
        // each save.
        prefs(c).edit().putString("car", JSONObject()
            .put("brand", car.brand).put("model", car.model).put("plate", car.plate)
            .put("vin", car.vin).put("year", car.year).put("km", car.km)
            .put("lastServiceKm", car.lastServiceKm).put("lastServiceDate", car.lastServiceDate)
            .put("intervalKm", car.intervalKm).put("insurance", car.insurance)
            .put("kasko", car.kasko).put("ta", car.ta)
            .put("serviceName", car.serviceName).put("servicePhone", car.servicePhone)
            .put("serviceMail", car.serviceMail).put("logo", car.logo).toString()).apply()
        // apply updates the in-memory preferences at once, so the load inside schedule already
        // sees the new record and the alarms follow the edited dates.
        schedule(c)
    }

    /**
     * Blank parts are dropped: brand "Toyota" with a blank model gives "Toyota", and both blank
     * gives "Моя машина".
     */
    fun title(car: Car): String =
        listOf(car.brand, car.model).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Моя машина" }

    // ---- Даты и расчёты ----
    private fun fmt() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Returns null instead of throwing for blank or unparseable text; surrounding spaces are
     * trimmed first.
     */
    fun parse(s: String): Long? = runCatching { fmt().parse(s.trim())?.time }.getOrNull()
    /** Дней до даты (отрицательное — уже просрочено). */
    fun daysTo(s: String): Int? {
        // Both values are local midnights, so the difference is whole days. Rounding absorbs
        // daylight-saving shifts: a 23-hour day gives 0.958, which rounds to 1.
        val t = parse(s) ?: return null
        return Math.round((t - today()) / 86400000.0).toInt()
    }
    private fun today(): Long {
        // Local midnight of the current day.
        val c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.timeInMillis
    }
    /**
     * The next service is exactly one year after the last service date, whatever the mileage. Null
     * when that date is missing or unparseable.
     */
    fun nextServiceDate(car: Car): String? =
        parse(car.lastServiceDate)?.let { val c = Calendar.getInstance(); c.timeInMillis = it; c.add(Calendar.YEAR, 1); fmt().format(c.time) }
    /**
     * Null only when both readings are zero or below. For example, 60000 + 15000 − 72000 = 3000 km
     * left; a negative result means the interval is already exceeded.
     */
    fun kmLeft(car: Car): Int? =
        if (car.lastServiceKm <= 0 && car.km <= 0) null else car.lastServiceKm + car.intervalKm - car.km

    fun tyreNote(): String {
        val m = Calendar.getInstance().get(Calendar.MONTH) + 1
        val d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, hence the +1 above. Winter runs from 10 November through
        // 9 April, so 5 April (m=4, d=5) counts as winter.
        val winter = (m == 11 && d >= 10) || m == 12 || m <= 3 || (m == 4 && d < 10)
        return if (winter) "Сейчас сезон зимних шин. Проверьте, что стоят зимние."
        else "Зимние шины понадобятся с ноября — запишитесь на смену заранее."
    }

    // ---- Напоминания ----
    private data class Rem(val id: String, val triggerAt: Long, val title: String, val text: String)

    /**
     * Ids join a prefix and a day offset, such as "srv14" and "srv1". The same id keys both the
     * alarm PendingIntent and the notification.
     */
    private fun reminders(c: Context): List<Rem> {
        val car = load(c)
        val out = mutableListOf<Rem>()
        val name = title(car)
        fun around(id: String, date: String?, what: String) {
            // The returns leave only the local around function, so a null or unparseable date just
            // skips that item.
            val t = parse(date ?: return) ?: return
            for ((days, label) in listOf(14 to "через 2 недели", 1 to "завтра")) {
                // For a date whose local midnight is T, the alarms fall at T − 14 days + 10 h and
                // T − 1 day + 10 h.
                val at = t - days * 86400000L + 10 * 3600000L
                out.add(Rem("$id$days", at, "🚗 $name: $what", "$what — $label ($date). Пора записаться."))
            }
        }
        around("srv", nextServiceDate(car), "Пора на ТО")
        around("ins", car.insurance.takeIf { it.isNotBlank() }, "Заканчивается страховка (ОСАГО)")
        around("kas", car.kasko.takeIf { it.isNotBlank() }, "Заканчивается КАСКО")
        around("ta", car.ta.takeIf { it.isNotBlank() }, "Техосмотр")
        // Сезонные шины по календарю.
        val now = Calendar.getInstance()
        /**
         * With zero-based months, 10 is November and 2 is March: the winter reminder is on 1
         * November and the summer one on 31 March, both at 10:00.
         */
        listOf("tyW" to (10 to 1), "tyS" to (2 to 31)).forEach { (id, md) ->
            val c = Calendar.getInstance(); c.set(Calendar.MONTH, md.first); c.set(Calendar.DAY_OF_MONTH, md.second)
            c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0)
            // A date already past this year moves to next year, so both tyre reminders lie ahead
            // when the list is built.
            if (c.before(now)) c.add(Calendar.YEAR, 1)
            out.add(Rem(id, c.timeInMillis, "🛞 $name: шины",
                if (id == "tyW") "Пора на зимние шины — скоро понадобятся." else "Скоро можно переобуться на летние шины."))
        }
        return out
    }

    fun schedule(c: Context) {
        val car = load(c)
        // Nothing new is scheduled when both brand and model are blank; old alarms are still cancelled.
        val blank = car.brand.isBlank() && car.model.isBlank()
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // A PendingIntent rebuilt without extras still matches the armed one, because matching
        // uses action, data, component and request code but not extras.
        prefs(c).getString("ids", "")!!.split(',').filter { it.isNotBlank() }.forEach {
            am.cancel(pending(c, it, null))
        }
        val now = System.currentTimeMillis()
        val done = mutableListOf<String>()
        // Entries already in the past are dropped; for example, the 14-day reminder for a date
        // only 10 days away.
        for (r in reminders(c).filter { !blank && it.triggerAt > now }) {
            // An exception while setting an alarm is swallowed, and that id is left out of the
            // stored list.
            runCatching {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.triggerAt, pending(c, r.id, r))
                done.add(r.id)
            }
        }
        // This list is exactly what the next schedule call cancels. It is empty when nothing was
        // armed.
        prefs(c).edit().putString("ids", done.joinToString(",")).apply()
    }

    private fun pending(c: Context, id: String, r: Rem?): PendingIntent {
        // The per-id data URI keeps each reminder's intent distinct from the others.
        val i = Intent(c, ManoToyotaReceiver::class.java).setAction(ACT).setData(Uri.parse("mt://r/$id"))
        if (r != null) i.putExtra("id", id).putExtra("title", r.title).putExtra("text", r.text)
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing matching PendingIntent with the
        // current title and text.
        return PendingIntent.getBroadcast(c, ("mt$id").hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun receive(c: Context, i: Intent) {
        when (i.action) {
            ACT -> {
                val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created only when absent, on the first reminder received.
                if (nm.getNotificationChannel(CHANNEL) == null)
                    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Amice Care Auto: напоминания", NotificationManager.IMPORTANCE_HIGH))
                // Every notification shares this request code, so all of them reuse one
                // PendingIntent that opens ManoToyotaActivity.
                val open = PendingIntent.getActivity(c, 7701,
                    Intent(c, ManoToyotaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val text = i.getStringExtra("text") ?: ""
                val n = NotificationCompat.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_mic)
                    .setContentTitle(i.getStringExtra("title") ?: "Amice Care Auto")
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true).setContentIntent(open).build()
                // The id is built from the same "mt" + id string as the alarm request code, so a
                // repeated reminder replaces its earlier notification. Any exception from notify
                // is ignored.
                runCatching { nm.notify(("mt${i.getStringExtra("id") ?: ""}").hashCode(), n) }
            }
            // Alarms set through AlarmManager are lost on reboot, so boot and app-update
            // broadcasts rebuild them from the stored record.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> schedule(c)
            else -> Unit
        }
    }

    // ---- Лампочки приборной панели ----
    val lights: List<Pair<String, String>> = listOf(
        "🔴 Красные — остановитесь в безопасном месте" to "",
        "Давление масла (маслёнка)" to "Низкое давление масла. Сразу остановитесь и заглушите двигатель, проверьте уровень масла. Дальше не едьте — вызывайте помощь.",
        "Температура двигателя (термометр)" to "Двигатель перегрелся. Остановитесь, дайте остыть, не открывайте горячий бачок антифриза. Вызовите сервис.",
        "Аккумулятор" to "Не заряжается аккумулятор (генератор или ремень). Выключите лишние приборы и езжайте прямо в сервис.",
        "Тормоза (BRAKE, !)" to "Возможно, поднят ручник или мало тормозной жидкости. Если ручник опущен — остановитесь и вызовите помощь.",
        "Подушка безопасности (SRS)" to "Неисправность подушек — могут не сработать. Как можно скорее в сервис.",
        "Главное предупреждение (треугольник с !)" to "Смотрите сообщение на экране — оно объяснит, что не так.",
        "🟠 Оранжевые — проверьте в ближайшее время" to "",
        "Проверка двигателя (Check Engine)" to "Ошибка в управлении двигателем. Если лампа мигает — снизьте скорость и сразу в сервис.",
        "Давление в шинах (подкова с !)" to "Низкое давление в шине. Проверьте на ближайшей заправке, осмотрите, не пробито ли колесо.",
        "ABS" to "Не работает ABS — тормоза действуют, но колёса могут блокироваться. Езжайте осторожно и в сервис.",
        "Контроль скольжения (машинка с заносом)" to "Мигает — система сейчас помогает не скользить. Горит постоянно — неисправность, загляните в сервис.",
        "Сажевый фильтр (DPF)" to "Фильтр забился. Проедьте 15–20 мин по трассе с постоянной скоростью; если не гаснет — в сервис.",
        "Свечи накала (спираль, дизель)" to "Дождитесь, пока погаснет, и только потом заводите. Если мигает на ходу — в сервис.",
        "Топливо" to "Осталось мало топлива — ближайшая заправка ждёт.",
        "🟢🔵 Зелёные и синие — просто информация" to "",
        "Дальний свет (синий)" to "Включён дальний свет — выключите, когда навстречу едет машина.",
        "READY (гибрид)" to "Гибрид готов ехать — он тихий, но уже включён.",
    )

    private const val CHANNEL = "mano_toyota"
    /**
     * Used both as the alarm intent action and as the case that receive matches.
     */
    const val ACT = "com.telvenix.zhorik.MANO_TOYOTA"
    /**
     * Holds the "car" record and the "ids" list of armed reminders. The application context is
     * used, so any passed Context reaches the same file.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("mano_toyota", Context.MODE_PRIVATE)
}
