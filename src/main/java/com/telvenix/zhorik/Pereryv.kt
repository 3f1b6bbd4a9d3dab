package com.telvenix.zhorik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Перерыв: в детском режиме через полчаса после открытия чата с Шуриком/Лялей
 * напомнить ребёнку отдохнуть (как Night.dayNote в разговоре с Жориком).
 */
object Pereryv {
    private const val CHANNEL = "pereryv"
    private const val AFTER = 30 * 60_000L
    private val main = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun start(ctx: Context, lyalya: Boolean) {
        val app = ctx.applicationContext
        if (!Prefs(app).kidsNight) return
        // Новое открытие чата начинает отсчёт заново.
        pending?.let { main.removeCallbacks(it) }
        val r = Runnable { pending = null; remind(app, lyalya) }
        pending = r
        main.postDelayed(r, AFTER)
    }

    private fun remind(c: Context, lyalya: Boolean) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Перерыв", NotificationManager.IMPORTANCE_HIGH))
        val home = PendingIntent.getActivity(c, 4701,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val text = "Ты уже полчаса болтаешь с ${if (lyalya) "Лялей" else "Шуриком"}. " +
                   "Пора отдохнуть: подвигайся, поиграй или выйди на свежий воздух."
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("⏸ Перерыв")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(home).build()
        runCatching { nm.notify(4701, n) }
    }
}
