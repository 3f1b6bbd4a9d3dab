/*
 * Detects scam and blackmail wording in incoming messages and in recognized speech. It also
 * watches phone-state broadcasts for calls from numbers that are not in the contacts. When it
 * finds something, it raises an alarm card and high-priority notifications. All text checks share
 * one matcher: Sos.norm turns the input and each phrase into space-joined token strings, and a
 * phrase counts only when its whole token run appears in the input. Call handling is a small state
 * machine kept in SharedPreferences across RINGING, OFFHOOK and IDLE broadcasts, so the order of
 * those broadcasts matters. Family alerts go through Sos.sendAll to the recipients from
 * Zashchita.parents.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.TelephonyManager

/**
 * Защита от мошенников и шантажа.
 *
 * Распознаёт типичные фразы разводов и вымогательства в сообщениях и речи,
 * предупреждает о незнакомых звонках, показывает карточку-тревогу и
 * при включённой настройке сообщает родным.
 */
object Moshennik {

    /**
     * This file holds every setting plus the call-state keys ring, ringAt, off and lastNum, so
     * renaming it would orphan all stored values.
     */
    private const val PREFS_NAME = "zhorik_moshennik"
    /**
     * One channel serves both the unknown-number warning (id 95) and the alarm card notification
     * (id 96).
     */
    private const val CHANNEL_ID = "zhorik_moshennik"
    /**
     * Time in ms of the last scam alert. It lives only in process memory, so the throttle resets
     * whenever the process restarts.
     */
    private var lastScam = 0L
    /**
     * Separate throttle stamp for blackmail, so a recent scam alert never delays a blackmail alert
     * and the reverse.
     */
    private var lastBm = 0L

    // ---- жёсткие маркеры развода: одного достаточно ----
    private val SCAM_HARD = listOf(
        // коды
        "продиктуйте код", "назовите код", "сообщите код", "скажите код",
        "код из смс", "код из sms", "пришел код назовите", "продиктуйте данные паспорта",
        "продиктуйте паспорт", "назовите номер паспорта", "данные вашего паспорта",
        "серию и номер паспорта",
        // банк
        "служба безопасности банка", "служба безопасности вашего банка",
        "безопасный счет", "резервный счет", "переведите деньги на безопасный",
        // Smart-ID
        "подтвердите в smart id", "подтвердите smart id", "введите pin в smart id",
        "смарт айди подтвердите", "подтвердите в смарт айди",
        // удалённый доступ
        "установите приложение anydesk", "anydesk", "teamviewer", "rustdesk",
        "установите приложение для защиты",
        // «родня с нового номера»
        "мама у меня новый номер", "папа у меня новый номер",
        "мам это я новый номер", "это мой новый номер напиши в",
        // «срочно нужны деньги» под любой легендой
        "попал в аварию нужны деньги", "попала в аварию нужны деньги",
        "сбил человека", "сбила человека", "чтобы не завели дело",
        // карта
        "ваша карта заблокирована", "ваш счет заблокирован",
        "попытка списания", "подозрительная операция по вашей карте",
        // прочее
        "cvv", "cvc код", "три цифры на обороте",
        // литва
        "pasakykite kodą", "padiktuokite kodą", "smart id kodą",
        "banko saugumo tarnyba", "saugi sąskaita",
        "jūsų kortelė užblokuota", "mama mano naujas numeris"
    )

    // ---- крючки: повод; срабатывают только вместе с просьбой ----
    private val SCAM_HOOK = listOf(
        // посылки/курьеры
        "посылка", "посылку", "посылки", "доставка", "доставку", "курьер",
        "почта", "omniva", "dpd", "lp express", "venipak",
        // банк
        "банк", "банка", "карта", "карту", "счет",
        // «представители»
        "полиция", "полиции", "следователь", "прокуратура",
        "налоговая", "возврат налога", "\u0441odra", "sodra",
        "пенсия", "пенсию", "выплата", "компенсация",
        // выигрыши/родня
        "выигрыш", "вы выиграли", "приз", "лотерея", "внук", "внучка",
        "сын", "дочь", "авария", "аварию", "beda", "беда", "больница",
        // литва
        "siunta", "siuntinys", "kurjeris", "bankas", "policija"
    )

