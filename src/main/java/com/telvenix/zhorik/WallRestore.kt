package com.telvenix.zhorik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Память живых обоев приложения: запоминает, какие обои стояли, и после обновления
 * предлагает уведомлением вернуть их одним нажатием.
 */
object WallRestore {
    private const val CHANNEL_ID = "wall_restore"

    private fun prefs(c: Context) = c.getSharedPreferences("wall_restore", Context.MODE_PRIVATE)

    /** Запоминает класс живых обоев, которые стоят прямо сейчас. */
    fun markActive(c: Context, cls: Class<*>) {
        val p = prefs(c)
        val now = System.currentTimeMillis()
        val lastCls = p.getString("cls", "")
        val lastAt = p.getLong("at", 0L)
        // Same class written less than 3,600,000 ms (1 h) ago is skipped. As a result, "at" can be
        // up to an hour old.
        if (lastCls == cls.name && now - lastAt < 3_600_000L) return  // не пишу флеш чаще раза в час
        p.edit().putString("cls", cls.name).putLong("at", now).apply()
    }

    /**
     * Компонент наших обоев, если они стояли в последние 7 дней, а сейчас установлены не наши;
     * иначе null.
     */
    fun lost(c: Context): ComponentName? = try {
        // Any failure reading prefs or WallpaperManager yields null and is treated as nothing
        // lost.
        val p = prefs(c)
        val cls = p.getString("cls", "") ?: ""
        val at = p.getLong("at", 0L)
        // 604,800,000 ms is 7 days. Older or empty marks are ignored.
        if (cls.isEmpty() || System.currentTimeMillis() - at > 604_800_000L) {
            null
        } else {
            val current = WallpaperManager.getInstance(c).wallpaperInfo
            // Only the package is compared, so any wallpaper from this app counts as still
            // installed.
            if (current?.packageName == c.packageName) null else ComponentName(c.packageName, cls)
        }
    } catch (_: Throwable) { null }

    /** Интент системного экрана установки этих живых обоев. */
    fun restoreIntent(cn: ComponentName): Intent =
        Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, cn)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun forget(c: Context) {
        // Only "cls" is removed. An empty class makes lost() return null, while "at" is kept.
        prefs(c).edit().remove("cls").apply()
    }

    private fun notify(c: Context, cn: ComponentName) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Обои после обновления", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Any class name not ending in KukushkaWallpaper gets the other title.
        val which = if (cn.className.endsWith("KukushkaWallpaper")) "Часы с кукушкой" else "Никола"
        // The same 7701 serves as request code and notification id, so a repeat notification
        // replaces the previous one and its intent.
        val pi = PendingIntent.getActivity(c, 7701, restoreIntent(cn), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(c, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_gallery)
            .setContentTitle("Вернуть обои «$which»?")
            .setContentText("После обновления Жорика Android сбросил обои. Нажмите — и нажмите «Установить».")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // A failed notify is swallowed so that afterUpdate still calls done().
        try { nm.notify(7701, n) } catch (_: Throwable) {}
    }

    /** Через 8 с проверяет, не слетели ли обои, при необходимости показывает уведомление и зовёт [done]. */
    fun afterUpdate(c: Context, done: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({
            // done() always runs, even if the check or the notification throws.
            try { lost(c)?.let { notify(c, it) } } catch (_: Throwable) {}
            done()
        }, 8_000L)
    }
}
