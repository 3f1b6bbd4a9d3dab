/*
 * Turns an incoming SMS body into an alert kind, then posts a high-priority notification and
 * launches ParentAlertActivity with the kind, sender and body as extras. Bodies that match no
 * known prefix are ignored. play builds a bell pattern for each kind as 16-bit mono PCM at 44100
 * Hz, plays it on the alarm stream through a static AudioTrack, and starts a vibration. The track
 * field is the state shared by play and stop. stop ends only the sound, and stopVibrate cancels
 * vibration separately, so an URGENT vibration keeps repeating until stopVibrate is called.
 */
package com.telvenix.zhorik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import kotlin.math.sin

object ParentAlert {

    enum class Kind { URGENT, CARE, TALK, CANCEL, TEST }

    private const val CH = "zhorik_parent_alert"
    /**
     * Holds the track that is currently playing, or null. It is volatile so that a stop called
     * from another thread sees the latest track.
     */
    @Volatile private var track: AudioTrack? = null

    /**
     * The first matching branch wins, so the order matters. For example, a body starting with "🌸
     * Отбой" becomes CANCEL before the generic "🌸 " check at the end can see it, and the same "🌸
     * Ляля:" prefix is CARE only when the phrase is present, otherwise TALK. Returns null for any
     * other body, including an empty one.
     */
    fun kindOf(body: String): Kind? {
        val b = body.trim()
        return when {
            b.startsWith("🌸✋") -> Kind.CANCEL
            b.startsWith("🌸🆘") -> Kind.URGENT
            b.startsWith("🌸💗") -> Kind.CARE
            b.startsWith("🌸💬") -> Kind.TALK
            b.startsWith("🟢 ") -> Kind.TEST
            b.startsWith("🌸 Отбой") -> Kind.CANCEL
            b.startsWith("🟢 Учебная тревога") ||
            b.startsWith("ТЕСТ, всё в порядке") -> Kind.TEST
            b.startsWith("🌸 Нужна помощь") ||
            b.startsWith("SOS!") || b.startsWith("SOS,") -> Kind.URGENT
            b.startsWith("🌸 Ляля:") && b.contains("очень плохо") -> Kind.CARE
            b.startsWith("🌸 Ляля:") -> Kind.TALK
            b.startsWith("🌸 ") && b.contains("место через") -> Kind.URGENT
            else -> null
        }
    }

