/*
 * Keeps a per-family-member medical card in SharedPreferences and files, and turns it into text. A
 * metadata store holds the list of profiles and the current profile id. Every read and write goes
 * through sp(), dir() or cond(), and these resolve the current id on each call, so setCur or
 * withProfile decides whose card is touched. Records are JSON arrays stored as strings and updated
 * by read-modify-save: arr, then put, then save. Measurements added here or parsed from voice text
 * feed line() and level(), which in turn feed summary(), report() and csv().
 */
package com.telvenix.zhorik

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Медкарта: болезни, аллергии, прививки, лекарства и журнал замеров
 * (давление/сахар/вес/температура), отдельно для каждого профиля семьи.
 */
object Karta {

    /**
     * Shared formatter for line(), report() and csv(). The pattern gives day, month, four-digit
     * year and 24-hour time, with Russian locale.
     */
    val df = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru"))

    // ── профили семьи ──
    private fun meta(c: Context) = c.getSharedPreferences("medkarta_meta", Context.MODE_PRIVATE)
    // (id, имя). id "" = владелец телефона.
    fun profiles(c: Context): List<Pair<String, String>> =
        listOf("" to "Я") + runCatching {
            // The stored "list" is an array of {id, name} objects. If it fails to parse,
            // runCatching yields an empty list, so only the owner entry is returned. The owner
            // always comes first, and voice() relies on that when it calls drop(1).
            val a = JSONArray(meta(c).getString("list", "[]"))
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i); o.optString("id") to o.optString("name")
            }
        }.getOrDefault(emptyList())
    /**
     * An empty id means the phone owner. It is also the default when nothing was ever chosen.
     */
    fun cur(c: Context): String = meta(c).getString("cur", "") ?: ""
    fun setCur(c: Context, id: String) { meta(c).edit().putString("cur", id).apply() }
    /**
     * Falls back to "Я" when the current id is not in the list, for example after that entry was
     * removed from "list".
     */
    fun curName(c: Context): String = profiles(c).firstOrNull { it.first == cur(c) }?.second ?: "Я"
    fun addProfile(c: Context, name: String): String {
        // The id is "p" plus the current time in milliseconds. It later becomes the suffix of the
        // profile's preferences name and its folder under medkarta.
        val id = "p" + System.currentTimeMillis()
        // An unparsable stored list is replaced by an empty array before the new entry is
        // appended.
        val a = runCatching { JSONArray(meta(c).getString("list", "[]")) }.getOrDefault(JSONArray())
        a.put(JSONObject().put("id", id).put("name", name))
        meta(c).edit().putString("list", a.toString()).apply(); return id
    }
    fun renameProfile(c: Context, id: String, name: String) {
        val a = JSONArray(meta(c).getString("list", "[]"))
        // Every entry whose id matches gets the new name; entries with other ids are left
        // unchanged.
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") == id) a.getJSONObject(i).put("name", name)
        meta(c).edit().putString("list", a.toString()).apply()
    }
    fun deleteProfile(c: Context, id: String) {
        // The owner cannot be deleted, because its stores use the unsuffixed names.
        if (id.isEmpty()) return
        val a = JSONArray(meta(c).getString("list", "[]")); val b = JSONArray()
        for (i in 0 until a.length()) if (a.getJSONObject(i).optString("id") != id) b.put(a.get(i))
        meta(c).edit().putString("list", b.toString()).apply()
        // Wipes the profile's own preferences file and its folder of files, not only its list
        // entry.
        c.getSharedPreferences("medkarta_$id", Context.MODE_PRIVATE).edit().clear().apply()
        java.io.File(c.filesDir, "medkarta/$id").deleteRecursively()
        // Switches back to the owner so later sp() and dir() calls don't target the removed
        // stores.
        if (cur(c) == id) setCur(c, "")
    }

    // ── один SharedPreferences на профиль (текущий) ─────────────────────────
    // Владелец телефона: «medkarta». Прочие: «medkarta_<id>».
    private fun sp(c: Context): android.content.SharedPreferences {
        // Resolved on every call, so a setCur takes effect for the very next read or write.
        val id = cur(c)
        return c.getSharedPreferences(if (id.isEmpty()) "medkarta" else "medkarta_$id", Context.MODE_PRIVATE)
    }
    // cond — «основные болезни/важное»; у владельца хранится в Prefs.
    fun cond(c: Context) = if (cur(c).isEmpty()) Prefs(c).medCard
                                   else sp(c).getString("cond", "") ?: ""
    /**
     * The owner's text goes to Prefs unchanged, while other profiles' text is trimmed and capped
     * at 2000 characters.
     */
    fun setCond(c: Context, v: String) {
        if (cur(c).isEmpty()) Prefs(c).medCard = v
        else sp(c).edit().putString("cond", v.trim().take(2000)).apply()
    }
    // временно подменяет текущий профиль на время block, затем возвращает прежний
    fun <T> withProfile(c: Context, id: String, block: () -> T): T {
        // The finally block restores the previous id even if block throws. Nested calls therefore
        // unwind in reverse order.
        val prev = cur(c); setCur(c, id)
        try { return block() } finally { setCur(c, prev) }
    }

    // лекарство/аллергия/диагноз/вакцина: {name/what, how/status, year/date, note}
    fun arr(c: Context, k: String): JSONArray =
        runCatching { JSONArray(sp(c).getString(k, "[]")) }.getOrDefault(JSONArray())
    /**
     * Replaces the whole array under key k. Callers must read with arr() first, or existing
     * entries are lost.
     */
    fun save(c: Context, k: String, a: JSONArray) =
        sp(c).edit().putString(k, a.toString()).apply()

    // папка файлов текущего профиля
    fun dir(c: Context) =
        java.io.File(c.filesDir, if (cur(c).isEmpty()) "medkarta" else "medkarta/${cur(c)}").also { it.mkdirs() }

    // целое — без дробной части, иначе один знак после запятой
    fun fmt(v: Double): String =
        if (v == Math.floor(v)) v.toLong().toString()
        else String.format(Locale("ru"), "%.1f", v)

    // ── журнал замеров: {t,k,a,b,p,n} ───────────
    fun addMeas(c: Context, k: String, a: Double, b: Double = 0.0, pulse: Int = 0, note: String = "") {
        // Appends to the end, so the stored log is in insertion order. Readers sort by "t"
        // themselves.
        val m = arr(c, "meas")
        m.put(JSONObject().put("t", System.currentTimeMillis()).put("k", k)
            .put("a", a).put("b", b).put("p", pulse).put("n", note))
        save(c, "meas", m)
    }

    // «дд.ММ.гггг чч:мм — Давление 132/85, пульс 70»
    fun line(o: JSONObject): String {
        // Example: {t, k:"bp", a:132, b:85, p:70} becomes "<date> — Давление 132/85, пульс 70".
        val a = o.optDouble("a"); val b = o.optDouble("b"); val p = o.optInt("p"); val n = o.optString("n")
        // An unrecognised kind prints only the bare first value, with no label or unit.
        val body = when (o.optString("k")) {
            "bp" -> "Давление ${fmt(a)}/${fmt(b)}" + (if (p > 0) ", пульс $p" else "")
            "sugar" -> "Сахар ${fmt(a)} ммоль/л"
            "weight" -> "Вес ${fmt(a)} кг"
            "temp" -> "Температура ${fmt(a)} °C"
            else -> fmt(a)
        }
        // The note is added in parentheses only when it is not blank.
        return df.format(Date(o.optLong("t"))) + " — " + body + (if (n.isNotBlank()) " ($n)" else "")
    }

    // оценка замера: 0 норма, 1 повышено, 2 очень плохо.
    fun level(o: JSONObject): Int {
        val a = o.optDouble("a"); val b = o.optDouble("b")
        return when (o.optString("k")) {
            "bp" -> when {
                // Example: 185/95 gives 2 because a >= 180, and 85/60 gives 2 because a < 90.
                a >= 180 || b >= 120 || a < 90 -> 2
                // Example: 150/85 gives 1, and 130/92 gives 1 through the lower value alone.
                a >= 140 || b >= 90 -> 1
                else -> 0
            }
            "sugar" -> when {
                // Sugar 16.0 gives 2 and 2.5 gives 2.
                a < 3.0 || a > 15.0 -> 2
                // Sugar 3.5 or 11.0 gives 1, and 5.5 gives 0. Weight falls to the else branch and
                // is always 0.
                a < 3.9 || a > 10.0 -> 1
                else -> 0
            }
            "temp" -> when {
                // Temperature 39.5 or 34.5 gives 2.
                a >= 39.5 || a < 35 -> 2
                // Temperature 38.0 gives 1.
                a >= 37.5 -> 1
                else -> 0
            }
            else -> 0
        }
    }

    /**
     * Reads "what" and the optional "reaction", for example "пенициллин — сыпь".
     */
    fun allergyLine(o: JSONObject) =
        o.optString("what") + (if (o.optString("reaction").isNotBlank()) " — ${o.optString("reaction")}" else "")

    /**
     * The date, the next date and the note are each appended only when non-blank.
     */
    fun vaccLine(o: JSONObject) =
        o.optString("name") + (if (o.optString("date").isNotBlank()) ", ${o.optString("date")}" else "") +
            (if (o.optString("next").isNotBlank()) " (следующая: ${o.optString("next")})" else "") +
            (if (o.optString("note").isNotBlank()) " — ${o.optString("note")}" else "")

    /**
     * The ": " separator is always written, even when the status is empty.
     */
    fun illLine(o: JSONObject) =
        o.optString("name") + ": " + o.optString("status") +
            (if (o.optString("year").isNotBlank()) " (${o.optString("year")})" else "")

    // Короткая сводка, без полного журнала.
    fun summary(c: Context): String {
        val sb = StringBuilder()
        // The owner's summary has no patient prefix. Only other family members are named.
        if (cur(c).isNotEmpty()) sb.append("Пациент: ${curName(c)} (член семьи). ")
        cond(c).let { if (it.isNotBlank()) sb.append("Болезни: $it. ") }
        arr(c, "allergy").let { a -> if (a.length() > 0) sb.append("АЛЛЕРГИЯ: ").also { s ->
            s.append((0 until a.length()).joinToString("; ") { allergyLine(a.getJSONObject(it)) })
        }.append(". ") }
        arr(c, "ill").let { a -> if (a.length() > 0) sb.append("Перенесённые болезни: ").also { s ->
            s.append((0 until a.length()).joinToString("; ") { illLine(a.getJSONObject(it)) })
        }.append(". ") }
        // Medicines are separated by ", ", and the last one is followed by ". ".
        arr(c, "meds").let { a -> if (a.length() > 0) sb.append("Принимаю: ").also { s ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                s.append(o.optString("name")).append(if (o.optString("how").isNotBlank()) " (${o.optString("how")})" else "")
                s.append(if (i < a.length() - 1) ", " else ". ")
            }
        } }
        // последние замеры: три последних давления и три последних сахара
        val m = arr(c, "meas"); val ms = (0 until m.length()).map { m.getJSONObject(it) }.sortedByDescending { it.optLong("t") }
        ms.filter { it.optString("k") == "bp" }.take(3).let { if (it.isNotEmpty())
            sb.append("Последнее давление: ").append(it.joinToString("; ") { o -> line(o) }).append(". ") }
        ms.filter { it.optString("k") == "sugar" }.take(3).let { if (it.isNotEmpty())
            sb.append("Последний сахар: ").append(it.joinToString("; ") { o -> line(o) }).append(". ") }
        // trim drops the trailing space left by the last ". ".
        return sb.toString().trim()
    }

    // ── Отчёт для врача ─────
    fun report(c: Context): String {
        Prefs(c)
        val sb = StringBuilder()
        sb.append("МЕДКАРТА ПАЦИЕНТА · Amice Care Medicus\n")
        sb.append("Составлено: ").append(df.format(Date())).append("\n\n")
        // The owner is labelled generically, and other profiles by name.
        sb.append("Пациент: ").append(if (cur(c).isEmpty()) "владелец телефона" else curName(c)).append("\n\n")
        sb.append("Болезни:\n").append(cond(c).ifBlank { "— не указано" }).append("\n\n")

        sb.append("⚠ АЛЛЕРГИЯ (лекарства, продукты):\n")
        arr(c, "allergy").let { a ->
            if (a.length() == 0) sb.append("— не указано\n")
            else for (i in 0 until a.length()) sb.append("• ").append(allergyLine(a.getJSONObject(i))).append("\n") }

        sb.append("\nПеренесённые болезни:\n")
        arr(c, "ill").let { a ->
            if (a.length() == 0) sb.append("— не указано\n")
            else for (i in 0 until a.length()) sb.append("• ").append(illLine(a.getJSONObject(i))).append("\n") }

        sb.append("\nПрививки:\n")
        arr(c, "vacc").let { a ->
            if (a.length() == 0) sb.append("— не указано\n")
            else for (i in 0 until a.length()) sb.append("• ").append(vaccLine(a.getJSONObject(i))).append("\n") }

        sb.append("\nЛекарства и схема приёма:\n")
        arr(c, "meds").let { a ->
            if (a.length() == 0) sb.append("— не указано\n")
            else for (i in 0 until a.length()) {
                // Intake times come from Pills.times and are listed after "в", separated by
                // commas.
                val o = a.getJSONObject(i); val times = Pills.times(o)
                sb.append("• ").append(o.optString("name"))
                sb.append(if (o.optString("how").isNotBlank()) " — ${o.optString("how")}" else "")
                sb.append(if (times.isNotEmpty()) " в ${times.joinToString(", ")}" else "")
                // The food condition is skipped when it is blank or "не важно".
                sb.append(if (o.optString("food").isNotBlank() && o.optString("food") != "не важно") ", ${o.optString("food")}" else "")
                if (o.optString("until").isNotBlank()) sb.append(", курс до ${o.optString("until")}")
                sb.append("\n")
            } }

        arr(c, "taken").let { t ->
            if (t.length() > 0) {
                // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The Long literal makes the last
                // multiplication run in Long.
                val twoWeeksAgo = System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000L
                // Counts only entries strictly newer than the cutoff; older entries are ignored.
                val n = (0 until t.length()).count { t.getJSONObject(it).optLong("t") > twoWeeksAgo }
                sb.append("Отмечено приёмов за 14 дней: ").append(n).append("\n") }
        }

        // дневник замеров по видам — значения вне нормы отмечаются «⚠»
        val ms = arr(c, "meas"); val list = (0 until ms.length()).map { ms.getJSONObject(it) }
            .sortedByDescending { it.optLong("t") }
        // Fixed section order. Kinds other than these four never appear in the report.
        listOf("bp" to "Давление", "sugar" to "Сахар", "weight" to "Вес", "temp" to "Температура")
            .forEach { (k, name) ->
                val xs = list.filter { it.optString("k") == k }
                if (xs.isNotEmpty()) {
                    // The header shows the total count, but only the 60 newest rows are printed
                    // below it.
                    sb.append("\n").append(name).append(" (").append(xs.size).append(" записей):\n")
                    // Rows with level 1 or 2 get "⚠", so weight rows are never flagged.
                    xs.take(60).forEach { o -> sb.append(if (level(o) > 0) "⚠ " else "  ").append(line(o)).append("\n") }
                }
            }

        // Lab entries contribute only their time and title.
        arr(c, "labs").let { a ->
            if (a.length() > 0) {
                sb.append("\nАнализы (фото во вложении):\n")
                for (i in 0 until a.length()) { val o = a.getJSONObject(i)
                    sb.append("• ").append(df.format(Date(o.optLong("t")))).append(" — ").append(o.optString("title")).append("\n") } } }

        sb.append("\nДанные внесены пациентом в приложении Жорик (Nordvik Labs).")
        return sb.toString()
    }

    // Дневник замеров отдельным CSV: дата;вид;знач1;знач2;пульс;заметка
    fun csv(c: Context): File {
        val ms = arr(c, "meas")
        // The file lives in a cache subfolder and is overwritten on each call.
        val out = java.io.File(c.cacheDir, "photos").also { it.mkdirs() }
            .let { java.io.File(it, "izmereniya.csv") }
        val sb = StringBuilder("date;type;value1;value2;pulse;note\n")
        val names = mapOf("bp" to "давление", "sugar" to "сахар", "weight" to "вес", "temp" to "температура")
        // Rows follow stored order and are not sorted by time.
        for (i in 0 until ms.length()) { val o = ms.getJSONObject(i)
            sb.append(df.format(Date(o.optLong("t")))).append(';')
                .append(names[o.optString("k")] ?: o.optString("k")).append(';')
                .append(fmt(o.optDouble("a"))).append(';')
                .append(if (o.optDouble("b") > 0) fmt(o.optDouble("b")) else "").append(';')
                .append(if (o.optInt("p") > 0) o.optInt("p") else "").append(';')
                .append(o.optString("n").replace(';', ',')).append('\n') }
        // The byte-order mark marks the text as UTF-8, which keeps the Cyrillic readable in
        // spreadsheet programs.
        out.writeText("\uFEFF" + sb, Charsets.UTF_8)
        return out
    }

    // ── Голосовая запись: «запиши давление 135 на 85 с пульсом 70»,
    //    «запиши сахар 7.2», «запиши мамин вес 61». Если в тексте есть имя
    //    профиля — запись идёт в его карту, иначе владельцу. ──
    // маркер записи
    private val WRITE = Regex("запиш|запомни|внеси|отметь|намерил|померил|измерил|у меня")
    // имя ищется по началу: без последней буквы, но не короче 3 букв
    fun voice(c: Context, text: String): String? {
        // Lowercasing lets the regexes and the name search match regardless of case.
        val t = text.lowercase()
        // Returns null when no write word is present, meaning the text is not a write command.
        if (!WRITE.containsMatchIn(t)) return null
        // The owner is skipped, and the first profile whose name prefix appears wins. For example,
        // "Мама" gives take(3) = "мам", which matches "мамин", while "Оля" is matched in full.
        val f = profiles(c).drop(1).firstOrNull {
            it.second.length >= 3 && t.contains(it.second.lowercase().take(maxOf(3, it.second.length - 1)))
        }
        if (f != null) {
            // The answer is prefixed with the profile name. A null result (nothing parsed) stays
            // null.
            val ans = withProfile(c, f.first) { voiceOne(c, t) }
            return ans?.let { f.second + ": " + it }
        }
        // Uses the owner explicitly, even if another profile is currently selected.
        return withProfile(c, "") { voiceOne(c, t) }
    }
    // регулярки для разбора замеров
    private val BP = Regex("давлени\\p{L}*\\D{0,12}(\\d{2,3})\\D{1,8}(\\d{2,3})(?:\\D{1,12}пульс\\D{0,6}(\\d{2,3}))?")
    /**
     * Accepts one or two digits with an optional single decimal, written with either a dot or a
     * comma.
     */
    private val SUGAR = Regex("сахар\\p{L}*\\D{0,10}(\\d{1,2}(?:[.,]\\d)?)")
    /**
     * The pattern only accepts values from 30 to 39.9, because the number must start with "3".
     */
    private val TEMP = Regex("температур\\p{L}*\\D{0,10}(3\\d(?:[.,]\\d)?)")
    // «вес» или «мой вес»
    private val WEIGHT = Regex("(?:мой )?вес\\D{0,10}(\\d{2,3}(?:[.,]\\d)?)")
    private fun voiceOne(c: Context, t: String): String? {
        // Kinds are tried in a fixed order: pressure, sugar, temperature, weight. The first
        // accepted kind is saved and returned. An out-of-range value falls through to the next
        // pattern.
        val bp = BP.find(t)
        if (bp != null) {
            // For "давление 135 на 85 с пульсом 70", the groups are 135, 85 and 70.
            val a = bp.groupValues[1].toDouble(); val b = bp.groupValues[2].toDouble()
            // When the pulse was not said, its group is empty, toIntOrNull gives null, and the
            // pulse is stored as 0.
            val p = bp.groupValues[3].toIntOrNull() ?: 0
            // Readings outside these ranges are not saved, and parsing continues with sugar.
            if (a in 60.0..260.0 && b in 30.0..160.0) {
                addMeas(c, "bp", a, b, p)
                // A temporary object built from the same values lets level() rate the reading
                // without reading the log back.
                val o = JSONObject().put("k", "bp").put("a", a).put("b", b)
                val extra = if (p > 0) ", пульс $p" else ""
                val warn = when (level(o)) {
                    2 -> " Это очень высокое или очень низкое давление. Если плохо — звоните 112 или срочно врачу."
                    1 -> " Давление выше нормы, покажите дневник врачу."
                    else -> ""
                }
                return "Записал давление ${fmt(a)} на ${fmt(b)}$extra.$warn"
            }
        }
        val s = SUGAR.find(t)
        if (s != null) {
            val v = s.groupValues[1].replace(',', '.').toDouble()
            // Sugar outside 1 to 35 is not saved, and parsing moves on to temperature.
            if (v in 1.0..35.0) {
                addMeas(c, "sugar", v)
                val o = JSONObject().put("k", "sugar").put("a", v)
                val warn = when (level(o)) {
                    2 -> " Это опасное значение. Если плохо — звоните 112."
                    1 -> " Сахар вне нормы, покажите дневник врачу."
                    else -> ""
                }
                return "Записал сахар ${fmt(v)}.$warn"
            }
        }
        val tm = TEMP.find(t)
        if (tm != null) {
            val v = tm.groupValues[1].replace(',', '.').toDouble()
            // Temperature is saved with no range check or warning beyond what the regex allows.
            addMeas(c, "temp", v)
            return "Записал температуру ${fmt(v)}."
        }
        val w = WEIGHT.find(t)
        if (w != null) {
            val v = w.groupValues[1].replace(',', '.').toDouble()
            // Weight is accepted only between 20 and 300 kg.
            if (v in 20.0..300.0) {
                addMeas(c, "weight", v)
                return "Записал вес ${fmt(v)} килограммов."
            }
        }
        // Null when nothing matched or no value passed its range check.
        return null
    }
}
