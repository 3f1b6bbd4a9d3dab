package com.telvenix.zhorik

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Искусственный Разум: Claude от Anthropic через Messages API (адрес — Prefs.aiBase,
 * ключ — Prefs.apiKey, модель — Prefs.model). Сеть — в фоновом потоке, ответ — в главном.
 */
object Brain {

    private const val VERSION = "2023-06-01"
    /** Сколько последних реплик чата уходит модели. */
    private const val HISTORY = 20
    private val main = Handler(Looper.getMainLooper())

    /** Ответ на чат: текст уже лежит в ChatStore (его кладёт вызывающий). */
    fun ask(c: Context, cb: (Result<String>) -> Unit) {
        val prefs = Prefs(c)
        val hist = ChatStore.context()
        // Кто говорит (голос семьи или чужой) — к подсказке этого ответа.
        val who = Voices.note(c)
        bg({ callSite(hist, who, prefs.familyCode, "", "") }, cb)
    }

    /** Фото (или страница документа) с вопросом; doktor — разбор для Доктора с медкартой. */
    fun askPhoto(c: Context, jpegB64: String, q: String, doktor: Boolean = false, cb: (Result<String>) -> Unit) {
        // Вопрос к фото заменяет последнюю реплику «me» (подпись к фото в чате).
        val hist = ChatStore.context().let { h -> if (h.lastOrNull()?.role == "me") h.dropLast(1) else h } +
            ChatStore.Msg("me", q, System.currentTimeMillis())
        bg(PhotoSiteCall(doktor, q, hist, Prefs(c), jpegB64), cb)
    }

    /** Переводчик питомцев: кадры видео и описание. */
    fun askPet(c: Context, frames: List<String>, args: String, cb: (Result<String>) -> Unit) {
        bg(PetSiteCall(this, args, Prefs(c), frames), cb)
    }

    private fun bg(work: () -> String, cb: (Result<String>) -> Unit) {
        Thread {
            val r = runCatching(work)
            main.post { cb(r) }
        }.start()
    }

