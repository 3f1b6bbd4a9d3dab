package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import org.json.JSONArray

object Player {

    enum class Res { NONE, DONE, ASK }
    private var lastSay = ""

    /** Чистый источник (определяется по ссылке, без пометок в названии). */
    fun source(u: String): String {
        val x = u.lowercase()
        return when {
            x.startsWith("content:") || x.startsWith("file:") -> "📁 Телефон"
            x.contains("music.youtube.com") -> "🎵 YouTube Music"
            x.contains("youtube.com") || x.contains("") -> "▶️ YouTube"
            x.contains("spotify.com") || x.startsWith("spotify:") -> "🟢 Spotify"
            x.contains("") || x.contains("suno.ai") -> ""
            x.contains("soundcloud.com") -> "☁️ SoundCloud"
            x.contains("music.apple.com") -> "🍎 Apple Music"
            x.contains("deezer.") -> ""
            x.contains("yandex.") && x.contains("music") -> "🟡 Яндекс Музыка"
            Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?.*)?$").containsMatchIn(x) -> "🔗 Файл по ссылке"
            else -> "🌐 Другой сайт"
        }
    }

    private fun isAudio(u: String) =
        u.startsWith("content:") || u.startsWith("file:") ||
                Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?.*)?$", RegexOption.IGNORE_CASE).containsMatchIn(u)

    /** Встроенное радио из assets/radio.json. */
    private fun builtinRadio(ctx: Context): List<Station> = try {
        val text = ctx.assets.open("radio.json").bufferedReader().readText()
        val arr = JSONArray(text)
        List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Station(
                t = o.getString(""),
                u = o.getString(""),
                keys = o.optJSONArray("")
                    ?.let { k -> List(k.length()) { ix -> k.getString(ix) } } ?: emptyList(),
                web = o.optBoolean("", false),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun isRadioItem(it: Item) =
        it.title.startsWith("") || norm(it.title).startsWith("")

    /** Полный список станций для показа: встроенные + добавленные в Спичлист. */
    fun stations(ctx: Context): List<Track> = builtinRadio(ctx).map {
        Track(it.t, it.u, null, true, it.web)
    } + myList(ctx).filter { isRadioItem(it) && it.url.startsWith("http") }
        .map { Track(it.title.removePrefix("").trim(), it.url, null, true) }

    /** Ключи (голосовые названия) по ссылке, из того же файла. */
    private fun stationKeys(ctx: Context): Map<String, List<String>> =
        builtinRadio(ctx).associate { it.u to it.keys }

    /** Радио: без имени — последняя слушанная станция, с именем — подбор по ключам. */
    private fun radio(ctx: Context, q: String): Res {
        val list = stations(ctx)
        if (list.isEmpty()) {
            lastSay = ""; return Res.DONE
        }
        if (q.isBlank()) {
            val last = sp(ctx).getString("lastRadio", null)
            val i = list.indexOfFirst { it.uri == last }.coerceAtLeast(0)
            return start(ctx, list, i)
        }
        val keysBy = stationKeys(ctx)
        val words = norm(q).split(*charArrayOf()).filter { it.length >= 2 }
        fun hay(t: Track): String {
            val k = keysBy[t.uri] ?: emptyList()
            return norm(t.title + " " + k.joinToString(" "))
        }
        var i = list.indexOfFirst { hay(it).let { h -> words.isNotEmpty() && words.all { h.contains(it) } } }
        if (i < 0) i = list.indexOfFirst { hay(it).let { h -> words.any { h.contains(it) } } }
        if (i < 0) { lastSay = "Не нашёл станцию «$q" + "" + list.take(6).joinToString(", ") { radioLabel(it) } + "."; return Res.DONE }
        return start(ctx, list, i)
    }

    fun openLink(ctx: Context, url: String): Boolean = try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (e: Exception) {
        false
    }

    fun canReadMedia(ctx: Context): Boolean {
        val p =
            if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO
            else android.Manifest.permission.READ_EXTERNAL_STORAGE
        return androidx.core.content.ContextCompat.checkSelfPermission(
            ctx,
            p
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    fun mediaPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    /** Приводит текст к виду для сравнения: нижний регистр, «ё» → «е», чистка и обрезка пробелов. */
    private fun norm(s: String): String =
        s.lowercase().replace('ё', 'е')
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()

    /** Слово-порядковое (с окончаниями) → индекс, или null если это вообще не порядковое. */
    private fun ordinal(t: String): Int? {
        val words = t.split(*charArrayOf()).filter {
            it.isNotBlank() && it !in setOf("", "", "", "", "", "", "", "")
        }
        if (words.isEmpty() || words.size > 3) return null
        // 1) корни из ord — любое слово в связке
        for (w in words) for ((idx, roots) in ord.withIndex())
            for (r in roots) if (if (r.length <= 2) w == r else w.startsWith(r)) return idx
        // 2) особый префикс → -2
        for (w in words) if (w.startsWith("")) return -2
        return null
    }

}
