package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.sin

/**
 * Ку-ку каждый час: будильник на начало следующего часа приходит в KukushkaReceiver,
 * кукушка кукует столько раз, который час (1–12), если её обои недавно видели
 * или на экране стоит её виджет. Пока поёт, обои закатывают глаза (singCalls, singFrom).
 */
object Kukushka {

    /** Сколько «ку-ку» поётся сейчас; каждое длится 800 мс от [singFrom]. */
    @Volatile var singCalls = 0
    @Volatile var singFrom = 0L

    private const val ACTION = "com.telvenix.zhorik.KUKU"

    private fun prefs(c: Context) = c.getSharedPreferences("kukushka", Context.MODE_PRIVATE)

    /** Обои явно выбраны и видны; пишем не чаще раза в час. */
    fun seen(c: Context) {
        val now = System.currentTimeMillis()
        if (now - prefs(c).getLong("seen", 0L) > 3_600_000L) prefs(c).edit().putLong("seen", now).apply()
    }

    /** Будильник на начало следующего часа (переставляется при смене времени и пояса). */
    fun schedule(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val at = Calendar.getInstance().apply {
            add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val pi = PendingIntent.getBroadcast(c, 0, Intent(c, KukushkaReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        runCatching {
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }.onFailure { runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } }
    }

    /** Ежечасный сигнал: следующий час, потом ку-ку; [done] — когда допела. */
    fun hourly(c: Context, done: () -> Unit) {
        schedule(c)
        val widgets = runCatching {
            AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, KukushkaWidget::class.java)).isNotEmpty()
        }.getOrDefault(false)
        // обоев сутки не видели и виджета нет — молчим
        if (!widgets && System.currentTimeMillis() - prefs(c).getLong("seen", 0L) > 86_400_000L) { done(); return }
        val n = Calendar.getInstance().get(Calendar.HOUR).let { if (it == 0) 12 else it }
        singCalls = n
        singFrom = System.currentTimeMillis()
        Thread {
            runCatching { sing(n) }
            done()
        }.start()
    }

    // «ку» выше, «ку» ниже на большую терцию; каждое ку-ку — 800 мс
    private fun sing(n: Int) {
        val rate = 22050
        val call = ShortArray(rate * 800 / 1000)
        fun note(from: Int, len: Int, hz: Double) {
            for (i in 0 until len) {
                val env = minOf(1.0, i / 400.0, (len - i) / 900.0)
                call[from + i] = (sin(2 * PI * hz * i / rate) * env * 12000).toInt().toShort()
            }
        }
        note(0, rate * 220 / 1000, 784.0)
        note(rate * 300 / 1000, rate * 320 / 1000, 622.0)
        val all = ShortArray(call.size * n).also { a -> repeat(n) { call.copyInto(a, it * call.size) } }
        val t = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(all.size * 2)
            .build()
        try {
            t.write(all, 0, all.size)
            t.play()
            Thread.sleep(n * 800L + 200L)
        } finally {
            runCatching { t.stop() }
            t.release()
        }
    }
}
