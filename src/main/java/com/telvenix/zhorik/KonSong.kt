package com.telvenix.zhorik

/**
 * Слова «Верного коня» для караоке, в приложении (assets/kon.lrc, строки «[мм:сс.сс]текст»):
 * times — начало строки в секундах, lines — сами строки, по порядку.
 */
object KonSong {
    private val rows: List<Pair<Double, String>> by lazy {
        val txt = runCatching { ZhorikApp.ctx!!.assets.open("kon.lrc").bufferedReader().use { it.readText() } }.getOrDefault("")
        txt.lines().mapNotNull { l ->
            Regex("""^\[(\d+):(\d+(?:\.\d+)?)](.*)$""").find(l.trim())?.destructured
                ?.let { (m, s, t) -> m.toInt() * 60 + s.toDouble() to t.trim() }
        }.sortedBy { it.first }
    }
    val times: List<Double> get() = rows.map { it.first }
    val lines: List<String> get() = rows.map { it.second }
}
