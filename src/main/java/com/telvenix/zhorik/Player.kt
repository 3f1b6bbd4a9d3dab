/*
 * Drives the app's music and radio from recognized speech and from UI calls, on a single
 * MediaPlayer. handle() checks normalized text against module commands, radio, volume, answers to
 * a pending choice, transport words and finally a title search. Most paths end in start(), which
 * either hands a link to another app or builds a new player for a local copy, a cached file, a
 * content or file URI, or a Suno CDN URL sent with browser headers. queue, queueIndex, choices,
 * current, ducked, autoNext and failsInRow are shared state; callers that continue the same queue
 * save autoNext around start(). Completion and error callbacks continue the queue or count
 * failures, and changed() pushes each state change to the UI callback and the bubble.
 */
package com.telvenix.zhorik

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import org.json.JSONArray
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Музыкальный плеер на MediaPlayer: песни Suno, радио и голосовые команды.
 * Плеер: ищет и включает музыку по названию песни.
 *  - нашлась ОДНА песня Суно с этим названием → играем (если вариантов несколько — спрашиваем какой);
 *  - нашлось НЕСКОЛЬКО → перечисляем и просим уточнить.
 * Движок воспроизведения приложения: один [MediaPlayer] на музыку и
 * радио, очередь треков и её продолжение.
 * Единый плеер (синглтон).
 * Плеер песен: Suno-треки с кэшем на телефоне, состояние для overlay-bubble.
 */
// noinspection RedundantSuppression
@SuppressLint("StaticFieldLeak")
object Player {
    /**
     * The only player instance. start() releases the previous one through stopPlayer() before
     * building a new one, and it stays null after a failed start or after stop().
     */
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Also set for web radio that start() opens in another app, so it can be non-null while
     * mediaPlayer is null; playingId reports it only while a player exists.
     */
    internal var current: Track? = null
    // Очередь для «предыдущий / следующий». autoNext — играть ли
    // следующий трек по окончании. ducked — музыка приглушена.
    internal var queue: List<Track> = emptyList()
    /**
     * Position in queue of the track start() was last given, or -1 before the first start. prev(),
     * next(), handle() and the completion listener all range-check queueIndex ± 1 against queue
     * before moving.
     */
    internal var queueIndex = -1

    /**
     * start() clears it whenever it gets a list object other than queue, so callers set it after
     * start() returns. For tracks with a Suno id the completion listener continues the list only
     * while it is true.
     */
    internal var autoNext = false
    /**
     * Options offered with Res.ASK. Non-empty means handle() reads the next phrase as an answer;
     * every branch that picks an option clears it before calling start().
     */
    private var choices: List<Track> = emptyList()

    /**
     * Application context saved by start(), so changed() and stop() can reach services without a
     * caller passing a context.
     */
    private var appCtx: Context? = null
    // id трека, который fetch только что признал удалённым на Suno.
    @Volatile private var deadNow: String? = null
    /**
     * start() sets it to true before preparing, and the prepared listener reads it to choose 15%
     * or full volume. Voice commands through handle() leave it true, so their track starts quiet;
     * UI entry points such as playSuno, playAll, next and prev clear it right after start()
     * returns, before preparation finishes.
     */
    internal var ducked = false
    // длительности треков из suno_songs.json: id → секунды
    private var durMap: Map<String, Int>? = null
    // Неудачные попытки включить песню подряд.
    private var failsInRow = 0
    /**
     * Built once by requestFocus() and reused for every request, so stop() can abandon the same
     * request object.
     */
    private var focusReq: AudioFocusRequest? = null
    /**
     * Set only on a transient focus loss, so a later focus gain resumes playback only in that case
     * and never after a permanent loss.
     */
    private var pausedByFocus = false
    // кэш песен телефона: время снимка → список
    private var phoneCache: Pair<Long, List<PhoneSong>>? = null
    // Ошибка последней неудачной попытки — попадает в лог и в тосты.
    @Volatile internal var lastErr: String = ""

    /**
     * isPlaying throws IllegalStateException on a released or errored player, so any exception
     * counts as not playing.
     */
    val playing: Boolean get() = try { mediaPlayer?.isPlaying == true } catch (e: Throwable) { false }
    val waitingChoice: Boolean get() = choices.isNotEmpty()

    // последнее сказанное
    var lastSay: String = ""
        /**
         * The reply for the caller after handle() or start(). Per handle()'s contract an empty
         * value means answer silently.
         */
        private set

