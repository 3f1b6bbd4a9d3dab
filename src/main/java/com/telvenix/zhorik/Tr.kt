package com.telvenix.zhorik

import org.json.JSONObject

/**
 * Перевод строк: код остаётся на русском, перевод — отдельный слой поверх.
 *
 * Источник перевода — `assets/tr/<lang>.json` (ключ = русская
 * строка, значение = перевод). Загружается один раз на язык и кэшируется.
 */
object Tr {
    // Кэш на последнем языке; перезагружается, когда язык меняется.
    @Volatile private var code: String = ""
    @Volatile private var map: Map<String, String> = emptyMap()

    // Потокобезопасное получение и перезагрузка таблицы.
    private fun table(): Map<String, String> {
        // Without an app context nothing is translated or cached.
        val ctx = ZhorikApp.ctx ?: return emptyMap()
        // If the language cannot be read, the Russian source is used.
        val lc = try { Lang.current(ctx).code } catch (_: Throwable) { "ru" }
        if (lc == code) return map
        synchronized(this) {
            // повторная проверка под блокировкой
            if (lc == code) return map
            val loaded = if (lc == "ru") emptyMap() else {
                try {
                    ctx.assets.open("tr/$lc.json").bufferedReader().use { it.readText() }
                        .let { JSONObject(it).let { o ->
                            val m = HashMap<String, String>()
                            for (k in o.keys()) {
                                val v = o.optString(k)
                                // Blank values are dropped, so s() falls back to the Russian
                                // string.
                                if (v.isNotBlank()) m[k] = v
                            }
                            m
                        } }
                } catch (e: Throwable) {
                    // A missing or malformed file is cached as empty and not retried until the
                    // language changes.
                    emptyMap<String, String>()   // строка остаётся русской
                }
            }
            // map is written before code, so a reader that sees the new code sees the new map.
            map = loaded; code = lc
            return map
        }
    }

    /** Перевод статичной строки. Не нашло — ровно исходная (русск.). */
    fun s(ru: String): String = table()[ru] ?: ru

    /** Шаблон вида `"Кто {0} из {1}"` — сначала перевод шаблона, потом подстановка аргументов. */
    fun f(ru: String, vararg a: Any?): String {
        var r = s(ru)
        // Example: f("Кто {0} из {1}", "A", 3) gives "Кто A из 3" untranslated; null becomes
        // empty.
        a.forEachIndexed { i, arg -> r = r.replace("{$i}", arg?.toString().orEmpty()) }
        return r
    }
}