    // ---- просьба (вторая половина крючка) ----
    private val SCAM_ASK = listOf(
        "паспорт", "паспорта", "персональный код", "личный код",
        "asmens kodas", "asmens kodą", "код", "пин", "pin", "номер карты",
        "срок действия", "переведите", "перевести", "оплатите",
        "оплатить доставку", "заплатите", "деньги", "пароль", "логин",
        "smart id", "смарт айди",
        "перейдите по ссылке", "нажмите на ссылку", "по ссылке", "подтвердите",
        "продиктуйте", "назовите",
        "sumokėkite", "paspauskite nuorodą"
    )

    // ---- шантаж/вымогательство: каждое само по себе весомо ----
    private val BM_HARD = listOf(
        // ультиматум платить
        "если не заплатишь", "если не заплатите", "если не переведешь", "если не переведете",
        "иначе разошлю", "иначе отправлю", "иначе опубликую", "иначе выложу",
        // рассылка «всем твоим»
        "разошлю всем твоим", "разошлю всем вашим", "отправлю твоей жене",
        "отправлю вашей жене", "отправлю твоим детям",
        // «у меня есть твоё видео»
        "у меня есть твое видео", "у меня есть ваше видео", "я записал тебя",
        "я записал вас", "взломал твою камеру", "взломал вашу камеру",
        "взломал твой телефон",
        // требования оплаты, в том числе в криптовалюте
        "плати в биткоинах", "переведи биткоины", "заплати или", "плати или",
        "i recorded you", "pay in bitcoin", "or i will send", "or i will publish"
    )

    // ---- угроза (срабатывает только вместе с требованием денег) ----
    private val BM_THREAT = listOf(
        "разошлю", "отправлю всем", "опубликую", "выложу",
        "покажу всем", "расскажу всем", "твоим близким", "вашим близким",
        "твоей жене", "вашей жене", "твоему мужу", "вашему мужу",
        "на работу", "в интернет", "компромат", "интимные",
        "голые", "видео с тобой", "видео с вами"
    )
    /**
     * Payment words, paired with BM_THREAT. A stem such as «крипт» matches only when it stands as
     * its own token, because has requires spaces on both sides.
     */
    private val BM_PAY = listOf(
        "заплати", "заплатите", "переведи", "переведите", "плати",
        "платите", "деньги", "евро", "долларов", "биткоин",
        "биткоины", "крипт", "иначе"
    )

    // ---------------------------------------------------------------- НАСТРОЙКИ

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Тумблер всей защиты — по умолчанию ВЫКЛ. */
    fun on(c: Context) = prefs(c).getBoolean("on", false)
    /**
     * apply() writes to disk asynchronously, but reads through on() in the same process see the
     * new value at once.
     */
    fun setOn(c: Context, v: Boolean) = prefs(c).edit().putBoolean("on", v).apply()

    /** Предупреждения о звонках — по умолчанию ВКЛ (когда включена защита). */
    fun callsOn(c: Context) = prefs(c).getBoolean("calls", true)
    fun setCalls(c: Context, v: Boolean) = prefs(c).edit().putBoolean("calls", v).apply()

    /** Весточка родным — по умолчанию ВКЛ. */
    fun tellFamily(c: Context) = prefs(c).getBoolean("family", true)
    fun setTellFamily(c: Context, v: Boolean) = prefs(c).edit().putBoolean("family", v).apply()

    /**
     * Name used in family messages. It falls back to a generic phrase when Zashchita.child returns
     * a blank string.
     */
    fun who(c: Context): String {
        val n = Zashchita.child(c)
        return if (n.isBlank()) "Ваш близкий человек" else n
    }
    /**
     * Recipient list passed as `to` to every Sos.sendAll call in this object.
     */
    fun family(c: Context): List<String> = Zashchita.parents(c)

    // --------------------------------------------------------- СЕРДЦЕ: ТЕКСТ

    /** Обрамляем пробелами, чтобы маркеры совпадали только целыми словами. */
    private fun pad(s: String) = " " + Sos.norm(s).joinToString(" ") + " "
    /**
     * The pattern goes through the same normalization and padding, so "код" matches the token
     * "код" but not a longer token that merely contains it. Both sides must use Sos.norm, or the
     * spaces would not line up.
     */
    private fun has(t: String, p: String) = t.contains(" " + Sos.norm(p).joinToString(" ") + " ")

