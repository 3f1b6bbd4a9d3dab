package com.telvenix.zhorik

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// noinspection RedundantSuppression
@SuppressLint("StaticFieldLeak")
object Player {
    private const val TAG = "Zhorik"

    private enum class Mode { NONE, SONGS, RADIO }

    // ---- музыка телефона ----
    data class PhoneSong(val id: String, val title: String, val sec: Int)

    data class Track(val title: String, val uri: String, val suno: String? = null,
                     val radio: Boolean = false, val web: Boolean = false)
    data class Item(val title: String, val url: String)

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

    @Volatile private var queue = listOf<Track>()
    @Volatile private var songs = mutableListOf<PhoneSong>()
    @Volatile var playing = false
        internal set

    @Volatile private var mpId = ""
    internal var ducked = false   // громкость приглушена; unduck() вернёт 1.0

    internal var mediaPlayer: MediaPlayer? = null
    private var focusReq: AudioFocusRequest? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val unduckLater = Runnable { unduck() }
    // Журнал последних 25 событий
    private val journal = ArrayDeque<String>()

    fun unduck() {
        // Drop any pending delayed unduck first, so a queued one cannot fire again later, even
        // when nothing is ducked now.
        mainHandler.removeCallbacks(unduckLater)
        if (ducked) {
            ducked = false
            // setVolume can throw if the player is released or in an error state; that is ignored,
            // and the flag is already cleared either way.
            runCatching { mediaPlayer?.setVolume(1f, 1f) }
        }
    }

    fun log(m: String) {
        synchronized(journal) {
            // Built on every call, inside the lock; Locale.US keeps the digits ASCII.
            val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            journal.addLast("$t $m")
            // Only the newest 25 entries are kept; the 26th drops the oldest.
            while (journal.size > 25) journal.removeFirst()
        }
    }
    fun journalText(): String = synchronized(journal) { journal.joinToString("\n") }

    private fun requestFocus(ctx: Context) = runCatching {
        val am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The request is built once and reused on later calls.
        val req = focusReq ?: run {
            val a = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(a).setOnAudioFocusChangeListener(focusListener, mainHandler)
                .build().also { focusReq = it }
        }
        // Any failure here ends up in the returned Result, not thrown.
        am.requestAudioFocus(req)
    }

    fun onAppResume(ctx: Context) {
        if (mediaPlayer != null && playing) {
            // Volume is also set directly, because unduck() only restores it when the ducked flag
            // is set.
            requestFocus(ctx); unduck(); runCatching { mediaPlayer?.setVolume(1f, 1f) }
        }
    }
}
