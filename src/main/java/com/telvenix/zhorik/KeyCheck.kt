package com.telvenix.zhorik

import org.json.JSONArray
import org.json.JSONObject

/** Ключ Claude API (Anthropic): чистка вставленного текста, проверка вида и проверка одним запросом. */
object KeyCheck {

    /** Без пробелов, переносов, невидимых символов и кавычек, которые прилипают при копировании. */
    fun clean(s: String): String = s.replace(Regex("[\\s\\u200B-\\u200D\\u2060\\uFEFF\"'«»<>]"), "")

    /** null — ключ похож на ключ Claude (или пуст); иначе — что с ним не так. */
    fun formatProblem(key: String): String? = when {
        key.isEmpty() -> null
        !key.startsWith("sk-ant-") ->
            "Ключ Claude начинается с «sk-ant-». Скопируйте его целиком на console.anthropic.com (Settings → API Keys)."
        !Regex("[A-Za-z0-9_-]+").matches(key) ->
            "В ключе есть лишние знаки: в нём бывают только латинские буквы, цифры, «-» и «_»."
        key.length < 40 -> "Ключ слишком короткий — похоже, он скопирован не целиком."
        else -> null
    }

    /** Один короткий запрос к Claude (блокирует). null — ключ работает; иначе — причина. */
    fun verify(key: String): String? {
        if (key.isEmpty()) return "Вставьте ключ Claude — он начинается с «sk-ant-»."
        formatProblem(key)?.let { return it }
        val prefs = Prefs(ZhorikApp.ctx!!)
        val body = JSONObject().put("model", prefs.model).put("max_tokens", 1)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Привет")))
        return try {
            val (code, text) = Brain.post(prefs.aiBase, key, "", body)
            if (code == 200) null else Brain.problem(code, text, prefs.model)
        } catch (e: Exception) { e.message }
    }
}
