package com.telvenix.zhorik

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import kotlin.collections.ArrayDeque

object Player {
    internal var mediaPlayer: MediaPlayer? = null
    internal var current: Track? = null
    internal var queue: List<Track> = emptyList()
    internal var queueIndex = -1

    internal var autoNext = false
    private var choices: List<Track> = emptyList()

    private var appCtx: Context? = null
    @Volatile private var deadNow: String? = null
    internal var ducked = false
    private var durMap: Map<String, Int>? = null
    private var failsInRow = 0
    private var focusReq: AudioFocusRequest? = null
    private var pausedByFocus = false
    private var phoneCache: Pair<Long, List<PhoneSong>>? = null
    @Volatile internal var lastErr: String = ""

    /**
     * isPlaying can throw in some player states; that is treated as not playing.
     */
    val playing: Boolean get() = try { mediaPlayer?.isPlaying == true } catch (e: Throwable) { false }
    val waitingChoice: Boolean get() = choices.isNotEmpty()

    // последнее сказанное
    var lastSay: String = ""
        private set

    // ===== СКРЫТЫЕ песни =====
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)
    fun hidden(ctx: Context): Set<String> = prefs(ctx).getStringSet("hiddenSongs", emptySet()) ?: emptySet()
    // === БИТЫЕ ссылки (на Suno 401/403/404/410 + нет локального файла)
    fun dead(ctx: Context): Set<String> = prefs(ctx).getStringSet("deadSongs", emptySet()) ?: emptySet()

    // поставить или снять dead-флаг; сохраняем, только если набор изменился
    private fun markDead(ctx: Context, id: String, isDead: Boolean) {
        val s = dead(ctx).toMutableSet()
        // add and remove return whether the set changed, so an unchanged set is not written.
        val changed = if (isDead) s.add(id) else s.remove(id)
        if (changed) prefs(ctx).edit().putStringSet("deadSongs", s).apply()
    }

    // GET первых байт с Range; два зеркала CDN по очереди, 200/206 = живая, стоп.
    // Возвращает код последнего ответа или -1, если ни одно зеркало не ответило
    private fun probe(id: String): Int {
        var code = -1
        for (cdn in listOf("cdn1", "cdn2")) {
            val c = URL("https://$cdn.suno.ai/$id.mp3").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 8000; c.readTimeout = 8000; c.requestMethod = "GET"
                c.instanceFollowRedirects = true
                c.setRequestProperty("User-Agent", UA)
                c.setRequestProperty("Referer", "https://suno.com/")
                c.setRequestProperty("Range", "bytes=0-1023")
                code = c.responseCode
                // A 206 partial reply is reported as 200, so callers only need to test 200 for a
                // live link.
                if (code == 200 || code == 206) return 200
            } catch (e: Exception) { /* не достучались до этого CDN — к следующему */ }
            finally { c.disconnect() }
        }
        // If the first mirror answered and the second threw, its code is kept; -1 only when
        // neither mirror answered.
        return code
    }

    // фоновый чек битых ссылок: каждую ссылку не чаще раза в 3 дня.
    // done — ТОЛЬКО когда что-то реально изменилось
    fun checkLinks(ctx: Context, done: () -> Unit) {
        val app = ctx.applicationContext
        Thread {
            val sp = app.getSharedPreferences("sunoCheck", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val songs = try {
                val arr = JSONArray(app.assets.open("suno_songs.json").bufferedReader(Charsets.UTF_8).readText())
                buildList {
                    for (i in 0 until arr.length()) {
                        val s = arr.getJSONObject(i)
                        val v = s.getJSONArray("v")
                        for (j in 0 until v.length()) add(Pair(v.getJSONObject(j).getString("id"), s.getString("t")))
                    }
                }
            } catch (e: Throwable) { emptyList() }
            var changed = false
            for ((sid, title) in songs) {
                // 259,200,000 ms is 3 days (3 × 24 × 3600 × 1000), so each id is probed at most
                // once per three days.
                if (now - sp.getLong(sid, 0) < 259_200_000L) continue
                val code = probe(sid)
                // No timestamp is saved for an unreachable id, so it is probed again on the next
                // run.
                if (code == -1) continue
                // Any answered code counts as checked, including codes that neither kill nor
                // revive the link.
                sp.edit().putLong(sid, now).apply()
                // Only 401, 403, 404 and 410 mark a link dead, and only when localFor finds
                // nothing for it.
                val shouldBeDead = code in setOf(401, 403, 404, 410) && localFor(app, sid, title) == null
                // Writing only when the stored flag differs keeps done from firing when nothing
                // changed.
                if (shouldBeDead != dead(app).contains(sid)) {
                    markDead(app, sid, shouldBeDead)
                    log("${if (shouldBeDead) "битая ссылка Suno" else "ссылка снова живая"}: ${title.take(24)}")
                    changed = true
                }
            }
            // The check runs on a worker thread, so done is posted to the main looper.
            if (changed) Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }

    fun setHidden(ctx: Context, id: String, hide: Boolean) {
        val s = hidden(ctx).toMutableSet()
        if (hide) s.add(id) else s.remove(id)
        prefs(ctx).edit().putStringSet("hiddenSongs", s).apply()
        // Unhiding does not restore the favourite flag.
        if (hide) setFav(ctx, id, false)  // скрыла — гасим фаворитность
    }

    // ===== СВОИ ПАПКИ — хранятся одной строкой через разделитель \u0001 =====
    fun folders(ctx: Context): List<String> =
        prefs(ctx).getString("songFolders", "").orEmpty().split('\u0001').filter { it.isNotBlank() }
    private fun saveFolders(ctx: Context, l: List<String>) =
        prefs(ctx).edit().putString("songFolders", l.joinToString("\u0001")).apply()

    private const val UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36"

    private val radioRx = Regex("^(?:пожалуйста )?(?:(?:включи|включите|поставь|давай|запусти|играй)\\s+)?(?:радио|радиостанцию|станцию)\\s*(.*)$")
    private val nextStationRx =
        Regex("^(?:следующ\\S* (?:станци\\S*|канал|радио)|переключи (?:станцию|канал|радио)|другую станцию|другой канал)( пожалуйста)?$")
    private val playRx = Regex(
        "^(?:пожалуйста )?(?:включи|включите|поставь|поставьте|сыграй|запусти|играй|проиграй|воспроизведи|давай)" +
        "(?: пожалуйста)?(?: мне| нам)?" +
        "(?: песню| песенку| трек| музыку| композицию| мелодию)?\\s*(.*)$"
    )

    /**
     * The list at index i matches the number i + 1; stems cover inflected forms.
     */
    private val ordinals: List<List<String>> = listOf(
        listOf("перв", "один", "одну", "1"), listOf("втор", "два", "две", "2"),
        listOf("трет", "три", "3"), listOf("четв", "четыре", "4"), listOf("пят", "пять", "5"),
        listOf("шест", "шесть", "6"), listOf("седьм", "семь", "7"),
        listOf("восьм", "восемь", "8"), listOf("девят", "девять", "9"),
        listOf("десят", "десять", "10")
    )

    // ===== плеер =====
    private var onChange: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val unduckLater = Runnable { unduck() }
    private val journal = ArrayDeque<String>()

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        log("фокус звука: ${when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> "вернули"
            AudioManager.AUDIOFOCUS_LOSS -> "забрали насовсем"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "забрали на время"
            else -> "приглушить"
        }}")
        mainHandler.post {
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                    try { mediaPlayer?.setVolume(0.3f, 0.3f) } catch (e: Throwable) {}
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (playing) {
                    // Only a transient loss arms auto-resume; after a permanent loss playback
                    // stays paused when focus returns.
                    pausedByFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    try { mediaPlayer?.pause() } catch (e: Throwable) {}
                    changed()
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (pausedByFocus) {
                        pausedByFocus = false
                        try { mediaPlayer?.start() } catch (e: Throwable) {}
                    }
                    ducked = false
                    try { mediaPlayer?.setVolume(1f, 1f) } catch (e: Throwable) {}
                    changed()
                }
            }
        }
    }
}
