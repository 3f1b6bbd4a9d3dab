/*
 * Stores the music bubble's settings in its own preference file and uses sync to decide whether
 * its service should run. sync combines the enabled flag, overlay permission, whether Player has a
 * track and the appVisible flag. It uses the shared service reference to choose between starting
 * the service and refreshing it. Position and size setters only store values; setEnabled is the
 * only setter here that calls sync itself.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings

/**
 * Настройки музыкального кружка (вкл/выкл, позиция/размер) и запуск/остановка его сервиса.
 */
object MusicBubble {
    /**
     * When non-null, sync refreshes this instance instead of starting a new one.
     */
    var service: MusicBubbleService? = null   // текущий сервис кружка, если запущен
    var appVisible: Boolean = false           // пока приложение на экране — кружок не показываем

    private fun sp(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("zhorik_music_bubble", Context.MODE_PRIVATE)

    /**
     * Defaults to on, so the bubble appears once the other conditions hold.
     */
    fun enabled(c: Context): Boolean = sp(c).getBoolean("on", true)

    fun setEnabled(c: Context, on: Boolean) {
        sp(c).edit().putBoolean("on", on).apply()
        sync(c)
    }

    fun canDraw(c: Context): Boolean = Settings.canDrawOverlays(c)

    // — позиция/размер —
    internal fun small(c: Context): Boolean = sp(c).getBoolean("small", false)
    internal fun setSmall(c: Context, v: Boolean) { sp(c).edit().putBoolean("small", v).apply() }
    internal fun posY(c: Context): Int = sp(c).getInt("y", 0)
    internal fun savePos(c: Context, y: Int) { sp(c).edit().putInt("y", y).apply() }

    // позиция плашки на экране
    internal fun bubX(c: Context): Int = sp(c).getInt("bx", 0)
    internal fun bubY(c: Context): Int = sp(c).getInt("by", -1)
    internal fun saveBub(c: Context, x: Int, y: Int) {
        sp(c).edit().putInt("bx", x).putInt("by", y).apply()
    }

    /** Поднимет/снимет сервис по текущим условиям. Зови при любом изменении. */
    fun sync(c: Context) {
        val ctx = c.applicationContext
        // Example: enabled, permission granted and a track loaded, but the app on screen, gives
        // false, and a running service is stopped.
        val should = enabled(ctx) && canDraw(ctx) && Player.hasTrack && !appVisible
        val intent = Intent(ctx, MusicBubbleService::class.java)
        if (should) {
            if (service == null) {
                // runCatching swallows failures such as a refused start from the background, so
                // sync never throws.
                runCatching { ctx.startService(intent) }
            } else {
                service?.refresh()
            }
        } else {
            if (service != null) {
                // A failed stop is ignored, and the service reference is not cleared here.
                runCatching { ctx.stopService(intent) }
            }
        }
    }
}
