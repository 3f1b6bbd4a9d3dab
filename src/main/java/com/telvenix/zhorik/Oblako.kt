package com.telvenix.zhorik

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// ── ОБЛАКО ПЕСЕН ─────────────────────────────────────────────────
// Песни с сайта скачиваются в папку приложения «oblako».
// Доступ ключом x-sf-cloud, при заданном имени семьи добавляется x-sf-family.
object Oblako {

    private const val API = "https://cloud-songs.example/api/pesni-oblako"
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("oblako", 0)
    // Адрес сайта облака — настройка api, по умолчанию API.
    private fun api(c: Context) = prefs(c).getString("api", null) ?: API
    @Volatile
    private var busy = false

    fun dir(c: Context) = File(c.filesDir, "oblako").apply { mkdirs() }
    fun files(c: Context): List<File> =
        dir(c).listFiles { f -> f.isFile && !f.name.endsWith(".part") }?.toList().orEmpty()

    fun info(c: Context): String = prefs(c).getString("info", "") ?: ""

    // Код этого телефона: 12 случайных символов, создаётся один раз и хранится.
    fun myCode(c: Context): String {
        prefs(c).getString("code", null)?.let { return it }
        val al = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"  // без 0/O, 1/I
        val r = java.security.SecureRandom()
        val code = (1..12).map { al[r.nextInt(al.length)] }.joinToString("")
        prefs(c).edit().putString("code", code).apply()
        return code
    }

    // Код группами по 4 через дефис.
    fun pretty(code: String): String = code.chunked(4).joinToString("-")

    // Задано ли имя семьи.
    fun family(c: Context): Boolean = Prefs(c).familyCode.isNotBlank()

    // Ссылка на страницу облака; ключ — имя семьи или свой код, во фрагменте.
    fun link(c: Context): String {
        val k = if (family(c)) Prefs(c).familyCode.trim() else myCode(c)
        // The key is in the fragment, which browsers do not send to the server.
        return "https://cloud-songs.example/zhorik/oblako/#k=$k"
    }

    // Файл лежит внутри папки base (с учётом «..» и ссылок).
    private fun inside(base: File, f: File): Boolean {
        // The trailing separator keeps a sibling such as "oblako2" from passing as inside
        // "oblako". The base folder itself never counts as inside.
        val b = base.canonicalPath + File.separator
        return f.canonicalPath.startsWith(b)
    }

    private fun auth(conn: HttpURLConnection, c: Context) {
        val fam = Prefs(c).familyCode.trim()
        // Пробелы в имени семьи передаются как %20, а не «+».
        if (fam.isNotBlank())
            conn.setRequestProperty("x-sf-family",
                java.net.URLEncoder.encode(fam, "UTF-8").replace("+", "%20"))
        conn.setRequestProperty("x-sf-cloud", myCode(c))
    }

    // Облачные песни для списка, по имени. При имени семьи — только те,
    // что отбирает Player.notInSuno.
    fun asPhoneSongs(c: Context): List<Player.PhoneSong> {
        val raw = files(c)
        val kept = if (family(c)) Player.notInSuno(c, raw) else raw
        return kept.sortedBy { it.name.lowercase() }.map { f ->
            Player.PhoneSong(
                id = "m:" + Uri.fromFile(f),
                title = "☁ " + f.name.substringBeforeLast('.'),
                sec = seconds(c, f))
        }
    }

    // Длительность в секундах. Вычитывается однажды и кэшируется
    // в SharedPreferences по имени+размеру файла.
    fun seconds(c: Context, f: File): Int {
        // The size is part of the key, so a replaced file under the same name gets a new duration.
        // A failed read caches 0 and is not retried for that name and size.
        val key = "d:" + f.name + ":" + f.length()
        prefs(c).getInt(key, -1).let { if (it >= 0) return it }
        val s = runCatching {
            android.media.MediaMetadataRetriever().let { r ->
                try {
                r.setDataSource(f.absolutePath)
                val ms = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0
                // Whole seconds are truncated, e.g. 125 900 ms gives 125.
                (ms / 1000).toInt()
                } finally { r.release() }
            }
        }.getOrDefault(0)
        prefs(c).edit().putInt(key, s).apply()
        return s
    }

    // Фоновый забор новых песен. Без force — не чаще раза в 10 минут.
    fun sync(c: Context, force: Boolean = false, done: ((String) -> Unit)? = null) {
        val app = c.applicationContext
        if (!force && System.currentTimeMillis() - prefs(app).getLong("last", 0) < 10 * 60_000) return
        if (busy) { done?.invoke("Уже забираю песни…"); return }
        busy = true
        Thread {
            val info = syncWork(app, force)
            prefs(app).edit().putString("info", info).apply()
            busy = false
            // done always runs on the main thread, after busy is cleared.
            Handler(Looper.getMainLooper()).post { done?.invoke(info) }
        }.start()
    }

    private fun syncWork(ctx: Context, force: Boolean): String {
        try {
            val conn = URL(api(ctx)).openConnection() as HttpURLConnection
            val code: Int
            val text = try {
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                auth(conn, ctx)
                code = conn.responseCode
                (if (code == 200) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
            } finally { conn.disconnect() }
            // При ошибке сайт присылает {text:…} — показываем его как есть.
            if (code != 200) throw Exception(runCatching { org.json.JSONObject(text).optString("text") }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "сайт ответил $code")
            val songs = org.json.JSONObject(text).getJSONArray("songs")
            // The time is stored only after the song list parses. Network or server errors leave
            // it as is, so the next sync is not throttled.
            prefs(ctx).edit().putLong("last", System.currentTimeMillis()).apply()

            val have = files(ctx).associateBy { it.name }
            val fresh = (0 until songs.length()).map { songs.getJSONObject(it) }
                .filter { o -> have[o.getString("name")]?.length() != o.getLong("size") }
            if (songs.length() == 0)
                return "Облако пока пустое. Загрузите песни с компьютера: Настройки → «☁ Моё облако песен»."
            if (fresh.isEmpty())
                return "В облаке ${songs.length()} песен — все уже в телефоне ✓"
            if (!force && !Updater.canDownload(ctx))
                return "В облаке новых песен: ${fresh.size} — заберу по Wi‑Fi."

            var got = 0
            for (o in fresh) {
                val name = o.getString("name")
                val target = File(dir(ctx), name)
                val tmp = File(dir(ctx), name + ".part")
                // Names come from the server. A name that resolves outside the folder (through
                // ".." or a separator) is skipped, with no request made.
                if (!inside(dir(ctx), target) || !inside(dir(ctx), tmp)) continue
                val c2 = URL(api(ctx) + "?f=" +
                    java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
                    .openConnection() as HttpURLConnection
                try {
                    c2.connectTimeout = 15000; c2.readTimeout = 60000
                    auth(c2, ctx)
                    // continue inside try still runs finally, so the connection is closed and the
                    // partial file removed.
                    if (c2.responseCode != 200 && c2.responseCode != 206) continue
                    c2.inputStream.use { i -> tmp.outputStream().use { o2 -> i.copyTo(o2) } }
                    // Файл не длиннее 10 000 байт считается сбоем и не сохраняется.
                    if (tmp.length() > 10_000 && tmp.renameTo(target)) got++
                } catch (_: Exception) { /* один файл не судьба всей пачке */ }
                finally { c2.disconnect(); tmp.delete() }
            }
            return "Забрал из облака песен: $got из ${fresh.size} ✓"
        } catch (e: Exception) {
            return "Облако песен: ${e.message}"
        }
    }
}
