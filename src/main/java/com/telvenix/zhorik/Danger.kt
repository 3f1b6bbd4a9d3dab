package com.telvenix.zhorik

import android.content.Context

/* ===== Самозащита =======================================================

   Ловит признаки опасности (крик, испуганные слова, «помогите», удар или падение
   телефона) и решает, что делать:
   • ДВА разных признака за двадцать секунд — тревога.
   • Одиночный признак — тихий вопрос «всё в порядке?», не чаще раза в минуту.
   • Одиночный крик сам по себе ничего не делает.

   Работает, только если включены охрана (Sos), её громкий режим и сама самозащита.
   Ответ на вопрос разбирает answer(): кодовое слово отмены, если оно задано, иначе
   обычные «да», «всё хорошо» и т. п. */
object Danger {

    private const val PREFS_NAME = "danger"
    private const val WINDOW = 20_000L   // окно между признаками, мс

    // Признаки опасности и их описание для человека.
    enum class Sign(val say: String) {
        SCREAM("крик"),
        HELP("слово «помогите»"),
        FEAR("испуганные слова"),
        FALL("удар или падение телефона")
    }

    // Что делать после признака: ничего, тихо спросить или поднять тревогу.
    enum class Act { NONE, ASK, ALARM }

    private var lastAsk = 0L
    private val signs = ArrayDeque<Pair<Sign, Long>>()

    // Пользователю уже задан вопрос и ждём ответа — новый не задаём.
    @Volatile
    var asking = false

    private val FEAR_RX = Regex(
        "(?<!\\p{L})(отпусти|отпустите|не трогай|не трогайте|убивают|убивает|мне страшно|больно|не надо пожалуйста|пожалуйста не надо|отстань|отстаньте|спасите меня)(?!\\p{L})")
    private val HELP_RX = Regex("(?<!\\p{L})(помогите|спасите|на помощь|караул)(?!\\p{L})")

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var lastWhy: String = ""
    fun on(c: Context): Boolean = prefs(c).getBoolean("on", true)

    /** Кодовое слово отмены тревоги. Пусто — отмена обычными словами («да», «всё хорошо»…). */
    fun cancelPhrase(c: Context): String = prefs(c).getString("cancel", "") ?: ""

    fun save(c: Context, on: Boolean, cancel: String) {
        // Trimmed so stray spaces around the phrase are not stored.
        prefs(c).edit().putBoolean("on", on).putString("cancel", cancel.trim()).apply()
    }

    /** Один признак — тихий вопрос. Два разных в пределах окна — тревога. */
    fun note(c: Context, s: Sign): Act {
        if (!Sos.enabled(c) || !Sos.loudOn(c) || !on(c)) return Act.NONE
        val now = System.currentTimeMillis()
        // Entries are appended with the current time, so the oldest is always first. Drop any
        // older than WINDOW (20 s); a sign from 21 s ago no longer pairs with a new one.
        while (signs.isNotEmpty() && now - signs.first().second > WINDOW) signs.removeFirst()
        // A repeat of a kind already held is not added and keeps its first timestamp, so repeats
        // never count as two signs and never extend the window.
        if (signs.none { it.first == s }) signs.addLast(s to now)
        val kinds = signs.map { it.first }.toSet()
        // Одиночный крик не повод даже спрашивать.
        if (s == Sign.SCREAM && kinds.size < 2) return Act.NONE
        if (kinds.size >= 2) {
            lastWhy = kinds.joinToString(" + ") { it.say }
            // Clearing after an alarm means the next alarm needs two fresh signs of different
            // kinds.
            signs.clear()
            asking = false          // вопрос больше не нужен
            return Act.ALARM
        }
        // Спрашиваем не чаще раза в минуту.
        if (!asking && now - lastAsk >= 60_000) { lastAsk = now; return Act.ASK }
        return Act.NONE
    }

    /** Признак опасности в распознанной речи: FEAR — испуганные слова, HELP — зов на помощь. */
    fun fromText(text: String): Sign? {
        // Lowercasing and ё→е let the regex lists, written with е, match. The \p{L} lookarounds
        // make them match whole words only.
        val s = " ${text.lowercase().replace('ё', 'е')} "
        return when {
            FEAR_RX.containsMatchIn(s) -> Sign.FEAR
            HELP_RX.containsMatchIn(s) -> Sign.HELP
            else -> null
        }
    }

    fun signsNow(): String = signs.joinToString(", ") { it.first.say }

    /** Ответ человека на вопрос «всё в порядке?»: зов на помощь, испуг или «нет» — HELP;
        кодовое слово (если задано) или, без него, обычное «да» — OK; иначе UNKNOWN. */
    enum class Answer { OK, HELP, UNKNOWN }

    fun answer(c: Context, text: String): Answer {
        val t = text.lowercase().replace('ё', 'е')
        // Danger words are checked before any OK word, so "да, помогите" counts as HELP.
        if (HELP_RX.containsMatchIn(t)) return Answer.HELP
        if (FEAR_RX.containsMatchIn(t)) return Answer.HELP
        if (Regex("(?<!\\p{L})(нет|плохо|не в порядке|беда)(?!\\p{L})").containsMatchIn(t)) return Answer.HELP
        val word = cancelPhrase(c)
        // Once a cancel phrase is set, ordinary "да" is no longer accepted. Anything but the
        // phrase gives UNKNOWN.
        if (word.isNotBlank()) {
            return if (Sos.matchesSecret(text, word)
                || Sos.norm(text).joinToString(" ").contains(Sos.norm(word).joinToString(" ")))
                Answer.OK else Answer.UNKNOWN
        }
        if (Regex("(?<!\\p{L})(да|все хорошо|все в порядке|в порядке|нормально|все нормально|отмена|отбой|ошибка|случайно|уронил|уронила)(?!\\p{L})").containsMatchIn(t))
            return Answer.OK
        return Answer.UNKNOWN
    }

    /** Сброс накопленных признаков и ожидания ответа. */
    fun reset() { signs.clear(); asking = false }
}