    // ===== СКРЫТЫЕ песни =====
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)
    /**
     * Same preferences file as prefs(); both names are in use.
     */
    private fun sp(ctx: Context) = prefs(ctx)
    // Адрес CDN песен Suno: настройка songCdn, %s — зеркало cdn1 / cdn2.
    internal fun cdn(ctx: Context, host: String): String =
        (prefs(ctx).getString("songCdn", null) ?: "https://%s.suno.ai").format(host)
    /**
     * The set from getStringSet must not be modified in place, so every writer copies it with
     * toMutableSet() before editing.
     */
    fun hidden(ctx: Context): Set<String> = prefs(ctx).getStringSet("hiddenSongs", emptySet()) ?: emptySet()
    // === БИТЫЕ ссылки (на Suno 401/403/404/410 + нет локального файла)
    fun dead(ctx: Context): Set<String> = prefs(ctx).getStringSet("deadSongs", emptySet()) ?: emptySet()

    // поставить или снять dead-флаг; сохраняем, только если набор изменился
    private fun markDead(ctx: Context, id: String, isDead: Boolean) {
        // Edit a copy: the set from SharedPreferences must not be changed directly.
        val s = dead(ctx).toMutableSet()
        // add/remove report whether the set changed. Marking an id that is already dead returns
        // false, so nothing is written.
        val changed = if (isDead) s.add(id) else s.remove(id)
        if (changed) prefs(ctx).edit().putStringSet("deadSongs", s).apply()
    }

    // GET первых байт с Range; два зеркала CDN по очереди, 200/206 = живая, стоп.
    // Возвращает код последнего ответа или -1, если ни одно зеркало не ответило
    private fun probe(ctx: Context, id: String): Int {
        // Stays -1 only when every mirror threw before a status code was read.
        var code = -1
        // Each name is substituted into the cdn() template, which the songCdn preference can
        // override.
        for (cdn in listOf("cdn1", "cdn2")) {
            val c = URL(cdn(ctx, cdn) + "/$id.mp3").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 8000; c.readTimeout = 8000; c.requestMethod = "GET"
                c.instanceFollowRedirects = true
                c.setRequestProperty("User-Agent", UA)
                c.setRequestProperty("Referer", "https://suno.com/")
                // Asks only for the first KB, so a live file answers 206 (or 200 if the range is
                // ignored) without downloading the song.
                c.setRequestProperty("Range", "bytes=0-1023")
                code = c.responseCode
                // 206 is normalized to 200, so callers test one value. Any other status moves on
                // to the next mirror.
                if (code == 200 || code == 206) return 200
            } catch (e: Exception) { /* не достучались до этого CDN — к следующему */ }
            finally { c.disconnect() }
        }
        // Status of the last mirror that answered. Example: cdn1 gives 404 and cdn2 throws, so the
        // result is 404.
        return code
    }

    // фоновый чек битых ссылок: каждую ссылку не чаще раза в 3 дня.
    // done — ТОЛЬКО когда что-то реально изменилось
    fun checkLinks(ctx: Context, done: () -> Unit) {
        // The thread holds only the application context, not the caller's context.
        val app = ctx.applicationContext
        Thread {
            // A separate preferences file mapping each Suno id to the time of its last successful
            // probe, in ms.
            val sp = app.getSharedPreferences("sunoCheck", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val songs = try {
                // Expected shape: an array of songs, each with title "t" and an array "v" of
                // versions that each carry an "id".
                val arr = JSONArray(app.assets.open("suno_songs.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
                buildList {
                    for (i in 0 until arr.length()) {
                        val s = arr.getJSONObject(i)
                        val v = s.getJSONArray("v")
                        // One pair per version, so a title with three versions appears three
                        // times.
                        for (j in 0 until v.length()) add(Pair(v.getJSONObject(j).getString("id"), s.getString("t")))
                    }
                }
            } catch (e: Throwable) { emptyList() }
            var changed = false
            for ((sid, title) in songs) {
                // 259_200_000 ms = 3 × 24 × 3600 × 1000, i.e. three days. Ids never checked read
                // 0, so they are always due.
                if (now - sp.getLong(sid, 0) < 259_200_000L) continue
                val code = probe(app, sid)
                // No mirror reached: no timestamp is stored, so the id is probed again on the next
                // run.
                if (code == -1) continue
                // The timestamp is stored for live and dead results alike, so a healthy link also
                // waits three days.
                sp.edit().putLong(sid, now).apply()
                // A link counts as dead only if it answered with an auth or not-found status and
                // there is no local copy. A 404 song whose file exists locally stays playable, and
                // is unmarked if it was dead before.
                val shouldBeDead = code in setOf(401, 403, 404, 410) && localFor(app, sid, title) == null
                // Only real transitions are written and logged; a link that stays dead on every
                // run changes nothing.
                if (shouldBeDead != dead(app).contains(sid)) {
                    markDead(app, sid, shouldBeDead)
                    log("${if (shouldBeDead) "битая ссылка Suno" else "ссылка снова живая"}: ${title.take(24)}")
                    changed = true
                }
            }
            // done runs on the main thread, and only when at least one flag flipped during this
            // pass.
            if (changed) Handler(Looper.getMainLooper()).post { done() }
        }.start()
    }

    /**
     * Copy-then-write, as in markDead(). Unlike markDead(), this writes even when nothing changed.
     */
    fun setHidden(ctx: Context, id: String, hide: Boolean) {
        val s = hidden(ctx).toMutableSet()
        if (hide) s.add(id) else s.remove(id)
        prefs(ctx).edit().putStringSet("hiddenSongs", s).apply()
        // Hiding also clears the favourite mark; unhiding does not restore it.
        if (hide) setFav(ctx, id, false)  // скрыла — гасим фаворитность
    }

    // ===== СВОИ ПАПКИ — хранятся одной строкой через разделитель \u0001 =====
    fun folders(ctx: Context): List<String> =
        prefs(ctx).getString("songFolders", "").orEmpty().split('\u0001').filter { it.isNotBlank() }
    private fun saveFolders(ctx: Context, l: List<String>) =
        prefs(ctx).edit().putString("songFolders", l.joinToString("\u0001")).apply()

    /**
     * Browser-like User-Agent sent by probe(); start() and fetch() repeat the same string inline.
     */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36"

    /**
     * Optional "please" and play verb, then a radio word. Group 1 is the rest, possibly empty,
     * which radio() treats as "last station".
     */
    private val radioRx = Regex("^(?:пожалуйста )?(?:(?:включи|включите|поставь|давай|запусти|играй)\\s+)?(?:радио|радиостанцию|станцию)\\s*(.*)$")
    /**
     * Matched against the whole text only; any extra word makes it fail.
     */
    private val nextStationRx =
        Regex("^(?:следующ\\S* (?:станци\\S*|канал|радио)|переключи (?:станцию|канал|радио)|другую станцию|другой канал)( пожалуйста)?$")
    /**
     * Verb, then optional "please", "to me/us" and an object noun, in that order. Group 1 is what
     * to play: "включи песню" yields an empty group, which handle() treats as "anything".
     */
    private val playRx = Regex(
        "^(?:пожалуйста )?(?:включи|включите|поставь|поставьте|сыграй|запусти|играй|проиграй|воспроизведи|давай)" +
        "(?: пожалуйста)?(?: мне| нам)?" +
        "(?: песню| песенку| трек| музыку| композицию| мелодию)?\\s*(.*)$"
    )

    /**
     * Entry i names choice i (0-based): stems for ordinal words, plus number words and digits.
     */
    private val ordinals: List<List<String>> = listOf(
        listOf("перв", "один", "одну", "1"), listOf("втор", "два", "две", "2"),
        listOf("трет", "три", "3"), listOf("четв", "четыре", "4"), listOf("пят", "пять", "5"),
        listOf("шест", "шесть", "6"), listOf("седьм", "семь", "7"),
        listOf("восьм", "восемь", "8"), listOf("девят", "девять", "9"),
        listOf("десят", "десять", "10")
    )
    /**
     * Alias read by ordinal().
     */
    private val ord get() = ordinals

    // ===== плеер =====
    private var onChange: (() -> Unit)? = null
    /**
     * Holds a single listener; a new call replaces the previous one, and null removes it.
     */
    fun setOnChange(cb: (() -> Unit)?) { onChange = cb }

    /**
     * Main-thread handler that runs the focus callbacks and the delayed unduck.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks() in duck() and unduck() can cancel a pending
     * restore.
     */
    private val unduckLater = Runnable { unduck() }
    // Журнал последних 25 событий
    private val journal = ArrayDeque<String>()

    /**
     * Logs every change first. Every code not listed, including CAN_DUCK, is logged as
     * "приглушить".
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        log("фокус звука: ${when (change) {
            AudioManager.AUDIOFOCUS_GAIN -> "вернули"
            AudioManager.AUDIOFOCUS_LOSS -> "забрали насовсем"
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "забрали на время"
            else -> "приглушить"
        }}")
        // Player changes run on the main thread, the same thread the prepared and completion
        // listeners use.
        mainHandler.post {
            when (change) {
                // Lowers volume to 30% without setting ducked; the GAIN branch brings it back to
                // full.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                    try { mediaPlayer?.setVolume(0.3f, 0.3f) } catch (e: Throwable) {}
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (playing) {
                    // On a permanent loss pausedByFocus ends up false, so regaining focus will not
                    // restart playback; the user has to resume.
                    pausedByFocus = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    try { mediaPlayer?.pause() } catch (e: Throwable) {}
                    changed()
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Resumes only if this listener paused the player on a transient loss.
                    if (pausedByFocus) {
                        pausedByFocus = false
                        try { mediaPlayer?.start() } catch (e: Throwable) {}
                    }
                    // A gain also cancels voice ducking and restores full volume, whether or not
                    // playback resumed.
                    ducked = false
                    try { mediaPlayer?.setVolume(1f, 1f) } catch (e: Throwable) {}
                    changed()
                }
            }
        }
    }

    /** Чистый источник (определяется по ссылке, без пометок в названии). */
    fun source(u: String): String {
        // Lowercased once, so the host and extension checks below ignore case.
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
            // Audio extension at the very end, optionally followed by a query string. Example:
            // ".../a.MP3?x=1" becomes ".../a.mp3?x=1" and matches.
            Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?.*)?$").containsMatchIn(x) -> "🔗 Файл по ссылке"
            else -> "🌐 Другой сайт"
        }
    }

    /**
     * Same extension rule as source() but without lowercasing the input. Here the content: and
     * file: prefixes are matched case-sensitively.
     */
    private fun isAudio(u: String) =
        u.startsWith("content:") || u.startsWith("file:") ||
                Regex("\\.(mp3|m4a|aac|ogg|opus|wav|flac)(\\?.*)?$", RegexOption.IGNORE_CASE).containsMatchIn(u)

    /** Встроенное радио из assets/radio.json. */
    private fun builtinRadio(ctx: Context): List<Station> = try {
        // Any read or parse error returns an empty station list rather than throwing.
        val text = ctx.assets.open("radio.json").bufferedReader().use { it.readText() }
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
        it.title.startsWith("") || normalize(it.title).startsWith("")

    /** Полный список станций для показа: встроенные + добавленные в Спичлист. */
    fun stations(ctx: Context): List<Track> = builtinRadio(ctx).map {
        // Built-in stations come first, then radio entries from the user's own list. Indexes into
        // this combined list are what start() and the lastRadio lookup use.
        Track(it.t, it.u, null, true, it.web)
    } + myList(ctx).filter { isRadioItem(it) && it.url.startsWith("http") }
        .map { Track(it.title.removePrefix("").trim(), it.url, null, true) }

    /** Свой список ссылок («Спичлист»): JSON [{title, url}] в настройках. */
    private fun myList(ctx: Context): List<Item> = runCatching {
        // Malformed JSON or missing fields give an empty list.
        val arr = JSONArray(prefs(ctx).getString("myList", "[]"))
        List(arr.length()) { arr.getJSONObject(it).let { o -> Item(o.getString("title"), o.getString("url")) } }
    }.getOrDefault(emptyList())

    private val radioLabel = PlayerRadioTitle

    /** Ключи (голосовые названия) по ссылке, из того же файла. */
    private fun stationKeys(ctx: Context): Map<String, List<String>> =
        builtinRadio(ctx).associate { it.u to it.keys }

    /** Радио: без имени — последняя слушанная станция, с именем — подбор по ключам. */
    private fun radio(ctx: Context, q: String): Res {
        // Rebuilt on every call from the asset and preferences.
        val list = stations(ctx)
        if (list.isEmpty()) {
            lastSay = ""; return Res.DONE
        }
        if (q.isBlank()) {
            // lastRadio is written by start(). If it is missing or no longer listed, indexOfFirst
            // gives -1, which is coerced to 0, the first station.
            val last = sp(ctx).getString("lastRadio", null)
            val i = list.indexOfFirst { it.uri == last }.coerceAtLeast(0)
            return start(ctx, list, i)
        }
        // Only built-in stations have voice keys; user-added stations match by title alone.
        val keysBy = stationKeys(ctx)
        val words = normalize(q).split(*charArrayOf()).filter { it.length >= 2 }
        fun hay(t: Track): String {
            val k = keysBy[t.uri] ?: emptyList()
            return normalize(t.title + " " + k.joinToString(" "))
        }
        // First pass: the first station whose title plus keys contains every word. Second pass:
        // any word at all.
        var i = list.indexOfFirst { hay(it).let { h -> words.isNotEmpty() && words.all { h.contains(it) } } }
        if (i < 0) i = list.indexOfFirst { hay(it).let { h -> words.any { h.contains(it) } } }
        // The failure reply lists up to six station names.
        if (i < 0) { lastSay = "Не нашёл станцию «$q" + "" + list.take(6).joinToString(", ") { radioLabel(it) } + "."; return Res.DONE }
        return start(ctx, list, i)
    }

    /**
     * NEW_TASK is required because ctx may be the application context, not an Activity. Any
     * failure, such as no app able to open the link, returns false.
     */
    fun openLink(ctx: Context, url: String): Boolean = try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ); true
    } catch (e: Exception) {
        false
    }

    /**
     * API 33+ uses READ_MEDIA_AUDIO, older versions READ_EXTERNAL_STORAGE. media(), localFor() and
     * phoneSongs() all check this before querying MediaStore.
     */
    fun canReadMedia(ctx: Context): Boolean {
        val p =
            if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO
            else android.Manifest.permission.READ_EXTERNAL_STORAGE
        return androidx.core.content.ContextCompat.checkSelfPermission(
            ctx,
            p
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    /**
     * The same permission name canReadMedia() checks, so the caller requests the one that is
     * tested.
     */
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
        // Filler words are dropped first. More than three remaining words is not treated as an
        // ordinal, so a long phrase is not taken as a numbered choice.
        val words = t.split(*charArrayOf()).filter {
            it.isNotBlank() && it !in setOf("", "", "", "", "", "", "", "")
        }
        if (words.isEmpty() || words.size > 3) return null
        // 1) корни из ord — любое слово в связке
        for (w in words) for ((idx, roots) in ord.withIndex())
            // Roots of 2 characters or fewer must match exactly, so "1" does not match "10";
            // longer roots match as prefixes. Example: "третий" starts with "трет", giving index
            // 2.
            for (r in roots) if (if (r.length <= 2) w == r else w.startsWith(r)) return idx
        // 2) особый префикс → -2
        for (w in words) if (w.startsWith("")) return -2
        return null
    }

    /** Suno-id избранных песен. */
    fun favs(ctx: Context): Set<String> =
        (ctx.getSharedPreferences("rabochy", Context.MODE_PRIVATE).getString("favs", "") ?: "")
            .split("\n").filter { it.isNotEmpty() }.toSet()

    /**
     * Stored newline-joined in the "rabochy" preferences file, separate from the "zhorik" file
     * used for hidden and dead sets.
     */
    fun setFav(ctx: Context, id: String, on: Boolean) {
        val s = favs(ctx).toMutableSet()
        if (on) s.add(id) else s.remove(id)
        ctx.getSharedPreferences("rabochy", Context.MODE_PRIVATE).edit().putString("favs", s.joinToString("\n")).apply()
    }

    /** Избранное плоским списком. */
    private fun favTracks(ctx: Context): List<Track> {
        // Holds optional custom labels stored as "label_<path>".
        val sp = ctx.getSharedPreferences("rabochy", Context.MODE_PRIVATE)
        val favs = favs(ctx)
        // Library rows are maps: only rows whose suno_id is a favourite and that have a path are
        // kept. A stored label replaces the row title.
        return SunoLibrary.rows(ctx)
            .filter { (it["suno_id"] ?: "") in favs }
            .mapNotNull { row ->
                val path = row["path"] ?: return@mapNotNull null
                // The uri is a file: URI, so start() plays the stored file directly with no
                // network.
                Track(
                    sp.getString("label_$path", row["title"]) ?: (row["title"] ?: ""),
                    Uri.fromFile(File(path)).toString(),
                    (row["suno_id"] ?: "").ifEmpty { null },
                )
            }
    }

    /**
     * True for short transport and volume phrases, a numbered answer while choices are pending,
     * radio commands, and commands the other modules accept.
     */
    fun isQuick(text: String): Boolean {
        val t = normalize(text)
        // В быстрый путь только простые команды плеера и команды модулей.
        return Regex("""^(еще |ещё |чуть |немного |сделай |пожалуйста )*(потише|тише|погромче|громче|убавь|прибавь|пауза|стоп|останови|продолжи|продолжай|дальше|следующ\S*|играй дальше)( пожалуйста)?$""").matches(t)
            || (waitingChoice && ordinal(t) != null)
            || Zello.isCommand(t) || Vpn.isCommand(t) || Romani.isCommand(t) || Phone.isCommand(t) || Shurik.isCommand(t) || AdFree.isCommand(t)
            || radioRx.matches(t) || nextStationRx.matches(t)
    }

    /** Обработать музыкальное намерение. DONE — говорить lastSay (пусто — молча), ASK — ждать. */
    fun handle(ctx: Context, text: String): Res {
        // Lowercase, ё→е, and runs of non-letters and non-digits collapsed to single spaces, so
        // the regexes below see plain words.
        val t = normalize(text)
        if (t.isEmpty()) return Res.NONE

        // Module commands are checked first and in this order; the first module that accepts the
        // text handles it.
        if (Shurik.isCommand(t)) { lastSay = Shurik.handle(ctx, t); return Res.DONE }
        if (AdFree.isCommand(t)) { lastSay = AdFree.handle(ctx); return Res.DONE }
        if (Vpn.isCommand(t)) { lastSay = Vpn.handle(ctx); return Res.DONE }
        if (Phone.isCommand(t)) { val (say, ask) = Phone.handle(ctx, t); lastSay = say; return if (ask) Res.ASK else Res.DONE }
        if (Romani.isCommand(t)) { lastSay = Romani.handle(ctx, t); return Res.DONE }
        if (Zello.isCommand(t)) { lastSay = Zello.open(ctx); return Res.DONE }

        // радио и следующая станция
        radioRx.find(t)?.let { return radio(ctx, it.groupValues[1].trim()) }
        if (nextStationRx.matches(t)) {
            val list = stations(ctx)
            // No stations: radio("") gives the same empty-list reply.
            if (list.isEmpty()) return radio(ctx, "")
            val i = list.indexOfFirst { it.uri == current?.uri }
            // Wraps around. Example: 5 stations with current at index 4 gives (4 + 1) % 5 = 0. If
            // current is not a station, the first one starts.
            return start(ctx, list, if (i >= 0) (i + 1) % list.size else 0)
        }

        // громкость медиа-канала: «потише» / «погромче»
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Works without a player. Texts with "включи" are excluded, so they go on to the play
        // search.
        if (Regex("""(^| )(по)?тише|убав|сделай тише|потише""").containsMatchIn(t)
            && !t.contains("включи")) {
            // "еще", "сильно" or "намного" make 3 steps, otherwise 2. Flags 0 change the volume
            // without showing the system slider.
            val steps = if (t.contains("еще") || t.contains("сильно") || t.contains("намного")) 3 else 2
            // пошагово через ADJUST_LOWER
            repeat(steps) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0) }
            // Also restores the player's own volume, so the change is heard at the level the user
            // chose.
            unduck(); lastSay = ""; return Res.DONE
        }
        if (Regex("""(^| )(по)?громче|прибав|сделай громче""").containsMatchIn(t)
            && !t.contains("включи")) {
            val steps = if (t.contains("еще") || t.contains("сильно") || t.contains("намного")) 3 else 2
            // Unmute first; otherwise the raise steps would be applied to a muted stream.
            if (am.isStreamMute(AudioManager.STREAM_MUSIC)) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            repeat(steps) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0) }
            unduck(); lastSay = ""; return Res.DONE
        }

        // был вопрос и ответ — число
        if (choices.isNotEmpty()) {
            // -2 is the "last" answer.
            ordinal(t)?.let { raw ->
                val idx = if (raw == -2) choices.size - 1 else raw   // -2 = «последняя»
                return if (idx in choices.indices) {
                    // The list is captured before choices is cleared, and start() gets that
                    // captured list.
                    val list = choices; choices = emptyList(); start(ctx, list, idx)
                } else {
                    // Example: 3 options and "пятый" gives index 4, which is out of range; choices
                    // are kept and the user is asked again.
                    lastSay = "Такого номера нет. Вариантов ${choices.size}. Скажите номер."
                    Res.ASK
                }
            }
            // Only a cancel word at the start of the phrase cancels.
            if (Regex("""^(отмена|не надо|никакой|ничего)""").containsMatchIn(t)) {
                choices = emptyList(); lastSay = "Хорошо."; return Res.DONE
            }
            // по совпадению с названием
            val hit = choices.indexOfFirst {
                // Matches in either direction: the spoken text inside the title, or the title
                // inside the text.
                val n = normalize(it.title); n.contains(t) || t.contains(n)
            }
            if (hit >= 0) {
                val list = choices; choices = emptyList(); return start(ctx, list, hit)
            }
        }

        // управление играющим плеером: «пауза», «продолжи», «дальше»
        if (mediaPlayer != null) {
            if (Regex("^(пауза|стоп|останови\\S*|выключи музыку|выключи песню|хватит музыки|тишина)( пожалуйста)?$").matches(t)) {
                // Pauses without releasing, so "продолжи" can resume the same track.
                runCatching { mediaPlayer?.pause() }; ducked = false; lastSay = ""; return Res.DONE
            }
            if (Regex("^(продолж\\S*|играй дальше|сними с паузы|дальше играй|включи обратно)( пожалуйста)?$").matches(t)) {
                // Resuming takes focus again, clears the transient-pause flag and forces full
                // volume.
                requestFocus(ctx); pausedByFocus = false
                runCatching { mediaPlayer?.setVolume(1f, 1f); mediaPlayer?.start() }
                ducked = false
                lastSay = ""; return Res.DONE
            }
            // Same queue object, so start() keeps autoNext as it is.
            if (Regex("^(следующ\\S*|дальше|другую|другой|следующий вариант)( песню| вариант| трек)?( пожалуйста)?$").matches(t)) {
                val next = queueIndex + 1
                // With an empty queue and queueIndex = -1, next is 0, which is not in indices, so it
                // answers with the last-option message.
                return if (next in queue.indices) start(ctx, queue, queueIndex + 1)
                else { lastSay = "Это был последний вариант."; Res.DONE }
            }
        }

        // Not a play command: NONE tells the caller the text was not for the player.
        val want = playRx.find(t)?.groupValues?.get(1)?.trim() ?: return Res.NONE

        // «включи рабочее»: все песни Suno за вычетом избранного.
        if (Regex("^(мой |мо[её] )?(рабоч|новые песни|новое)").containsMatchIn(want)) {
            val favs = favs(ctx)
            val pool = suno(ctx).flatMap { it.second }.filter { it.suno !in favs }
            if (pool.isEmpty()) {
                lastSay = "В рабочем блоке пусто — всё уже разобрано."
                return Res.DONE
            }
            // autoNext is set after start(), because start() cleared it for the new list; the
            // completion listener then continues through the Suno tracks.
            val res = start(ctx, pool, 0)
            autoNext = true
            lastSay = "Включаю рабочий блок: ${pool.size} ${songWord(pool.size)}." +
                " Не нравится — скажите «дальше»."
            return res
        }
        // «включи мои избранные»
        if (Regex("^(мо[её] |мои )?избранн").containsMatchIn(want)) {
            val list = favTracks(ctx)
            if (list.isEmpty()) {
                lastSay = "В избранном пока пусто. Откройте «Мои песни» и нажмите звёздочку у песни, которая нравится."
                return Res.DONE
            }
            val res = start(ctx, list, 0)
            autoNext = true
            lastSay = "Включаю избранное: ${list.size} ${songWord(list.size)}."
            return res
        }
        // «поставь музыку», «включи что-нибудь» — все песни Suno вперемешку.
        if (want.isEmpty() || want in setOf("музыку", "что нибудь", "чтонибудь", "песню")) {
            val genres = suno(ctx)
            // No songs left after filtering: ask instead of failing silently.
            if (genres.isEmpty()) { lastSay = "Какую песню включить?"; return Res.ASK }
            return start(ctx, genres.flatMap { it.second }.shuffled(), 0)
        }

        // Anything else is a title search.
        return find(ctx, want)
    }

    /**
     * Russian plural rule. Examples: 1 and 21 give "песня", 22 gives "песни", 12 and 111 give
     * "песен".
     */
    private fun songWord(n: Int): String = when {
        n % 10 == 1 && n % 100 != 11 -> "песня"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "песни"
        else -> "песен"
    }

    /**
     * Суно: исключаем скрытые и недоступные версии; для каждого названия —
     * список оставшихся вариантов.
     */
    private fun suno(ctx: Context): List<Pair<String, List<Track>>> = try {
        // Hidden and dead ids are removed before grouping, so they never reach any play path.
        val av = hidden(ctx) + dead(ctx)   // скрытые и недоступные версии
        val raw = ctx.assets.open("suno_songs.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(raw)
        val out = ArrayList<Pair<String, List<Track>>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val verArr = o.getJSONArray("v")
            val title = o.getString("t")
            val avail = ArrayList<String>(verArr.length())
            for (j in 0 until verArr.length()) {
                val id = verArr.getJSONObject(j).getString("id")
                if (id !in av) avail.add(id)
            }
            // A title with no versions left is skipped entirely.
            if (avail.isEmpty()) continue     // все версии вышли из игры
            val total = avail.size
            // Versions are numbered after filtering. Example: 3 versions with the second dead
            // gives "вариант 1" and "вариант 2"; a single survivor gets the plain title.
            val vers = avail.mapIndexed { idx, id ->
                Track(if (total > 1) "$title, вариант ${idx + 1}" else title,
                      cdn(ctx, "cdn1") + "/$id.mp3", id)
            }
            out.add(title to vers)
        }
        // Any asset error gives an empty list, which callers treat as "no songs".
        out
    } catch (e: Exception) { emptyList() }

    /** Музыка на телефоне по запросу (только если разрешено). Слова короче
     *  2 букв не учитываем. */
    private fun media(ctx: Context, q: String): List<Track> {
        // Without permission the search returns nothing instead of throwing.
        if (!canReadMedia(ctx)) return emptyList()
        val out = ArrayList<Track>()
        // The query arrives normalized from handle(). Words of one character are dropped.
        val words = q.split(' ').filter { it.length >= 2 }
        try {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                               MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM)
            val sel = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
            // Only rows flagged as music, sorted by title.
            val cur = ctx.contentResolver.query(uri, proj, sel, null,
                                                MediaStore.Audio.Media.TITLE) ?: return out
            cur.use {
                // Scanning stops after 40 matches.
                while (it.moveToNext() && out.size < 40) {
                    // Rows without a title are skipped.
                    val t = it.getString(1) ?: continue
                    val a = it.getString(2) ?: ""
                    val al = it.getString(3) ?: ""
                    val hay = normalize("$t $a $al")
                    // Every word must occur in title + artist + album. With no words nothing
                    // matches, so an empty query lists nothing.
                    if (words.isNotEmpty() && words.all { w -> hay.contains(w) }) {
                        // Artist values starting with "<" are not appended to the name.
                        val disp = if (a.isNotBlank() && !a.startsWith("<")) "$t — $a" else t
                        out.add(Track(disp, ContentUris.withAppendedId(uri, it.getLong(0)).toString()))
                    }
                }
            }
        } catch (_: Exception) { }
        return out
    }

    /** Ищет запрос по всей музыке: Суно, свой список и музыка телефона. */
    private fun find(ctx: Context, q: String): Res {
        // Same word rule as media(): words of one character are dropped.
        val words = q.split(' ').filter { it.length >= 2 }
        // Суно: все слова → иначе больше половины слов
        val sAll = suno(ctx).filter { normalize(it.first).let { t -> words.isNotEmpty() && words.all { t.contains(it) } } }
        // Fallback: more than half the words. Example: 3 words with 2 hits gives 4 > 3 and
        // matches; 4 words with 2 hits gives 4 > 4 and fails. With no words nothing matches.
        val sKey = if (sAll.isNotEmpty()) sAll
        else suno(ctx).filter { normalize(it.first).let { t -> words.count { w -> t.contains(w) } * 2 > words.size } }
        // В пользовательской Музыке — все слова
        val myAll = myList(ctx).filter { normalize(it.title).let { t -> words.isNotEmpty() && words.all { t.contains(it) } } }
            .map { Track(it.title, it.url) }
        // Non-Suno candidates; when there are any, a single Suno title is still listed rather than
        // played.
        val tAll = myAll + media(ctx, q)

        // Одна песня Суно и ничего больше → играем
        if (sKey.size == 1 && tAll.isEmpty()) {
            val vers = sKey[0].second
            if (vers.size == 1) return start(ctx, vers, 0)
            // варианты → спросить какой
            choices = vers.take(10)
            val n = vers.size
            lastSay = "У песни «${sKey[0].first}» $n ${word(n)}. Какой включить? Скажите: первый, " +
                "второй${if (n > 2) ", третий" else ""}."
            return Res.ASK
        }

        // Each Suno title is represented by its first available version, renamed to the plain
        // title.
        val cands = sKey.map { it.second[0].copy(title = it.first) } + tAll
        if (cands.isEmpty()) {
            lastSay = if (!canReadMedia(ctx)) {
                "Не нашёл «$q» среди песен Жоры. Чтобы искать и в музыке телефона, " +
                "откройте приложение и разрешите доступ к музыке."
            } else {
                "Не нашёл «$q» ни среди песен Жоры, ни в музыке телефона."
            }
            return Res.DONE
        }
        // A single candidate plays at once with no question.
        if (cands.size == 1) return start(ctx, cands, 0)
        // Example: 12 candidates gives 9 choices, but the reply says "Нашёл 12".
        choices = cands.take(9)   // до 9 вариантов; пользователь скажет первый / второй / …
        val opts = choices.mapIndexed { i, t -> "${ordName(i)} — ${t.title}" }.joinToString(". ")
        lastSay = "Нашёл ${cands.size}. $opts. Какой включить?"
        return Res.ASK
    }

    /** «вариант / варианта / вариантов» под число. */
    private fun word(n: Int): String {
        // Same plural rule as songWord(), for "вариант".
        val m = n % 10; val m100 = n % 100
        return when {
            m == 1 && m100 != 11 -> "вариант"
            m in 2..4 && (m100 !in 12..14) -> "варианта"
            else -> "вариантов"
        }
    }

    /**
     * Index 10 and beyond fall back to a numeric form such as "11-й".
     */
    private fun ordName(i: Int): String = listOf("первый", "второй", "третий", "четвёртый", "пятый",
        "шестой", "седьмой", "восьмой", "девятый", "десятый").getOrElse(i) { "${i + 1}-й" }

    /**
     * Воспроизвести трек с позиции [i] в списке [list]. Ссылки, которые
     * не ведут на звук, открываются снаружи.
     */
    fun start(ctx: Context, list: List<Track>, i: Int): Res {
        // Stored first, so changed() and stop() have a context even if this call fails later.
        appCtx = ctx.applicationContext
        // Новый список — автопереход выключен.
        if (list !== queue) autoNext = false
        // The queue is replaced even when the track then opens in another app.
        queue = list
        queueIndex = i
        // list[i] throws on a bad index; every caller checks the range or passes 0 with a
        // non-empty list.
        val t = list[i]

        // Веб-радио открывается в своём официальном плеере.
        if (t.radio && t.web) {
            // The internal player stops, but current still records the station for the UI and for
            // "next station".
            stopPlayer()
            current = t
            // Запомнить последнее радио.
            sp(ctx).edit().putString("lastRadio", t.uri).apply()
            lastSay = if (openLink(ctx, t.uri))
                "Открываю официальный плеер «${t.title}». Если не заиграет само — нажмите ▶."
                else "Не получилось открыть «${t.title}»."
            return Res.DONE
        }
        // Not radio, not on either CDN and not audio-looking, for example a video page: it is
        // opened in another app.
        if (!t.radio && !t.uri.startsWith(cdn(ctx, "cdn1") + "/")
                && !t.uri.startsWith(cdn(ctx, "cdn2") + "/")
                && !isAudio(t.uri)) {
            stopPlayer()
            lastSay = if (openLink(ctx, t.uri)) "Открываю «${t.title}»."
                else "Не получилось открыть «${t.title}». Откройте приложение Жорика и нажмите на песню."
            return Res.DONE
        }

        // Внутренний плеер ведёт только локальные звуковые файлы и готовую
        // ссылку на звук.
        ducked = true
        // The previous player is released before a new one is made, so at most one MediaPlayer
        // exists. The ducked flag set just above is read when preparation finishes.
        stopPlayer()
        // Focus is requested before preparing, so other audio is told before sound starts.
        requestFocus(ctx)
        val mp = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            Route.applyMusic(ctx, this)
        }
        // Failures in choosing or setting the data source land in the catch below, which releases
        // the new player.
        return try {
            // Кэшированный файл песни Suno, если он не пустой.
            val file = t.suno?.let { id ->
                File(File(ctx.cacheDir, "songs"), "$id.mp3")
                    .takeIf { it.length() > 50_000 }
            }
            // Трек, уже скачанный в телефон, играет по своему файлу.
            val saved = if (t.suno != null && t.uri.startsWith("https://"))
                // Only Suno https tracks are looked up locally. The lookup runs synchronously and
                // may query MediaStore.
                localFor(ctx, t.suno, t.title) else null
            // Source priority: a local copy, then a cached file over 50 000 bytes, then content:
            // or file: URIs, then the Suno URL with browser headers, then the raw URL.
            when {
                // Сначала — уже лежащий в телефоне файл (офлайн).
                saved != null -> {
                    log("скачанная в телефоне: ${t.title.take(24)}")
                    mp.setDataSource(ctx.applicationContext, Uri.parse(saved))
                }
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
            // Only the first 24 characters of the title go to the journal.
            val name = t.title.take(24)
            // The cache is labelled "from phone"; otherwise the URL host is logged, or its first
            // 20 characters if it has no host.
            val host = if (file != null) "из телефона"
                else Uri.parse(t.uri).host ?: t.uri.take(20)
            log("старт: $name ← $host")
            // Preparation is asynchronous; this listener starts playback and clears the failure
            // streak.
            mp.setOnPreparedListener { player ->
                log("готово, играю")
                failsInRow = 0
                // Приглушённо — на пятнадцати процентах громкости.
                player.setVolume(
                    if (ducked) 0.15f else 1.0f,
                    if (ducked) 0.15f else 1.0f)
                player.start()
            }
            // Used by the completion listener to measure playback time, including preparation.
            val startTime = System.currentTimeMillis()
            // Сбой воспроизведения: считаем подряд и освобождаем плеер.
            val onFail: (Int, Int) -> Unit = PlayerStartOnFail(t, ctx, mp)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener for it.
            mp.setOnErrorListener { _, what, extra ->
                onFail(what, extra)
                true
            }
            mp.setOnCompletionListener {
                // Whole seconds since start(). Example: finishing after 5 s on a Suno track goes
                // to the failure path instead of the next track.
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
                    && queueIndex + 1 in 0 until queue.size
                    && queue === list) {
                    // start() is called with the same queue object, so autoNext survives anyway;
                    // the save and restore keep that explicit. When it was on, ducked is cleared
                    // before the next track prepares, so it plays at full volume.
                    val was = autoNext
                    start(ctx, queue, queueIndex + 1)
                    autoNext = was
                    if (was) ducked = false
                    changed()
                }
            }
            // prepareAsync returns at once. mediaPlayer and current are set right after, before
            // any listener fires.
            mp.prepareAsync()
            mediaPlayer = mp
            current = t
            // The callback is posted, so the caller finishes updating state before the UI reads
            // it.
            onChange?.let { cb -> Handler(Looper.getMainLooper()).post { cb() } }
            lastSay = if (t.radio) "Включаю радио «${t.title}»."
                else "Включаю «${t.title}»."
            // Internal radio is remembered as the last station, just like web radio.
            if (t.radio) sp(ctx).edit().putString("lastRadio", t.uri).apply()
            Res.DONE
        } catch (e: Exception) {
            // Release only the new player. The old one was already stopped, so mediaPlayer stays
            // null after this failure.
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
        // Base titles with the variant suffix cut off; titles shorter than 2 characters are
        // ignored.
        val titles = runCatching {
            suno(ctx).flatMap { it.second }
                .map {
                    normalize(it.title.substringBefore(", вариант"))
                }
                .filter { it.length >= 2 }
                .toSet()
        }.getOrDefault(emptySet())
        // File name without the extension and without a trailing copy counter. Example: "Song
        // (2).mp3" becomes "song". Files with an empty name, or matching no title exactly or (for
        // titles of 4+ characters) by containment, are returned.
        return fs.filter { f ->
            val n = normalize(f.name.substringBeforeLast('.')
                .replace(Regex("""\s*\(\d+\)$"""), ""))
            n.isEmpty() || titles.none { t ->
                n == t || (t.length >= 4 && (n.startsWith(t) || n.contains(t)))
            }
        }
    }

    /**
     * Example: "Ёлка — 2!" becomes "елка 2".
     */
    private fun normalize(s: String) = s.lowercase()
        .replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    /**
     * Same as normalize(); localFor() uses this name.
     */
    private fun nrm(s: String) = normalize(s)

    /** Длительности песен Suno по id из suno_songs.json; читаются один раз. */
    private fun durs(ctx: Context): Map<String, Int> = durMap ?: (runCatching {
        // The asset is read once per process; the result is cached in durMap through also.
        val arr = JSONArray(ctx.assets.open("suno_songs.json")
            .bufferedReader().use { it.readText() })
        val m = HashMap<String, Int>()
        for (i in 0 until arr.length()) {
            val v = arr.getJSONObject(i).getJSONArray("v")
            for (j in 0 until v.length()) {
                val o = v.getJSONObject(j)
                // A missing "d" is stored as 0, which callers read as "duration unknown".
                m[o.getString("id")] = o.optInt("d", 0)
            }
        }
        m
    }.getOrDefault(emptyMap())).also { durMap = it }


    /** Локальная копия песни: сначала файлы Облака, потом музыка телефона. */
    fun localFor(ctx: Context, id: String, title: String): String? {
        // Matching uses the title without its variant suffix.
        val key = nrm(title.substringBefore(", вариант"))
        if (key.length >= 2) {
            // Same name rule as notInSuno(): an exact match, or containment when the key has at
            // least 4 characters.
            val hits = Oblako.files(ctx).filter {
                val n = nrm(Regex("""\s*\(\d+\)$""").replace(it.name.substringBeforeLast('.'), ""))
                n == key || (key.length >= 4 && (n.startsWith(key) || n.contains(key)))
            }
            if (hits.isNotEmpty()) {
                // With a known duration and several hits, the file closest in length wins;
                // otherwise the first hit is used.
                val want = durs(ctx)[id] ?: 0
                // несколько совпадений — берём ближайший по длительности
                val file = if (want > 0 && hits.size > 1) hits.minByOrNull { abs(Oblako.seconds(ctx, it) - want) }
                else hits.first()
                if (file != null) return Uri.fromFile(file).toString()
            }
        }
        // The phone part needs media permission; Oblako files above do not.
        if (!canReadMedia(ctx)) return null

        val dm = durs(ctx)

        // список песен телефона перечитываем не чаще раза в минуту
        val now = System.currentTimeMillis()
        // Reuses the snapshot for 60 seconds, so checkLinks() or diagnose() looping over many
        // songs queries MediaStore about once a minute.
        val songs = phoneCache?.takeIf { now - it.first < 60_000L }?.second
            ?: phoneSongs(ctx).also { phoneCache = now to it }

        // Same key as above; names under 2 characters cannot match.
        val name = nrm(title.substringBefore(", вариант"))
        if (name.length < 2) return null
        val found = songs.filter {
            // Phone titles carry " — artist"; only the part before it is compared.
            val n = nrm(it.title.substringBefore(" — "))
            n == name || (name.length >= 4 && (n.startsWith(name) || n.contains(name)))
        }
        if (found.isEmpty()) return null
        // Example: hits of 200 s and 240 s with a wanted 215 s: the nearest is 15 s off, more than
        // 3, and two hits are not "single", so there is no copy. With an unknown duration, only a
        // unique hit is accepted.
        val want = dm[id] ?: 0
        // по длительности — только если расхождение не больше 3 секунд
        val song = (if (want > 0) found.minByOrNull { abs(it.sec - want) }?.takeIf { abs(it.sec - want) <= 3 } else null)
            ?: found.singleOrNull()
        // The "m:" prefix comes from phoneSongs(); removing it gives a content URI start() can
        // play.
        return song?.id?.removePrefix("m:")
    }

    /** Музыка телефона из MediaStore: id «m:»+ссылка, «название — исполнитель», секунды. */
    fun phoneSongs(ctx: Context): List<PhoneSong> {
        // Without permission the list is empty, so localFor() finds no phone copies.
        if (!canReadMedia(ctx)) return emptyList()
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                           MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION)
        return runCatching {
            ctx.contentResolver.query(uri, proj, "${MediaStore.Audio.Media.IS_MUSIC} != 0", null,
                                      MediaStore.Audio.Media.TITLE)?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val t = c.getString(1) ?: continue
                        val a = c.getString(2) ?: ""
                        // Duration comes in ms and is truncated to whole seconds; artist values
                        // starting with "<" are left out of the title.
                        add(PhoneSong("m:" + ContentUris.withAppendedId(uri, c.getLong(0)),
                            if (a.isNotBlank() && !a.startsWith("<")) "$t — $a" else t, (c.getLong(3) / 1000).toInt()))
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }

    /** Текст диагностики: доступ к CDN Suno, VPN, локальные копии, журнал плеера. */
    fun diagnose(c: Context): String {
        // Probes with the first version of the first song; with no songs the report is just one
        // line.
        val id = runCatching {
            JSONArray(c.assets.open("suno_songs.json").bufferedReader().use { it.readText() })
                .getJSONObject(0).getJSONArray("v").getJSONObject(0).getString("id")
        }.getOrNull() ?: return "Список песен пуст."

        val sb = StringBuilder()
        // Two User-Agents on two mirrors give four result lines. Each asks only for the first 2
        // KB.
        for ((label, ua) in listOf(
            "браузер" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36",
            "плеер" to "stagefright/1.2 (Linux;Android 14)"
        )) {
            for (cdn in listOf("cdn1", "cdn2")) {
                val conn = URL(cdn(c, cdn) + "/$id.mp3").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 10000
                    conn.readTimeout = 15000
                    conn.setRequestProperty("User-Agent", ua)
                    conn.setRequestProperty("Range", "bytes=0-2047")
                    val code = conn.responseCode
                    val type = conn.contentType ?: "?"
                    sb.append("$cdn ($label): $code, $type\n")
                } catch (e: Exception) {
                    sb.append("$cdn ($label): нет связи — ${e.javaClass.simpleName}: ${e.message}\n")
                } finally {
                    conn.disconnect()
                }
            }
        }

        // Reports VPN when the active network has the VPN transport; any error counts as no VPN.
        val vpn = runCatching {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }.getOrDefault(false)
        sb.append(
            if (vpn) "Включён VPN («Без рекламы» или другой) — попробуйте выключить и проверить ещё раз.\n"
            else "VPN выключен.\n"
        )

        // Checks the first available version of every title for a local copy. This runs
        // synchronously and can take as long as many localFor() calls.
        runCatching {
            val firsts = suno(c).map { it.first to it.second.firstOrNull() }
            val local = firsts.count { (name, track) ->
                track?.suno?.let { localFor(c, it, name) } != null
            }
            sb.append("\nОблако песен: в Жорике ${Oblako.files(c).size} файлов. ${Oblako.info(c)}")
            sb.append(
                if (!canReadMedia(c)) "\nМузыка телефона: нет разрешения — откройте вкладку «📱 Телефон» и разрешите."
                else "\nСкачанных песен Suno найдено в телефоне: $local из ${firsts.size}."
            )
        }

        // The journal is appended whole, newest entry last.
        sb.append("\n\nЖурнал плеера:\n" + journalText().ifBlank { "(пусто — включите песню и проверьте снова)" } + "\n\n")
            .append(
                if (Route.music(c) != null) "«Два звука»: музыка идёт в ${Route.musicName(c)}."
                else "«Два звука»: как обычно."
            )
        return sb.toString().trim()
    }

    /**
     * Blocking network download, so it must run off the main thread; Android throws on network I/O
     * on the main thread.
     */
    internal fun fetch(c: Context, id: String): File? {
        val dir = File(c.cacheDir, "songs").apply { mkdirs() }
        val f = File(dir, "$id.mp3")
        // Files of 50 000 bytes or less count as missing and are downloaded again.
        if (f.length() > 50_000L) return f  // уже скачана, не дёргаем сеть
        // 401/403/404/410 — это не обрыв сети, а «файла на сервере нет».
        val catalogBlocked = setOf(401, 403, 404, 410)
        // Counts mirrors that answered with one of the "not there" statuses.
        var blocked = 0
        for (host in listOf("cdn1", "cdn2")) {
            val conn = URL(cdn(c, host) + "/$id.mp3").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
                    setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36")
                    setRequestProperty("Referer", "https://suno.com/")
                }
                val code = conn.responseCode
                // No Range header here, so only a full 200 is accepted; anything else moves on to
                // the next mirror.
                if (code != 200) {
                    lastErr = "сервер Suno ответил $code"
                    if (code in catalogBlocked) blocked++
                    continue
                }
                // Writes to .part and renames only a complete file, so an interrupted download
                // never leaves a playable .mp3 name.
                val tmp = File(dir, "$id.part")
                conn.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
                // A body of 50 000 bytes or less is treated as empty and deleted.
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
        // 300 000 000 bytes.
        val budget = 300_000_000L
        // Only .mp3 files count, so an unfinished .part file is never trimmed here.
        val files = dir.listFiles { f -> f.name.endsWith(".mp3") } ?: return
        var total = 0L
        // Sizes are summed in comparator order, and every file reached after the running total
        // passes the budget is deleted. Example: 200, 90 and 20 MB give totals 200, 290 and 310,
        // so the third file goes.
        for (f in files.sortedWith(TrimCacheComparator<File>())) {
            total += f.length()
            if (total > budget) f.delete()
        }
    }

    /**
     * auto tells whether the failed track was started by the player itself rather than asked for.
     */
    internal fun giveUp(app: Context, tr: Track, auto: Boolean) {
        // A dead-link failure does not count toward the streak and resets it.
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
                // Moves on only if a next index exists, keeping autoNext and playing at full
                // volume.
                var n = queue.size; val nxt = queueIndex + 1
                if (nxt in 0 until n) { val saved = autoNext; start(app, queue, queueIndex + 1); autoNext = saved; ducked = false; changed() }
            }
            return
        }
        // Uses the reason left by the last failing step, or a generic one.
        val why = lastErr.ifBlank { "неизвестная ошибка" }
        Log.w("Player", "give up ${tr.uri}: $why")
        // три неудачи подряд — остановка, чтобы не молотить без сети
        failsInRow++
        log("не включилась: $why")
        // The third failure in a row stops playback and clears the track and auto-advance.
        // Example: two failures followed by a prepared track resets the count to 0.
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
            // Skipping ahead happens only for automatic starts; a track the user picked just gets
            // the toast below.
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
        // No next track or not an automatic start: only a toast is shown, and the player is not
        // restarted.
        Toast.makeText(app,
            "«${tr.title}» ещё не в телефоне. Загрузите её на " +
                "songcloud.example/upload/ и нажмите в Настройках " +
                "«☁ Облако песен: забрать сейчас».",
            Toast.LENGTH_LONG).show()
    }

    /**
     * stop() and release() are wrapped separately, so a player in an error state is still
     * released. current and audio focus are left unchanged.
     */
    internal fun stopPlayer() {
        mediaPlayer?.let { log("стоп") }
        mediaPlayer?.run { runCatching { stop() }; runCatching { release() } }
        mediaPlayer = null
    }

    /**
     * Empty when nothing was started.
     */
    val title: String get() = current?.title ?: ""
    /**
     * True while paused too, since pause keeps the player.
     */
    val hasTrack: Boolean get() = mediaPlayer != null
    /**
     * The callback runs synchronously on the caller's thread; errors from the bubble sync are
     * swallowed.
     */
    internal fun changed() {
        onChange?.invoke()
        appCtx?.let { runCatching { MusicBubble.sync(it) } }
    }

    /**
     * ducked is cleared after start() returns but before preparation finishes, so the track starts
     * at full volume.
     */
    fun playSuno(ctx: Context, title: String, id: String) {
        start(ctx, listOf(Track(title, cdn(ctx, "cdn1") + "/$id.mp3", id)), 0)
        ducked = false
        changed()
    }

    /** Играть список (название, id) с позиции [i]: id Suno — через CDN, «m:…» — файл телефона. */
    fun playAll(ctx: Context, list: List<Pair<String, String>>, i: Int) {
        // "m:" ids become content URIs without a Suno id; other ids become cdn1 Suno tracks with
        // their id.
        start(ctx, list.map { (t, id) ->
            if (id.startsWith("m:")) Track(t, id.removePrefix("m:")) else Track(t, cdn(ctx, "cdn1") + "/$id.mp3", id)
        }, i)
        // Set after start() so the whole list plays through, Suno tracks included.
        autoNext = true
        ducked = false
        changed()
    }

    /**
     * Does nothing without a player. Resuming requests focus only when a context is given.
     */
    fun toggle(ctx: Context? = null) {
        val p = mediaPlayer ?: return
        runCatching {
            if (p.isPlaying) {
                p.pause()
            } else {
                if (ctx != null) requestFocus(ctx)
                p.setVolume(1f, 1f)
                p.start()
            }
        }
        ducked = false
        pausedByFocus = false
        changed()
    }

    /**
     * Unlike stopPlayer(), this also gives up focus and clears current and auto-advance. Focus is
     * abandoned only if a request was built and a context was saved.
     */
    fun stop() {
        stopPlayer()
        pausedByFocus = false
        runCatching {
            val req = focusReq
            val c = appCtx
            if (req != null && c != null)
                (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(req)
        }
        current = null
        autoNext = false
        changed()
    }

    /**
     * A Suno id only while a player exists, so web radio and stopped tracks give null.
     */
    val playingId: String? get() = if (mediaPlayer != null) current?.suno else null

    // Нет предыдущего трека — перематываем текущий в начало.
    fun prev(ctx: Context) {
        // Example: queueIndex 0 gives -1, which is out of range, so the current track restarts
        // from 0 s.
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
        // At the end of the queue nothing happens.
        if (queueIndex + 1 in 0 until queue.size) {
            val saved = autoNext
            start(ctx, queue, queueIndex + 1)
            autoNext = saved
            ducked = false
            runCatching { mediaPlayer?.setVolume(1f, 1f) }
            changed()
        }
    }

    /**
     * FLAG_SHOW_UI shows the system slider, unlike the voice path, which passes 0.
     */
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

    /**
     * Only while playing. Volume drops to 15%, and each call restarts the 25-second restore timer.
     */
    fun duck() {
        if (playing) {
            ducked = true
            mediaPlayer?.run { runCatching { setVolume(0.15f, 0.15f) } }
            mainHandler.removeCallbacks(unduckLater)
            mainHandler.postDelayed(unduckLater, 25_000)  // страховка: вернуть громкость через 25 с
        }
    }

    private const val TAG = "Zhorik"

    private enum class Mode { NONE, SONGS, RADIO }

    // ---- музыка телефона ----
    data class PhoneSong(val id: String, val title: String, val sec: Int)

    /**
     * A non-null suno marks a Suno track. web only matters together with radio.
     */
    data class Track(val title: String, val uri: String, val suno: String? = null,
                     val radio: Boolean = false, val web: Boolean = false)
    data class Item(val title: String, val url: String)

    /**
     * NONE: not a player command. DONE: say lastSay. ASK: wait for an answer.
     */
    enum class Res { NONE, DONE, ASK }

    // Станция радио
    private data class Station(val t: String, val u: String,
                               val keys: List<String>, val web: Boolean)

    private data class Sec(
        val title: String?, val list: List<Item>, val keys: List<String>,
        val web: Boolean = true, val hid: Boolean = false)
    @Volatile private var sections = listOf<Sec>()
    @Volatile private var touched = 0L
    @Volatile private var fetching = false

    @Volatile private var songs = mutableListOf<PhoneSong>()
    @Volatile private var mpId = ""

    /** Снять приглушение. */
    fun unduck() {
        // Always cancels a pending restore; volume is changed only if currently ducked.
        mainHandler.removeCallbacks(unduckLater)
        if (ducked) {
            ducked = false
            runCatching { mediaPlayer?.setVolume(1f, 1f) }
        }
    }

    /**
     * Synchronized because it is called from the background check thread as well as the main
     * thread. Only the last 25 lines are kept, so the 26th entry drops the oldest.
     */
    fun log(m: String) {
        synchronized(journal) {
            // Device local time, hours to seconds only.
            val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            journal.addLast("$t $m")
            while (journal.size > 25) journal.removeFirst()
        }
    }
    /**
     * Reads under the same lock log() uses.
     */
    fun journalText(): String = synchronized(journal) { journal.joinToString("\n") }

    /**
     * Exceptions are swallowed by runCatching. Focus callbacks are delivered on mainHandler.
     */
    private fun requestFocus(ctx: Context) = runCatching {
        val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = focusReq ?: run {
            val a = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(a).setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build().also { focusReq = it }
        }
        am.requestAudioFocus(req)
    }

    /**
     * Only while actually playing: takes focus again, cancels ducking and forces full volume.
     */
    fun onAppResume(ctx: Context) {
        if (mediaPlayer != null && playing) {
            requestFocus(ctx); unduck(); runCatching { mediaPlayer?.setVolume(1f, 1f) }
        }
    }
}