    /** Похоже на типичный развод. */
    fun isScam(text: String): Boolean {
        val t = pad(text)
        if (SCAM_HARD.any { has(t, it) }) return true
        // Otherwise a hook and an ask are both required. If the normalized text reads "ваша
        // посылка ждет оплатите доставку", hook "посылка" and ask "оплатите" both hit and the
        // result is true. "посылка пришла" has a hook but no ask, so it gives false.
        return SCAM_HOOK.any { has(t, it) } && SCAM_ASK.any { has(t, it) }
    }

    /** Похоже на шантаж/вымогательство. */
    fun isBlackmail(text: String): Boolean {
        val t = pad(text)
        if (BM_HARD.any { has(t, it) }) return true
        // Same two-part rule. "выложу в интернет" alone is false; adding "переведи деньги"
        // supplies a BM_PAY word and makes it true.
        return BM_THREAT.any { has(t, it) } && BM_PAY.any { has(t, it) }
    }

    // ------------------------------------------------- ЕДИНАЯ ЦЕПОЧКА ТЕКСТА

    /**
     * Проверка входящего сообщения.
     * true = сообщение распознано как шантаж или развод.
     */
    fun checkMessage(c: Context, app: String, pkg: String, who: String,
            conv: String, text: String, at: Long): Boolean {
        // When protection is off or the text is blank, the chain ends without touching the
        // throttles or saving evidence.
        if (!on(c) || text.isBlank()) return false
        // Wall-clock time drives both throttles. The message's own `at` value is only stored with
        // the evidence.
        val now = System.currentTimeMillis()

        // Сначала шантаж: улика сохраняется при каждом таком сообщении.
        if (isBlackmail(text)) {
            Zashchita.saveEvidence(c, app, pkg, who, conv, text.trim(), at)
            // Весточка и карточка — не чаще раза в 5 минут.
            if (now - lastBm < 300_000L) return true
            // Example: an alert fires at 0 ms. A second blackmail message at 120 000 ms returns
            // true with no card, since 120 000 < 300 000. One at 310 000 ms alerts again and moves
            // the stamp.
            lastBm = now

            if (tellFamily(c)) {
                // The sender suffix is left out when `who` is blank, so the message never shows
                // empty quotes.
                val who2 = (if (who.isNotBlank()) " от «$who»" else "")
                Sos.sendAll(c.applicationContext,
                    "🛡 Ляля: ${this.who(c)} пришло сообщение с шантажом в «$app»$who2 " +
                        "(угрожают, требуют деньги). Позвоните и поддержите: главное — не платить и не отвечать. " +
                        "Улика сохранена в телефоне: Ляля-защитница → «Улики». " +
                        "Сообщить: 112 или e.policija.lt.",
                    to = family(c))
            }
            // The card opens even when family messages are turned off.
            open(c, "blackmail")
            // Returning here means a message that matches both blackmail and scam is handled only
            // as blackmail.
            return true
        }

        if (isScam(text)) {
            // Весточка и карточка — не чаще раза в 3 минуты.
            if (now - lastScam < 180_000L) return true
            // This stamp is independent of lastBm, so each kind of alert has its own window.
            lastScam = now
            if (tellFamily(c)) {
                val who2 = (if (who.isNotBlank()) " от «$who»" else "")
                Sos.sendAll(c.applicationContext,
                    "🛡 Ляля: ${this.who(c)} пришло похожее на мошенничество сообщение в «$app»$who2 " +
                        "(посылка, банк, код, паспорт, деньги). Позвоните и напомните: никаких кодов, паспорта и Smart-ID чужим.",
                    to = family(c))
            }
            // Mode "sms" selects the scam wording on the notification built in open.
            open(c, "sms")
            return true
        }
        return false
    }

    // ------------------------------------------------ РЕЧЕВОЙ РАСПОЗНАВАТЕЛЬ

    /** Распознанная речь: тревога, если рассказывают о звонке или сообщении и текст похож на развод или шантаж. */
    fun checkVoice(c: Context, text: String): Boolean {
        // Only the master switch is checked here. callsOn and tellFamily do not apply, no family
        // message is sent and there is no throttle.
        if (!on(c)) return false
        val t = pad(text)
        val phrase = listOf(
            "мне звонили", "мне позвонили", "звонили и", "позвонил мужчина",
            "позвонила женщина", "мне пишут", "мне написали", "мне пришло"
        ).any { has(t, it) }
        // Without a phrase about being called or written to, even clear scam wording in speech
        // raises nothing.
        if (!phrase) return false
        return when {
            // Blackmail is tested first, as in checkMessage. A plain scam match opens the
            // after-call card instead.
            isBlackmail(text) -> { open(c, "blackmail"); true }
            isScam(text) -> { open(c, "call"); true }
            else -> false
        }
    }

