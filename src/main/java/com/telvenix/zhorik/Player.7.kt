package com.telvenix.zhorik

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Плеер песен: Suno-треки с кэшем на телефоне, состояние для overlay-bubble.
 */
object Player {

    internal var mediaPlayer: MediaPlayer? = null
    internal var current: Track? = null
    var onChange: (() -> Unit)? = null
    private var appCtx: Context? = null

    // Ошибка последней неудачной попытки — попадает в лог и в тосты.
    @Volatile internal var lastErr: String = ""

    // Очередь для «предыдущий / следующий». autoNext — играть ли
    // следующий трек по окончании. ducked — музыка приглушена.
    internal var queue: List<Track> = emptyList()
    internal var queueIndex: Int = -1
    internal var autoNext = false
    internal var ducked = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val unduckLater = Runnable { unduck() }

    private var pausedByFocus = false

    // Неудачные попытки включить песню подряд.
    private var failsInRow = 0

    // id трека, который fetch только что признал удалённым на Suno.
    @Volatile private var deadNow: String? = null

    internal fun fetch(c: Context, id: String): File? {
        val dir = File(c.cacheDir, "songs").apply { mkdirs() }
        val f = File(dir, "$id.mp3")
        // A cached file of 50 000 bytes or less is treated as an incomplete download and fetched
        // again.
        if (f.length() > 50_000L) return f  // уже скачана, не дёргаем сеть
        // 401/403/404/410 — это не обрыв сети, а «файла на сервере нет».
        val catalogBlocked = setOf(401, 403, 404, 410)
        // Counts mirrors that answered with a code from catalogBlocked. The track is marked dead
        // only when both mirrors did; a timeout or a 5xx on either one leaves it alive.
        var blocked = 0
        for (host in listOf("cdn1", "cdn2")) {
            val conn = URL("https://$host.suno.ai/$id.mp3").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36")
                    setRequestProperty("Referer", "https://suno.com/")
                }
                val code = conn.responseCode
                if (code != 200) {
                    lastErr = "сервер Suno ответил $code"
                    if (code in catalogBlocked) blocked++
                    continue
                }
                // The download goes to a .part file and is renamed only after the copy finishes,
                // so a cut-off transfer never shows up as a cached .mp3.
                val tmp = File(dir, "$id.part")
                conn.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
                if (tmp.length() > 50_000L && tmp.renameTo(f)) {
                    // после записи — чистка кэша, чтобы не переполнять телефон
                    trimCache(dir)
                    return f
                }
                tmp.delete()
                lastErr = "файл песни пустой"
            } catch (e: Exception) {
                lastErr = "нет связи с Suno: ${e.javaClass.simpleName}"
            } finally {
                conn.disconnect()
            }
        }
        // Оба зеркала ответили «файла нет» — трек удалён или закрыт на Suno.
        if (blocked == 2) {
            markDead(c, id, true)
            deadNow = id
        }
        return null
    }

    // Кэш песен не больше 300 МБ: новые файлы остаются, старые удаляются.
    private fun trimCache(dir: File) {
        val budget = 300_000_000L
        val files = dir.listFiles { f -> f.name.endsWith(".mp3") } ?: return
        var total = 0L
        // Files are walked newest first with a running total. Once the total passes the budget,
        // every older file is deleted. With 200, 150 and 50 MB files, the 200 MB one stays and the
        // 150 and 50 MB ones go.
        for (f in files.sortedByDescending { it.lastModified() }) {
            total += f.length()
            if (total > budget) f.delete()
        }
    }

    internal fun giveUp(app: Context, tr: Track, auto: Boolean) {
        // A track that fetch just found gone on Suno does not count toward failsInRow, because it
        // is not a network failure.
        if (tr.suno != null && deadNow == tr.suno) {
            deadNow = null
            failsInRow = 0
            Toast.makeText(app,
                "«${tr.title}» удалена или закрыта на Suno — ссылка битая. " +
                        "Убрал её из плейлиста. " +
                        "Если файл песни есть — загрузите в Облако песен, и она вернётся.",
                Toast.LENGTH_LONG).show()
            changed()
            if (auto) {
                var n = queue.size; val nxt = queueIndex + 1
                // autoNext is saved and put back around start so the current auto-play setting
                // survives the jump to the next track.
                if (nxt in 0 until n) { val saved = autoNext; start(app, queue, queueIndex + 1); autoNext = saved; ducked = false; changed() }
            }
            return
        }
        val why = lastErr.ifBlank { "неизвестная ошибка" }
        Log.w("Player", "give up ${tr.uri}: $why")
        // три неудачи подряд — остановка, чтобы не молотить без сети
        failsInRow++
        log("не включилась: $why")
        // After three failures in a row the player stops and the counter resets, so one bad
        // network spell does not skip through the whole queue.
        if (failsInRow >= 3) {
            failsInRow = 0
            stopPlayer()
            current = null
            autoNext = false
            changed()
            Toast.makeText(app,
                "Песни сейчас не включаются ($why). Остановил. " +
                    "Проверьте интернет. Чтобы песни играли и без интернета: " +
                    "Настройки → «☁ Облако песен: забрать новые песни сейчас».",
                Toast.LENGTH_LONG).show()
            return
        }
        // Следующий трек прокручиваем только при автоматическом запуске.
        if (auto) {
            val hasNext = queue.size.let { n -> queueIndex + 1 in 0 until n }
            if (hasNext) {
                Toast.makeText(app,
                    "«${tr.title}» ещё не в телефоне — играю следующую",
                    Toast.LENGTH_LONG).show()
                val saved = autoNext
                start(app, queue, queueIndex + 1)
                autoNext = saved
                ducked = false
                changed()
                return
            }
        }
        Toast.makeText(app,
            "«${tr.title}» ещё не в телефоне. Загрузите её на " +
                "songcloud.example/upload/ и нажмите в Настройках " +
                "«☁ Облако песен: забрать сейчас».",
            Toast.LENGTH_LONG).show()
    }

    internal fun stopPlayer() {
        mediaPlayer?.let { log("стоп") }
        // Each call is wrapped separately, so release still runs if stop throws in the player's
        // current state.
        mediaPlayer?.run { runCatching { stop() }; runCatching { release() } }
        mediaPlayer = null
    }

    val title: String get() = current?.title ?: ""
    val hasTrack: Boolean get() = mediaPlayer != null
    internal fun changed() {
        onChange?.invoke()
        appCtx?.let { runCatching { MusicBubble.sync(it) } }
    }

    fun playSuno(ctx: Context, title: String, id: String) {
        start(ctx, listOf(Track(title, "https://cdn1.suno.ai/$id.mp3", id)), 0)
        ducked = false
        changed()
    }

    fun toggle(ctx: Context? = null) {
        val p = mediaPlayer ?: return
        runCatching {
            if (p.isPlaying) {
                p.pause()
            } else {
                if (ctx != null) requestFocus(ctx)
                // Volume goes back to full in case duck left it at 0.15.
                p.setVolume(1f, 1f)
                p.start()
            }
        }
        ducked = false
        pausedByFocus = false
        changed()
    }

    fun stop() {
        stopPlayer()
        current = null
        autoNext = false
        changed()
    }

    /**
     * Stays null when the track is set but no player exists.
     */
    val playingId: String? get() = if (mediaPlayer != null) current?.suno else null

    // Нет предыдущего трека — перематываем текущий в начало.
    fun prev(ctx: Context) {
        // At the first track, or with an empty queue, this rewinds instead of switching.
        if (queueIndex - 1 !in 0 until queue.size) {
            runCatching { mediaPlayer?.seekTo(0) }
            return
        }
        val saved = autoNext
        start(ctx, queue, queueIndex - 1)
        autoNext = saved
        ducked = false
        runCatching { mediaPlayer?.setVolume(1f, 1f) }
        changed()
    }

    fun next(ctx: Context) {
        if (queueIndex + 1 in 0 until queue.size) {
            val saved = autoNext
            start(ctx, queue, queueIndex + 1)
            autoNext = saved
            ducked = false
            runCatching { mediaPlayer?.setVolume(1f, 1f) }
            changed()
        }
    }

    fun volume(ctx: Context, up: Boolean) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // при прибавке сначала снимаем беззвучный режим
        if (up && am.isStreamMute(AudioManager.STREAM_MUSIC)) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
        }
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
            if (up) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
            AudioManager.FLAG_SHOW_UI)
    }

    fun duck() {
        if (playing) {
            ducked = true
            mediaPlayer?.run { runCatching { setVolume(0.15f, 0.15f) } }
            // Removing the pending callback first means repeated ducks restart the 25 s timer
            // instead of stacking several unducks.
            mainHandler.removeCallbacks(unduckLater)
            mainHandler.postDelayed(unduckLater, 25_000)  // страховка: вернуть громкость через 25 с
        }
    }
}
