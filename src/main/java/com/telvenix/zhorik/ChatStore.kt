/*
 * Keeps the chat history in memory and mirrors it as a JSON array under the key "msgs" in the
 * private preferences file "chat". Until init has run, save finds no preferences and writes
 * nothing, so history changes are not persisted. Every history change and every microphone-state
 * change goes through fire: listeners get true after the message list changes and false after a
 * state field changes. Readers get copies taken under the list's lock.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Единое хранилище чата. История сохраняется в SharedPreferences и переживает
// перезапуск; очищается только через clear().
object ChatStore {
    data class Msg(val role: String, val text: String, val time: Long)

    private val msgs = mutableListOf<Msg>()
    private var prefs: SharedPreferences? = null
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<(Boolean) -> Unit>()

    // общее состояние микрофона
    var listening = false
        set(v) { field = v; fire(false) }
    var status = ""
        set(v) { field = v; fire(false) }
    var heard = ""
        set(v) { field = v; fire(false) }
    var diag = ""
        set(v) { field = v; fire(false) }

    fun init(c: Context) {
        // Repeat calls return here, so the stored history is loaded only once; if the stored JSON
        // is malformed, the messages read before the error are kept.
        if (prefs != null) return
        prefs = c.applicationContext.getSharedPreferences("chat", Context.MODE_PRIVATE)
        try {
            val a = JSONArray(prefs!!.getString("msgs", "[]"))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                msgs += Msg(o.optString("r"), o.optString("t"), o.optLong("at"))
            }
        } catch (_: Exception) {}
    }

    fun all(): List<Msg> = synchronized(msgs) { msgs.toList() }

    fun add(role: String, text: String) {
        synchronized(msgs) {
            msgs += Msg(role, text, System.currentTimeMillis())
            // разумный потолок, чтобы prefs не пух бесконечно
            while (msgs.size > 300) msgs.removeAt(0)
            save()
        }
        fire(true)
    }

    // ключ «новая тема»: весь текст целиком должен быть командой начать заново
    fun isNewTopic(text: String): Boolean = NEW_TOPIC.matches(text.trim())
    /**
     * The match must cover the whole trimmed text, in any letter case: "Ну новая тема, про погоду"
     * matches, "новая темаx" does not.
     */
    private val NEW_TOPIC = Regex(
        "^(давай |слушай |так |ну )?(новая тема|новый разговор|начн[её]м (заново|сначала|с чистого листа)|забудь (всё|все|старое|прошлое|предыдущее))([\\s,.!?—-].*)?",
        RegexOption.IGNORE_CASE)

    // контекст для модели: только после последней разделительной линии
    fun context(): List<Msg> = synchronized(msgs) {
        // "sep" messages mark topic boundaries: for [a, sep, b, c] the context is [b, c]; with no
        // "sep", it is the whole history.
        val i = msgs.indexOfLast { it.role == "sep" }
        if (i < 0) msgs.toList() else msgs.subList(i + 1, msgs.size).toList()
    }

    fun clear() {
        synchronized(msgs) {
            msgs.clear()
            save()
        }
        fire(true)
    }

    // выгрузка текстом
    fun transcript(name: String): String = synchronized(msgs) {
        msgs.joinToString("\n\n") {
            val who = when (it.role) { "me" -> "Я"; "bot" -> name; "sep" -> "———"; else -> "Служебное" }
            "$who: ${it.text}"
        }
    }

    fun addListener(l: (Boolean) -> Unit) { listeners += l }
    fun removeListener(l: (Boolean) -> Unit) { listeners -= l }

    private fun save() {
        val a = JSONArray()
        synchronized(msgs) {
            msgs.forEach { a.put(JSONObject().put("r", it.role).put("t", it.text).put("at", it.time)) }
        }
        prefs?.edit()?.putString("msgs", a.toString())?.apply()
    }

    private fun fire(full: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper())
            // Listeners are copied first, so a listener can remove itself during dispatch; calls
            // from other threads are posted to the main thread.
            listeners.toList().forEach { it(full) }
        else main.post { listeners.toList().forEach { it(full) } }
    }
}