    // ----------------------------------------------------------- ЗВОНОК

    /** Номер есть в контактах? Тогда тишина — свои не пугают. Без READ_CONTACTS — будем осторожны. */
    fun inContacts(c: Context, num: String): Boolean {
        // Without the permission the number counts as unknown, so the ring warning is shown rather
        // than suppressed.
        if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return false
        return try {
            // The number is URI-encoded so that a leading + and other symbols survive as part of
            // the path segment.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num))
            // A null cursor gives false, and any exception is caught below and also gives false.
            // `use` closes the cursor.
            c.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.count > 0 } ?: false
        } catch (_: Throwable) { false }
    }

    /** Номер из-за границы: начинается с «+» или «00», но не с +370/00370. */
    fun foreign(num: String): Boolean =
        (num.startsWith("+") && !num.startsWith("+370")) || (num.startsWith("00") && !num.startsWith("00370"))

    /** Установлено другое приложение-защитник — тогда звонками занимается оно. */
    private fun otherGuardInstalled(c: Context): Boolean {
        val me = c.packageName
        val vendor = listOf("com.telvenix.lyalyazashchita", "com.telvenix.lyalya")
        // Running as the first listed package, this app always handles calls itself. As the
        // second, it steps aside only when the first is installed. Any other package steps aside
        // if either one is installed.
        if (me in vendor) {
            if (me == "com.telvenix.lyalya") {
                return try {
                    // getPackageInfo throws when the package is absent, and the catch turns that
                    // into false.
                    c.packageManager.getPackageInfo("com.telvenix.lyalyazashchita", 0); true
                } catch (_: Throwable) { false }
            }
            return false
        }
        return vendor.any { other ->
            try { c.packageManager.getPackageInfo(other, 0); true } catch (_: Throwable) { false }
        }
    }

    /** Обработка смены состояния звонка. */
    fun onPhone(c: Context, i: Intent) {
        if (!on(c) || !callsOn(c)) return
        // This check runs on every broadcast, not only RINGING, so no call state is recorded while
        // another guard is present.
        if (otherGuardInstalled(c)) return
        val prefs = prefs(c)
        // This value may be null; only the RINGING branch reads it.
        val num = i.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        when (i.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                if (num.isNullOrBlank()) return
                if (prefs.getString("ring", "") == num) return // Android шлёт RINGING повторами
                // For a known caller, any stored number is cleared, so the following OFFHOOK and
                // IDLE broadcasts do nothing.
                if (inContacts(c, num)) { prefs.edit().remove("ring").apply(); return }
                // Stores the unknown number and resets off to 0, so the answer time from a
                // previous call cannot carry into this one.
                prefs.edit().putString("ring", num).putLong("ringAt", System.currentTimeMillis())
                    .putLong("off", 0L).apply()
                // Because of the duplicate check above, the warning appears only on the first
                // RINGING for a number.
                ringWarn(c, num)
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                val ring = prefs.getString("ring", "") ?: ""
                // A blank ring value means an outgoing call or a known caller, so nothing is
                // tracked.
                if (ring.isBlank()) return
                // Only the first OFFHOOK is recorded, so a repeated broadcast does not push the
                // answer time later.
                if (prefs.getLong("off", 0L) == 0L) {
                    // Запоминаем, когда сняли трубку.
                    prefs.edit().putLong("off", System.currentTimeMillis()).apply()
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val ring = prefs.getString("ring", "") ?: ""
                val off = prefs.getLong("off", 0L)
                if (ring.isBlank()) return
                // State is cleared before any alert, so the next call starts fresh whatever
                // happens below.
                prefs.edit().remove("ring").putLong("off", 0L).apply()
                try {
                    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Removes the unknown-number warning that ringWarn posted under the same id
                    // 95.
                    nm.cancel(95)
                } catch (_: Throwable) {}
                // Поговорили дольше 20 секунд — могли успеть уговорить. Проверяем.
                if (off > 0 && System.currentTimeMillis() - off > 20_000L) {
                    // Example: answered at off = 1 000 and IDLE at 25 000 gives 24 000 > 20 000,
                    // so the number is kept and the card opens. An unanswered call leaves off at 0
                    // and opens nothing. lastNum is written before open so the card's follow-up
                    // messages can quote it.
                    prefs.edit().putString("lastNum", ring).apply()
                    open(c, "call")
                }
            }
        }
    }

    /**
     * Read by sendAsked and sendGave. It stays empty until the first answered unknown call lasting
     * more than 20 seconds.
     */
    fun lastNum(c: Context): String = prefs(c).getString("lastNum", "") ?: ""

    // ------------------------------------------------------------ УВЕДОМЛЕНИЯ

    private fun channel(nm: NotificationManager) {
        // Creating a channel with an existing id does not add a duplicate, so calling this before
        // every notify is harmless.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, "Ляля: защита от мошенников",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    /** Предупредить уведомлением о незнакомом номере во время звонка. */
    private fun ringWarn(c: Context, num: String) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channel(nm)
            // The prefix is added only when foreign() flags the number, for example one starting
            // "+44", but not one starting "+370".
            val warn = (if (foreign(num)) "Номер из-за границы. " else "") +
                "Незнакомый номер $num. Паспорт, персональный код, коды из SMS, Smart-ID и карту по телефону НЕ называйте. Посылки, банк и полиция так не звонят."
            val n = androidx.core.app.NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle("🛡 Ляля: осторожно, незнакомый номер")
                .setContentText(warn)
                .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(warn))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
                .setTimeoutAfter(120_000L)
                .setAutoCancel(true).build()
            // Id 95 is cancelled on IDLE; otherwise setTimeoutAfter removes the warning after two
            // minutes.
            nm.notify(95, n)
        } catch (_: Throwable) {}
    }

    /**
     * Показать карточку-тревогу: запуск Activity и полноэкранное уведомление.
     * mode: "call" — после звонка, "sms" — мошенническое сообщение, "blackmail" — шантаж.
     */
    fun open(c: Context, mode: String) {
        val app = c.applicationContext
        // CLEAR_TOP reuses an existing card instead of stacking another one on top of it. The mode
        // extra tells the card which case to show.
        val i = Intent(app, MoshennikActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("mode", mode)
        // A failed start is swallowed, and the full-screen notification below is still posted.
        try { app.startActivity(i) } catch (_: Throwable) {}

        try {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channel(nm)
            // The fixed request code 23 with FLAG_UPDATE_CURRENT means each call replaces the
            // previous PendingIntent's extras, so the latest mode wins.
            val pi = PendingIntent.getActivity(
                app, 23, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Any mode other than blackmail or sms, including call, gets the after-call text.
            val text = when (mode) {
                "blackmail" -> "Это шантаж. Не платите и не отвечайте"
                "sms" -> "Похоже на мошенников"
                else -> "Всё ли хорошо после звонка?"
            }
            val n = androidx.core.app.NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle("🛡 Ляля-защитница")
                .setContentText("$text — нажмите")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setCategory(androidx.core.app.NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setAutoCancel(true).build()
            // Id 96 is the one that done() cancels.
            nm.notify(96, n)
        } catch (_: Throwable) {}
    }

    /** Снять уведомление-тревогу. */
    fun done(c: Context) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(96)
        } catch (_: Throwable) {}
    }

    // ---------------------------------------------------------------- ВЕСТОЧКИ

    /** Сообщить родным, что звонили мошенники, а данные не названы. */
    fun sendAsked(c: Context) {
        // This message is gated by tellFamily, unlike sendGave.
        if (!tellFamily(c)) return
        val num = lastNum(c)
        // The number is included only when onPhone stored one after a long unknown call.
        Sos.sendAll(c.applicationContext,
            "🛡 Ляля: ${who(c)} звонили мошенники" +
                (if (num.isNotBlank()) " с номера $num" else "") +
                " (просили данные, код или деньги). Данные не назвал(а). Позвоните и поддержите.",
            to = family(c))
    }

    /** Срочно сообщить родным, что данные, похоже, названы мошенникам. */
    fun sendGave(c: Context) {
        // This urgent message is sent regardless of the tellFamily setting.
        val num = lastNum(c)
        Sos.sendAll(c.applicationContext,
            "🛡 СРОЧНО. Ляля: ${who(c)}, похоже, назвал(а) мошенникам данные (паспорт, код из SMS, Smart-ID или карту)" +
                (if (num.isNotBlank()) ", номер звонившего $num" else "") +
                ". Позвоните СЕЙЧАС: помогите позвонить в банк и заблокировать карту, поменять пароли, сообщить в полицию 112.",
            to = family(c))
    }
}
