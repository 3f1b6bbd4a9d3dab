package com.telvenix.zhorik

import org.json.JSONObject

/**
 * Фразы из ph.json: для каждого ключа собираются нормализованные фразы из всех разделов файла.
 * При ошибке чтения остаётся то, что успели собрать.
 */
object Ph {
    @Volatile private var all: Map<String, List<String>>? = null

    private fun load(): Map<String, List<String>> {
        all?.let { return it }
        // Without a context nothing is cached, so a later call retries the load.
        val ctx = ZhorikApp.ctx ?: return emptyMap()
        val m = HashMap<String, MutableList<String>>()
        try {
            val txt = ctx.assets.open("ph.json").bufferedReader().use { it.readText() }
            val root = JSONObject(txt)
            for (k in root.keys()) {
                val ent = root.optJSONObject(k) ?: continue
                for (cat in ent.keys()) {
                    val arr = ent.optJSONArray(cat) ?: continue
                    // Lists are keyed by the inner section name, not the top-level key, so one
                    // section name merges across all top-level entries.
                    val list = m.getOrPut(cat) { ArrayList() }
                    for (i in 0 until arr.length()) {
                        val ph = Sos.norm(arr.optString(i)).joinToString(" ")
                        // Duplicates are checked after normalization.
                        if (ph.isNotBlank() && ph !in list) list.add(ph)
                    }
                }
            }
        } catch (_: Throwable) {}
        // A partial or empty result is cached too, so the file is read at most once.
        all = m
        return m
    }

    /** Фразы для ключа key; пустой список, если таких нет. */
    fun x(key: String): List<String> {
        return load()[key].orEmpty()
    }
}
