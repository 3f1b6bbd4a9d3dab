package com.telvenix.zhorik

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONArray

/**
 * Движок воспроизведения приложения: один [MediaPlayer] на музыку и
 * радио, очередь треков и её продолжение.
 */
object Player {
    var mp: MediaPlayer? = null
        internal set
    var current: Track? = null
        internal set
    var queue: List<Track> = emptyList()
        internal set
    var qi = -1
        internal set
    internal var autoNext = false
    internal var ducked = false
    @Volatile
    internal var lastErr: String = ""
    private var failsInRow = 0

    enum class Res { NONE, DONE, ASK }

    internal var lastSay: String = ""
        private set

    private var appCtx: Context? = null

    internal var onChange: (() -> Unit)? = null
        private set

    /**
     * Воспроизвести трек с позиции [i] в списке [list]. Ссылки, которые
     * не ведут на звук, открываются снаружи.
     */
    fun start(ctx: Context, list: List<Track>, i: Int): Res {
        appCtx = ctx.applicationContext
        // Новый список — автопереход выключен.
        if (list !== queue) autoNext = false
        queue = list
        qi = i
        val t = list[i]

        // Веб-радио открывается в своём официальном плеере.
        if (t.radio && t.web) {
            stopPlayer()
            current = t
            // Запомнить последнее радио.
            sp(ctx).edit().putString("lastRadio", t.uri).apply()
            lastSay = if (openLink(ctx, t.uri))
                "Открываю официальный плеер «${t.title}». Если не заиграет само — нажмите ▶."
                else "Не получилось открыть «${t.title}»."
            return Res.DONE
        }
        // Suno CDN links always go to the internal player, whatever their extension.
        if (!t.radio && !t.uri.startsWith("https://cdn1.suno.ai/")
                && !t.uri.startsWith("https://cdn2.suno.ai/")
                && !isAudio(t.uri)) {
            stopPlayer()
            lastSay = if (openLink(ctx, t.uri)) "Открываю «${t.title}»."
                else "Не получилось открыть «${t.title}». Откройте приложение Жорика и нажмите на песню."
            return Res.DONE
        }

        // Внутренний плеер ведёт только локальные звуковые файлы и готовую
        // ссылку на звук.
        ducked = true
        stopPlayer()
        requestFocus(ctx)
        val mp = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            Route.applyMusic(ctx, this)
        }
        return try {
            // Кэшированный файл песни Suno, если он не пустой.
            val file = t.suno?.let { id ->
                File(File(ctx.cacheDir, "songs"), "$id.mp3")
                    .takeIf { it.length() > 50_000 }
            }
            // Трек, уже скачанный в телефон, играет по своему файлу.
            val saved = if (t.suno != null && t.uri.startsWith("https://"))
                localFor(ctx, t.suno, t.title) else null
            when {
                // Сначала — уже лежащий в телефоне файл (офлайн).
                saved != null -> {
                    log("скачанная в телефоне: ${t.title.take(24)}")
                    mp.setDataSource(ctx.applicationContext, Uri.parse(saved))
                }
                // The cached file is used only for https links.
                file != null && t.uri.startsWith("https://") ->
                    mp.setDataSource(file.absolutePath)
                t.uri.startsWith("content:") ->
                    mp.setDataSource(ctx.applicationContext, Uri.parse(t.uri))
                t.uri.startsWith("file:") ->
                    mp.setDataSource(ctx.applicationContext, Uri.parse(t.uri))
                // Ссылка Suno — с браузерными заголовками.
                t.suno != null -> mp.setDataSource(
                    ctx.applicationContext, Uri.parse(t.uri),
                    mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 14) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 " +
                        "Mobile Safari/537.36",
                        "Referer" to "https://suno.com/"))
                else -> mp.setDataSource(t.uri)
            }
            val name = t.title.take(24)
            val host = if (file != null) "из телефона"
                else Uri.parse(t.uri).host ?: t.uri.take(20)
            log("старт: $name ← $host")
            mp.setOnPreparedListener { player ->
                log("готово, играю")
                failsInRow = 0
                // Приглушённо — на пятнадцати процентах громкости.
                player.setVolume(
                    if (ducked) 0.15f else 1.0f,
                    if (ducked) 0.15f else 1.0f)
                player.start()
            }
            val startTime = System.currentTimeMillis()
            // Сбой воспроизведения: считаем подряд и освобождаем плеер.
            val onFail: (Int, Int) -> Unit = { what, extra ->
                failsInRow++
                log("ошибка плеера: $what/$extra")
                runCatching { mp.release() }
                if (this.mp === mp) this.mp = null
            }
            mp.setOnErrorListener { _, what, extra ->
                onFail(what, extra)
                true
            }
            mp.setOnCompletionListener {
                // Elapsed seconds since start() was called, preparation included, rounded down.
                // For example, 7,900 ms gives 7, which is below 8 and counts as a failed Suno
                // track.
                val hits = (System.currentTimeMillis() - startTime) / 1000
                log("песня закончилась через ${hits} с")
                // Слишком короткое воспроизведение значит, что сервер
                // отдал не песню.
                if (!t.radio && t.suno != null && hits < 8
                    && !t.uri.startsWith("file:")) {
                    log("слишком быстро — сервер отдал не песню")
                    lastErr = "сервер отдал пустой файл"
                    onFail(MediaPlayer.MEDIA_ERROR_IO, 0)
                    return@setOnCompletionListener
                }
                // Список продолжаем сами, только если он всё тот же;
                // треки Suno — лишь при включённом автопереходе.
                if (!t.radio && queue.size > 1
                    && (t.suno == null || autoNext)
                    && qi + 1 in 0 until queue.size
                    && queue === list) {
                    // The next player's prepared listener reads ducked only when preparation
                    // finishes. Clearing it right after start() therefore still lets an
                    // auto-advanced track play at full volume, while start() itself always sets
                    // ducked to true.
                    val was = autoNext
                    start(ctx, queue, qi + 1)
                    autoNext = was
                    if (was) ducked = false
                    changed()
                }
            }
            mp.prepareAsync()
            // The player is stored only after prepareAsync() is accepted. If any earlier step
            // throws, the catch releases it and the field stays unchanged.
            this.mp = mp
            current = t
            // Posted to the main looper, so the callback runs after start() returns, on the main
            // thread.
            onChange?.let { cb -> Handler(Looper.getMainLooper()).post { cb() } }
            lastSay = if (t.radio) "Включаю радио «${t.title}»."
                else "Включаю «${t.title}»."
            if (t.radio) sp(ctx).edit().putString("lastRadio", t.uri).apply()
            Res.DONE
        } catch (e: Exception) {
            runCatching { mp.release() }
            lastSay = "Не получилось включить «${t.title}»: ${e.message}"
            Res.DONE
        }
    }

    /**
     * Файлы из [fs], которых нет среди песен Suno (сверка по
     * нормализованным названиям).
     */
    fun notInSuno(ctx: Context, fs: List<File>): List<File> {
        val titles = runCatching {
            suno(ctx).flatMap { it.second }
                .map {
                    // Drops the variant suffix so every variant matches the same base title.
                    normalize(it.title.substringBefore(", вариант"))
                }
                .filter { it.length >= 2 }
                .toSet()
        }.getOrDefault(emptySet())
        return fs.filter { f ->
            val n = normalize(f.name.substringBeforeLast('.')
                .replace(Regex("""\s*\(\d+\)$"""), ""))
            // A name that normalizes to empty is always kept. Titles shorter than 4 characters
            // match only exactly.
            n.isEmpty() || titles.none { t ->
                n == t || (t.length >= 4 && (n.startsWith(t) || n.contains(t)))
            }
        }
    }

    /**
     * Example: "Ёлка-2!" becomes "елка 2".
     */
    private fun normalize(s: String) = s.lowercase()
        .replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /** Длительности песен Suno по id из suno_songs.json; читаются один раз. */
    private var durMap: Map<String, Int>? = null
    /**
     * Computed once. A read or parse failure caches an empty map that is never retried. A missing
     * "d" gives 0, and for a duplicate id the later entry wins.
     */
    private fun durs(ctx: Context): Map<String, Int> = durMap ?: (runCatching {
        val arr = JSONArray(ctx.assets.open("suno_songs.json")
            .bufferedReader().readText())
        val m = HashMap<String, Int>()
        for (i in 0 until arr.length()) {
            val v = arr.getJSONObject(i).getJSONArray("v")
            for (j in 0 until v.length()) {
                val o = v.getJSONObject(j)
                m[o.getString("id")] = o.optInt("d", 0)
            }
        }
        m
    }.getOrDefault(emptyMap())).also { durMap = it }

}