    /**
     * Один запрос к Messages API; блокирует, звать не из главного потока.
     * note — добавка к подсказке, mode — "" (чат, фото), "doktor" или "pet".
     * Ошибка приходит исключением с текстом для пузыря.
     */
    fun callSite(hist: List<ChatStore.Msg>, note: String, familyCode: String, jpegB64: String,
                 mode: String, frames: List<String> = emptyList()): String {
        val prefs = Prefs(ZhorikApp.ctx!!)
        if (prefs.apiKey.isBlank() && familyCode.isBlank())
            throw Exception("Нет ключа Claude. Откройте ⚙ Настройки и вставьте ключ.")
        val images = frames + listOfNotNull(jpegB64.takeIf { it.isNotEmpty() })
        val body = JSONObject()
            .put("model", prefs.model)
            .put("max_tokens", 1024)
            .put("system", system(prefs, mode, note))
            .put("messages", messages(hist, images))
        val (code, text) = post(prefs.aiBase, prefs.apiKey, familyCode, body)
        if (code != 200) throw Exception(problem(code, text, prefs.model))
        val content = JSONObject(text).optJSONArray("content") ?: JSONArray()
        val answer = (0 until content.length()).map { content.getJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("") { it.optString("text") }.trim()
        if (answer.isEmpty()) throw Exception("Claude ничего не ответил. Спросите ещё раз.")
        return answer
    }

    /** POST {base}/v1/messages; (код, тело). Нет связи — исключение с понятным текстом. */
    internal fun post(base: String, key: String, familyCode: String, body: JSONObject): Pair<Int, String> = try {
        val conn = URL(base.trimEnd('/') + "/v1/messages").openConnection() as HttpURLConnection
        try {
        conn.requestMethod = "POST"; conn.connectTimeout = 15000; conn.readTimeout = 90000; conn.doOutput = true
        conn.setRequestProperty("content-type", "application/json")
        conn.setRequestProperty("anthropic-version", VERSION)
        if (key.isNotBlank()) conn.setRequestProperty("x-api-key", key)
        // Код семьи — как у Облака (x-sf-family), для сайта вместо своего ключа.
        if (familyCode.isNotBlank())
            conn.setRequestProperty("x-sf-family", URLEncoder.encode(familyCode, "UTF-8").replace("+", "%20"))
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = conn.responseCode
        val text = (if (code == 200) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        code to text
        } finally { conn.disconnect() }
    } catch (e: java.io.IOException) {
        throw Exception("Нет связи с Claude. Проверьте интернет и попробуйте ещё раз.")
    }

    /** Текст ошибки API для человека. */
    internal fun problem(code: Int, text: String, model: String): String {
        val msg = runCatching { JSONObject(text).getJSONObject("error").optString("message") }.getOrDefault("")
        return when (code) {
            401 -> "Claude не принял ключ: он неверный или отозван. Проверьте его в ⚙ Настройках."
            403 -> "У этого ключа нет доступа к Claude. Проверьте ключ на console.anthropic.com."
            404 -> "Модель «$model» не найдена. Проверьте название модели в ⚙ Настройках."
            429 -> "Слишком много вопросов подряд. Подождите минуту и спросите ещё раз."
            400 -> "Claude не понял запрос: ${msg.ifBlank { "ошибка 400" }}"
            else -> if (code >= 500) "Claude сейчас перегружен. Попробуйте чуть позже."
                    else "Claude ответил ошибкой $code${if (msg.isNotBlank()) ": $msg" else ""}"
        }
    }

    /**
     * Реплики «me»/«bot» → user/assistant, последние HISTORY; служебные (sep, err) не идут.
     * Подряд идущие реплики одной стороны склеиваются, первой всегда идёт user.
     * Картинки — к последней реплике user.
     */
    internal fun messages(hist: List<ChatStore.Msg>, images: List<String>): JSONArray {
        val turns = ArrayList<Pair<String, String>>()
        hist.filter { it.role == "me" || it.role == "bot" }.takeLast(HISTORY)
            .dropWhile { it.role != "me" }
            .forEach { m ->
                val role = if (m.role == "me") "user" else "assistant"
                if (turns.lastOrNull()?.first == role) turns[turns.size - 1] = role to turns.last().second + "\n\n" + m.text
                else turns += role to m.text
            }
        if (turns.lastOrNull()?.first != "user") turns += "user" to "Продолжай."
        val out = JSONArray()
        turns.forEachIndexed { i, (role, text) ->
            if (i == turns.size - 1 && images.isNotEmpty()) {
                val parts = JSONArray()
                images.forEach {
                    parts.put(JSONObject().put("type", "image").put("source", JSONObject()
                        .put("type", "base64").put("media_type", "image/jpeg").put("data", it)))
                }
                parts.put(JSONObject().put("type", "text").put("text", text))
                out.put(JSONObject().put("role", role).put("content", parts))
            } else out.put(JSONObject().put("role", role).put("content", text))
        }
        return out
    }

    /** Подсказка: персона сборки, детский день/ночь (Night), режим и добавка note. */
    private fun system(prefs: Prefs, mode: String, note: String): String = buildString {
        append("Тебя зовут ${prefs.name}, ты ${BuildConfig.ROLE} — голосовой помощник на телефоне. ")
        append(BuildConfig.GENDER_NOTE).append("\n")
        if (prefs.lang != "auto")
            append("Отвечай на языке: ${Locale(prefs.lang).getDisplayLanguage(Locale("ru"))}.\n")
        when (mode) {
            "doktor" -> append(
                "Сейчас ты — помощник «Amice Care Medicus». На фото рана, покраснение, укус, лекарство " +
                "или анализы. Скажи простыми словами, что видно и что делать сейчас; для лекарства — " +
                "для чего оно и подходит ли по медкарте (аллергии, болезни, другие лекарства). " +
                "Ты не ставишь диагноз и не заменяешь врача: при опасных признаках скажи сразу звонить 112 " +
                "или идти к врачу.\n")
            "pet" -> append(
                "Сейчас ты — переводчик с языка питомцев. По кадрам видео (по времени слева направо) " +
                "и описанию звука угадай, что хочет питомец, и подскажи хозяину, как проверить догадку " +
                "на его языке (тон, слово, предмет, жест). Ответ короткий. Обязательно добавь метку " +
                "⟦ВЕРОЯТНО: что он хочет, 2–5 слов⟧. Если нужна срочная помощь ветеринара — " +
                "⟦СРОЧНО: почему⟧. Если в запросе есть «Проверка догадки» — ⟦ПОДТВЕРЖДЕНО: да⟧, " +
                "⟦ПОДТВЕРЖДЕНО: нет⟧ или ⟦ПОДТВЕРЖДЕНО: непонятно⟧.\n")
            else -> {
                append("Отвечай коротко и понятно: ответ читается вслух. ")
                append("Если просят найти место рядом или поехать куда-то — добавь в конце ⟦МЕСТО: что искать⟧, " +
                    "если просят позвонить в такое место — ⟦ЗВОНОК: что искать⟧. " +
                    "Если просят промт для картинки, песни или видео — дай его в блоке ⟦PROMPT: …⟧.\n")
                append(Night.GOODNIGHT).append("\n")
                append(if (Night.active(prefs)) Night.note(prefs) else Night.dayNote(prefs))
                if (prefs.project.isNotBlank()) append("\nПроект хозяина телефона:\n").append(prefs.project)
            }
        }
        if (note.isNotBlank()) append("\n").append(note)
    }
}