    fun fromSms(c: Context, from: String, body: String) {
        val kind = kindOf(body) ?: return
        val app = c.applicationContext
        val i = Intent(app, ParentAlertActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("kind", kind.name)
            .putExtra("from", from)
            .putExtra("body", body)
        // The channel is created on every call. The channel has no sound of its own and asks to
        // bypass Do Not Disturb.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(CH, "Тревога от Ляли и SOS", NotificationManager.IMPORTANCE_HIGH)
        ch.setSound(null, null)
        ch.setBypassDnd(true)
        nm.createNotificationChannel(ch)
        // FLAG_UPDATE_CURRENT with the fixed request code 77 replaces the extras of any earlier
        // pending intent, so tapping the notification opens the latest message.
        val pi = PendingIntent.getActivity(
            app, 77, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = when (kind) {
            Kind.URGENT -> "🚨 Ребёнку нужна помощь!"
            Kind.CARE -> "💗 Ребёнку очень плохо — позвоните"
            Kind.TALK -> "🌸 Ребёнок хочет поговорить"
            Kind.CANCEL -> "🌸 Отбой тревоги"
            Kind.TEST -> "🟢 Учебная тревога"
        }
        val n = NotificationCompat.Builder(app, CH)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(title)
            .setContentText(body.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, kind == Kind.URGENT || kind == Kind.CARE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed id 93 makes each new alert replace the previous notification instead of
        // stacking.
        nm.notify(93, n)
        // A direct activity start can be refused, for example by Android's limits on starting
        // activities from the background. The error is swallowed, and the notification remains the
        // way to open the screen.
        try { app.startActivity(i) } catch (_: Throwable) {}
    }

    // Decaying bell tone with two overtones and a 10 ms attack ramp, appended as mono samples.
    private fun bell(sr: Int, freq: Double, seconds: Double, amp: Double, out: MutableList<Short>) {
        // At 44100 Hz, a 0.18 s tone gives 7938 samples.
        val n = (sr * seconds).toInt()
        val decay = 3.2
        for (i in 0 until n) {
            val t = i.toDouble() / sr
            // The level decays to e^-3.2, about 0.04 of the start, by the end of the tone. It is
            // multiplied by a linear ramp over the first 441 samples.
            val env = Math.exp(-decay * t / seconds) * (if (t < 0.01) t / 0.01 else 1.0)
            // The partial weights sum to 0.94, so at amp 1.0 the peak is about 30080, which stays
            // inside the 16-bit range.
            val s = sin(2 * Math.PI * freq * t) * 0.62 +
                    sin(2 * Math.PI * freq * 2 * t) * 0.22 +
                    sin(2 * Math.PI * freq * 3.01 * t) * 0.10
            val v = (s * env * amp * 32000).toInt().coerceIn(-32767, 32767).toShort()
            out += v
        }
    }

    private fun rest(sr: Int, seconds: Double, out: MutableList<Short>) {
        repeat((sr * seconds).toInt()) { out += 0 }
    }

    /**
     * URGENT gives 2 × (7938 + 7938 + 14994 + 5292) + 26460 = 98784 samples. The trailing rest in
     * the looping kinds becomes the pause between repeats.
     */
    private fun pcm(k: Kind): ShortArray {
        val sr = 44100
        val out = mutableListOf<Short>()
        when (k) {
            Kind.URGENT -> {
                repeat(2) {
                    bell(sr, 880.0, 0.18, 0.9, out)
                    bell(sr, 1174.7, 0.18, 0.95, out)
                    bell(sr, 1568.0, 0.34, 1.0, out)
                    rest(sr, 0.12, out)
                }
                rest(sr, 0.6, out)
            }
            Kind.CARE -> {
                bell(sr, 784.0, 0.4, 0.8, out)
                bell(sr, 1046.5, 0.6, 0.85, out)
                rest(sr, 1.2, out)
            }
            Kind.TALK -> {
                bell(sr, 1046.5, 0.35, 0.6, out)
                bell(sr, 1318.5, 0.5, 0.6, out)
                rest(sr, 2.0, out)
            }
            Kind.CANCEL, Kind.TEST -> {
                bell(sr, 1318.5, 0.3, 0.6, out)
                bell(sr, 1046.5, 0.45, 0.6, out)
            }
        }
        return out.toShortArray()
    }

    fun play(c: Context, k: Kind) {
        // Releases any earlier track so that two alerts never sound together.
        stop()
        val samples = pcm(k)
        val loop = k == Kind.URGENT || k == Kind.CARE || k == Kind.TALK
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (k == Kind.URGENT || k == Kind.CARE) {
            try {
                // Raises the alarm stream to its maximum and does not restore it afterwards. A
                // failure is ignored.
                am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            } catch (_: Throwable) {}
        }
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val fmt = AudioFormat.Builder()
            .setSampleRate(44100)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        val t = try {
            // The size is in bytes, two per sample. MODE_STATIC needs the whole clip written
            // before play. If creation fails, the method returns with no sound or vibration, and
            // track stays null.
            AudioTrack(attrs, fmt, samples.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        } catch (_: Throwable) { null } ?: return
        t.write(samples, 0, samples.size)
        // In mono the end frame equals the sample count. A loop count of -1 repeats until stop.
        if (loop) t.setLoopPoints(0, samples.size, -1)
        t.play()
        track = t
        try {
            val v = c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Timings are in milliseconds and start with the motor off. For URGENT, repeat index 0
            // loops the whole pattern; the others run once.
            val pattern = if (k == Kind.URGENT) longArrayOf(0, 700, 200, 250, 150, 250, 900)
                          else longArrayOf(0, 300, 200, 300)
            v.vibrate(VibrationEffect.createWaveform(pattern, if (k == Kind.URGENT) 0 else -1))
        } catch (_: Throwable) {}
    }

    /**
     * Each call has its own try, so a failing stop still reaches release. Calling it with nothing
     * playing does nothing.
     */
    fun stop() {
        val t = track
        if (t != null) {
            try { t.stop() } catch (_: Throwable) {}
            try { t.release() } catch (_: Throwable) {}
        }
        track = null
    }

    /**
     * Returns a failure instead of throwing, so the caller decides how to react.
     */
    fun stopVibrate(c: Context): Result<Unit> = try {
        (c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
        Result.success(Unit)
    } catch (e: Throwable) { Result.failure(e) }
}
