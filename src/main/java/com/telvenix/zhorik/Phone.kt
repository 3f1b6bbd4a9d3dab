/*
 * Turns recognized voice phrases into phone actions and returns a spoken reply with a flag saying
 * whether the next utterance is awaited as an answer. handle is the entry point: it first resolves
 * a pending choice held in choices, then checks for call-back, contact-book and call commands. A
 * dictated number is called directly; otherwise contact rows are scored by word matching, and
 * either the single top match is called or up to five tied candidates are stored in choices for
 * the next turn. call places the call after a delay through TelecomManager when CALL_PHONE is
 * granted, or opens the system dialer, and holdWhileCalling keeps WakeService held by polling the
 * audio mode.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.TelecomManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

// Голосовые звонки: набор по имени из контактов или по надиктованному номеру,
// перезвон по журналу звонков и открытие телефонной книги.
object Phone {

    /**
     * Request code sent with the permission request in openBook, so a permission result can be
     * matched to it.
     */
    const val REQ = 4711

    /**
     * Used both by handle, before any contact lookup, and by openBook, to decide whether to ask
     * for permission.
     */
    fun canRead(c: Context) = ContextCompat.checkSelfPermission(c,
        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun canCall(c: Context) = ContextCompat.checkSelfPermission(c,
        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    /**
     * A call candidate; score comes from find, while dictated numbers and call-log entries use a
     * fixed score of 1.
     */
    private data class Hit(val name: String, val number: String, val score: Int)

    /** «перезвони[те] [тому, кто звонил / последнему входящему …]» */
    private val backRx = Regex(
        "^(?:пожалуйста )?(?:перезвони|перезвоните|перезвонить|набери|позвони)" +
        "(?: пожалуйста)?" +
        "(?:\\s+(?:по|на|тому|туда|этому|последнему|последний|номеру|номер|кто|" +
        "который|что|мне|у|меня|был|была|было|звонил|звонила|звонили|" +
        "входящему|входящий|входящий|пропущенному|пропущенный|последнему|" +
        "пожалуйста))*$")

    private fun isBack(t: String): Boolean {
        /**
         * Lowercasing and folding ё to е lets one spelling in backRx cover every spoken variant.
         */
        val n = t.trim().lowercase().replace('ё', 'е')
        /**
         * The regex is anchored at both ends, so after the verb only words from its list may
         * appear; any name or number makes this false and leaves the phrase to the call path.
         */
        if (!backRx.matches(n)) return false
        return n.startsWith("") ||
            Regex("входящ|пропущен|кто звонил|последн").containsMatchIn(n)
    }

    /** Похоже ли на телефонную команду: перезвон, звонок, контакты
     *  или выбор одного из предложенных кандидатов. */
    fun isCommand(t: String): Boolean =
        isBack(t.lowercase()) ||
        callRx.matches(t.trim()) ||
        callBackwardRx.matches(t.trim().lowercase()) ||
        bookRx.matches(t.trim()) ||
        (choices.isNotEmpty() && ordinal(t) != null)

    /** Открывает контакты, а если не вышло — номеронабиратель. Без доступа
     *  к контактам из активности сначала просит разрешения. */
    fun openBook(ctx: Context): Boolean {
        // The permission request is asynchronous, so the contacts screen below is launched at
        // once, without waiting for the answer.
        if (ctx is Activity && !canRead(ctx))
            ActivityCompat.requestPermissions(ctx, arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE), REQ)
        // The contacts list is tried first; if startActivity throws, the bare dialer is tried, and
        // the result is false only when both fail. FLAG_ACTIVITY_NEW_TASK is required because ctx
        // may be a non-activity context.
        return runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess || runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
    }

    // кандидаты, ждущие выбора по порядковому номеру
    private var choices: List<Hit> = emptyList()

    // ---- распознавание надиктованных числительных
    private val UNITS = mapOf(
        "" to 0, "" to 0, "" to 1, "" to 1, "" to 1,
        "" to 2, "" to 2, "" to 3, "" to 4, "" to 5,
        "" to 6, "" to 7, "" to 8, "" to 9
    )
    private val TEENS = mapOf(
        "" to 10, "" to 11, "" to 12, "" to 13, "" to 14,
        "" to 15, "" to 16, "" to 17, "" to 18, "" to 19
    )
    private val TENS = mapOf(
        "" to 20, "" to 30, "" to 40, "" to 50, "" to 60,
        "" to 70, "" to 80, "" to 90
    )
    private val HUNDREDS = mapOf(
        "" to 100, "" to 200, "" to 300, "" to 400, "" to 500,
        "" to 600, "" to 700, "" to 800, "" to 900
    )

    /** Надиктованные словом цифры → нормальный номер. Возвращает цифры, если
     *  распозналось достаточно (5+ штук), иначе null. Понимает числительные
     *  и просто цифры. */
    fun spokenNumber(who: String): String? {
        // The plus sign is removed before splitting, and filler words are dropped, so only number
        // words and digit groups remain.
        val tok = norm(who.replace("+", "")).split(' ')
            .filter { it.isNotBlank() && it !in setOf("", "", "", "", "", "", "", "") }
        if (tok.isEmpty()) return null
        val sb = StringBuilder()
        var i = 0
        // A leading marker word becomes a '+' prefix and is not counted as a digit.
        if (tok[0] == "") { sb.append('+'); i++ }
        while (i < tok.size) {
            val w = tok[i]
            // уже набор цифр
            if (w.all { it.isDigit() }) { sb.append(w); i++; continue }
            // сотни + необяз. 10–19, либо десятки и/или единицы
            val h = HUNDREDS[w]
            // A hundreds word absorbs one following teen word, or else a tens word and then a
            // nonzero unit word: 900, 20, 5 give "925". A zero unit is not absorbed, so 100
            // followed by a zero word gives "100" then "0", that is "1000".
            if (h != null) {
                var v = h; var j = i + 1
                val t2 = if (j < tok.size) TEENS[tok[j]] else null
                if (t2 != null) { v += t2; j++ } else {
                    val te = if (j < tok.size) TENS[tok[j]] else null
                    if (te != null) { v += te; j++ }
                    val u = if (j < tok.size) UNITS[tok[j]] else null
                    if (u != null && u > 0) { v += u; j++ }
                }
                sb.append(v); i = j; continue
            }
            // двузначные: 10–19 или десятки с необяз. единицами
            val teen = TEENS[w]
            if (teen != null) { sb.append(teen); i++; continue }
            val ten = TENS[w]
            if (ten != null) {
                val u = if (i + 1 < tok.size) UNITS[tok[i + 1]] else null
                // Tens take a following nonzero unit as one number: 40 and 2 append "42"; 40 and a
                // zero word append "40" and then "0".
                if (u != null && u > 0) { sb.append(ten + u); i += 2 } else { sb.append(ten); i++ }
                continue
            }
            // однозначное
            val u = UNITS[w]
            if (u != null) { sb.append(u); i++; continue }
            // One unknown word rejects the whole phrase, so ordinary names are not mistaken for
            // numbers.
            return null // встретилось незнакомое слово
        }
        val digits = sb.toString()
        // Only digits are counted, so "+" with four digits still yields null.
        return if (digits.count { it.isDigit() } >= 5) digits else null
    }

    /**
     * Normalization shared by the query, the contact names and the choice words, so all
     * comparisons ignore case and the ё/е difference.
     */
    private fun norm(s: String) = s.lowercase().replace('ё', 'е')
        .replace(Regex(""), " ").replace(Regex(""), " ").trim()

    // ---- отсечение окончаний, чтобы склонённое имя совпадало с записью
    // в контактах; основа остаётся не короче 3 букв.
    private fun stem(w: String): String {
        // Words of three letters or fewer are never shortened.
        if (w.length <= 3) return w
        // Only the first ending in list order that leaves a stem of at least three letters is
        // removed, so list order decides which ending wins; a four-letter word cannot lose a
        // two-letter ending.
        for (a in endings) {
            if (w.endsWith(a) && w.length - a.length >= 3) return w.dropLast(a.length)
        }
        return w
    }

    private val endings = listOf(
        "", "", "",
        "", "", "", "", "", "", "", "",
        "", "", "", ""
    )

    /**
     * Query words dropped in find before stemming, so they neither score nor cost points.
     */
    private val skip = setOf("", "", "", "",
        "", "", "", "", "")

    // слова-метки → индекс кандидата
    private val ord = listOf(
        listOf("", "", "1"),
        listOf("", "", "2"),
        listOf("", "", "3"),
        listOf("", "", "4"),
        listOf("", "", "5")
    )

    /**
     * Maps a reply to a candidate index 0–4, or -2 for the last one; null means the reply is not a
     * choice.
     */
    private fun ordinal(t: String): Int? {
        val words = norm(t).split(*charArrayOf()).filter { it.isNotBlank() && it !in setOf("", "", "", "", "", "") }
        // More than three words is treated as a new command, not a choice.
        if (words.isEmpty() || words.size > 3) return null
        for (w in words) for ((i, marks) in ord.withIndex())
            // Marks of up to two characters, such as the digits, must equal the word; longer marks
            // match as prefixes so inflected ordinals still count. The first matching entry in ord
            // gives the index.
            for (m in marks) if ((if (m.length <= 2) w == m else w.startsWith(m))) return i
        // особая метка → -2, то есть последний из кандидатов
        for (w in words) if (w.startsWith("")) return -2
        return null
    }

    // «позвони/набери/соедини с … <кто>» — имя или номер в первой группе
    private val callRx = Regex(
        "^(?:пожалуйста )?(?:набери|наберите|набрать|позвони|позвоните|позвонить|" +
        "звони|звоните|вызови|вызовите|соедини с|соедини|свяжи с|свяжись с)" +
        "(?: пожалуйста)?(?: мне)?\\s+(.+?)(?: пожалуйста)?$"
    )
    private val callBackwardRx = Regex("")
    /**
     * Matched against the trimmed text as spoken, without lowercasing, both here and in handle.
     */
    private val bookRx = Regex(
        "^(?:пожалуйста )?(?:(?:открой|открыть|покажи|включи|давай)\\s+)?" +
        "(?:телефонную книгу|телефонная книга|телефонную книжку|телефонная книжка|" +
        "контакты|мои контакты|список контактов|набор номера|номеронабиратель)" +
        "(?: пожалуйста)?$"
    )

    /** → ответ голосом. Возвращает (ответ, ждём-ответа). */
    fun handle(ctx: Context, text: String): Pair<String, Boolean> {
        // Application context is used for lookup and calling so delayed work does not keep the
        // caller alive; openBook gets the original ctx so it can still ask for permission from an
        // activity.
        val c = ctx.applicationContext
        val t = text.trim()

        // A pending choice is checked before any other command, so a reply like a digit is taken
        // as a pick rather than a new call.
        if (choices.isNotEmpty()) {
            val o = ordinal(t)
            if (o != null) {
                // choices is cleared before calling so a repeated answer cannot call again.
                val list = choices; choices = emptyList()
                // -2 → последний из кандидатов
                val idx = if (o == -2) list.size - 1 else o
                // A valid mark beyond the list, such as the fourth of two candidates, gets a
                // refusal instead of an exception.
                return if (idx in list.indices) Pair(call(c, list[idx]), false)
                       else Pair("Такого номера нет.", false)
            }
            // Any other text falls through with choices kept, so a later ordinal can still pick.
            if (Regex("^(отмена|не надо|никому|не звони)").containsMatchIn(t)) {
                choices = emptyList(); return Pair("Хорошо, не звоню.", false)
            }
        }

        val low = t.lowercase()
        if (isBack(low)) return callBack(c)
        if (bookRx.matches(t)) {
            val ok = openBook(ctx)
            return Pair(if (ok) "Открываю контакты." else "Не получилось открыть контакты.", false)
        }

        val m = callRx.find(t) ?: callBackwardRx.find(t.lowercase())
        val who = m?.groupValues?.get(1)?.trim().orEmpty()
        // true here tells the caller to listen for the name.
        if (who.isEmpty()) return Pair("Кому позвонить?", true)

        // надиктованный номер прямо в команде — звоним сразу, без контактов
        spokenNumber(who)?.let { digits ->
            val pretty = digits.chunked(3).joinToString(" ")
            // The spoken name is the digits in groups of three: "89161234567" becomes "891 612 345
            // 67".
            return Pair(call(c, Hit(pretty, digits, 1)), false)
        }

        // Without contact access openBook is also what triggers the permission request when ctx is
        // an activity.
        if (!canRead(c)) {
            openBook(ctx)
            return Pair("Мне нужен доступ к контактам. Откройте Жорика и нажмите " +
                "кнопку «📞 Позвонить» — телефон спросит разрешение. А пока открываю контакты.", false)
        }

        val hits = find(c, who)
        if (hits.isEmpty())
            return Pair("Не нашёл «$who» в контактах. Скажите имя так, как оно записано в телефоне.", false)

        // звоним только если ЕДИНСТВЕННЫЙ с максимальным счётом; иначе — выбор.
        val top = hits[0].score
        // hits are sorted by score, so best holds every candidate tied at the top score; only a
        // lone top candidate is called directly.
        val best = hits.filter { it.score == top }
        if (best.size == 1) return Pair(call(c, best[0]), false)

        // Five matches the size of ord, so each offered candidate can be named by a mark.
        choices = best.take(5)
        val list = choices.mapIndexed { i, h -> "${i + 1}: ${h.name}" }.joinToString(". ")
        return Pair("Нашёл несколько. $list. Кому звонить? Скажите: первый, второй.", true)
    }

    /** Перезванивает по самому свежему входящему, пропущенному или отклонённому
     *  звонку из журнала, у которого в номере не меньше 5 цифр. */
    private fun callBack(c: Context): Pair<String, Boolean> {
        // Checked up front because the call-log query would otherwise fail and be reported as no
        // calls found.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED)
            return Pair("Мне нужен доступ к журналу звонков. Откройте Жорика: он один раз " +
                "спросит разрешение — нажмите «Разрешить».", false)

        val hit = runCatching {
            // Types 1, 3 and 5 are CallLog.Calls incoming, missed and rejected; newest first, so
            // the first qualifying row is the latest.
            c.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf("number", "name", "type"),
                "type IN (1,3,5)", null, "date DESC"
            )?.use { cur ->
                var found: Hit? = null
                while (cur.moveToNext()) {
                    val num = cur.getString(0)?.trim() ?: ""
                    // Rows with fewer than five digits, such as hidden or service numbers, are
                    // skipped.
                    if (num.count { it.isDigit() } < 5) continue
                    // без имени в журнале называем сам номер группами по 3
                    val name = cur.getString(1)?.takeIf { it.isNotBlank() }
                        ?: num.chunked(3).joinToString(" ")
                    found = Hit(name, num, 1)
                    break
                }
                found
            }
        }.getOrNull()
            ?: return Pair("Не нашёл входящих звонков с номером.", false)
        // A failed query, a null cursor and no qualifying row all end in the not-found reply
        // above.
        return Pair(call(c, hit), false)
    }

    private fun find(c: Context, who: String): List<Hit> {
        val toks = norm(who).split(*charArrayOf())
            .filter { it.isNotBlank() && it !in skip }
            .map { stem(it) }
        if (toks.isEmpty()) return emptyList()
        val count = toks.size

        // Keyed by the normalized full name so each name keeps a single number; insertion order is
        // kept for equal scores.
        val out = LinkedHashMap<String, Hit>()
        val primary = HashSet<String>()     // имена, чей номер уже взят как основной
        val resolver = c.contentResolver
        runCatching {
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.TYPE
                ), null, null, null
            )?.use { cur ->
                while (cur.moveToNext()) {
                    val name = cur.getString(0) ?: continue
                    val num = cur.getString(1) ?: continue
                    val ntoks = norm(name).split(*charArrayOf()).filter { it.isNotBlank() }
                    val ns = ntoks.map { stem(it) }
                    // каждое слово запроса: точное совпадение или по основе — 10,
                    // по началу основы — 6, иначе −20
                    var s = toks.sumOf { tk ->
                        when {
                            tk in ntoks -> 10
                            tk in ns    -> 10
                            // Prefix matching works both ways: the query word may start a name
                            // stem or extend one, but each side needs at least three letters.
                            tk.length >= 3 && ns.any { it.startsWith(tk) || (tk.startsWith(it) && it.length>=3) } -> 6
                            else -> -20
                        }
                    }
                    if (s <= 0) continue
                    if (ntoks.size == count) s += 2
                    val sp = cur.getInt(2) == 1     // помечен «использовать по умолчанию»
                    val mob = cur.getInt(3) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    val fullMatch = norm(name)

                    // на одно имя — один номер: основной, иначе мобильный с не меньшим счётом
                    val prev = out[fullMatch]
                    // A super-primary number always replaces the stored one; a mobile number
                    // replaces it only if its score is not lower and no super-primary number was
                    // seen for that name.
                    if (prev == null || sp || mob && prev.score <= s && fullMatch !in primary)
                        out[fullMatch] = Hit(name, num, s)
                    if (sp) primary += fullMatch
                }
            }
        }
        // The sort is stable, so equal scores keep contact query order.
        return out.values.sortedByDescending { it.score }
    }

    /** Звонит по номеру из [h]; возвращает фразу для ответа. */
    private fun call(c: Context, h: Hit): String {
        // Spaces from the grouped spoken form are removed before building the URI.
        val uri = Uri.fromParts("", h.number.replace(" ", ""), null)
        // С правом CALL_PHONE — звоним напрямую, иначе — системный DIAL
        // (номер виден сразу, нужно нажать зелёную трубку).
        val placed = if (canCall(c)) {
            // runCatching covers only posting the delayed task, so placed means the call was
            // scheduled; a later placeCall failure is handled inside by falling back to the
            // dialer.
            runCatching {
                // звонок с задержкой 1800 мс; при ошибке — системный DIAL
                Handler(Looper.getMainLooper())
                    .postDelayed({
                        val calledOut = runCatching {
                            val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                            tm.placeCall(uri, null)
                        }
                        if (calledOut.isFailure) dial(c, uri) // запасной путь
                        // Runs after both the direct call and the dialer fallback, so WakeService
                        // is held either way.
                        holdWhileCalling(c)
                    }, 1800)
            }.isSuccess
        } else dial(c, uri)
        if (!placed) return "Не получилось позвонить."
        // The reply reflects only the permission, not whether the delayed call later succeeded.
        return if (canCall(c)) "${h.name}."
        else "Открываю номер ${h.name} — нажмите зелёную трубку."
    }

    /**
     * Returns false when no activity can handle ACTION_DIAL or startActivity throws.
     */
    private fun dial(c: Context, uri: Uri): Boolean =
        runCatching {
            c.startActivity(
                Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess

    /** Держит WakeService на время звонка; отпускает, когда звонок закончился,
     *  так и не начался за минуту или длится дольше двух часов. */
    private fun holdWhileCalling(c: Context) {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val h = Handler(Looper.getMainLooper())
        // The hold starts at once and is released only by the polling loop below.
        WakeService.getInstance()?.hold(true)
        var ticks = 0
        var wasCall = false
        // Polls every 3000 ms: more than 20 ticks with no call seen is about a minute, and 2400
        // ticks is 7200 s, two hours.
        h.postDelayed(object : Runnable {
            override fun run() {
                ticks++
                // звонок: обычный, VoIP или звонит
                val call = when (am.mode) {
                    AudioManager.MODE_IN_CALL,
                    AudioManager.MODE_IN_COMMUNICATION,
                    AudioManager.MODE_RINGTONE -> true
                    else -> false
                }
                // wasCall latches, so a call that has ended is detected on the first later tick
                // whose mode is not a call mode.
                if (call) wasCall = true
                // ждём минуту, пока звонок начнётся, потом — пока закончится
                if ((wasCall && !call) || (!wasCall && ticks > 20) || ticks > 2400) {
                    // Releasing stops the loop, because no new poll is posted on this branch.
                    WakeService.getInstance()?.hold(false)
                } else h.postDelayed(this, 3000)
            }
        }, 3000)
    }
}
