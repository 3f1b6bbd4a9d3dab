/*
 * Keeps the SOS bubble's on/off flag and its last screen position in private preferences. sync
 * starts or stops SosBubbleService to match the flag and the overlay permission, and setEnabled
 * writes the flag before syncing so that the service sees the new value.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Налаштування плаваючої кнопки SOS на екрані. */
object SosBubble {
    private const val PREFS_NAME = "zhorik_bubble"
    private fun sp(c: Context): SharedPreferences = c.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    fun enabled(c: Context) = sp(c).getBoolean("on", false)
    fun canDraw(c: Context) = Settings.canDrawOverlays(c)
    fun setEnabled(c: Context, on: Boolean) {
        sp(c).edit().putBoolean("on", on).apply()
        sync(c)
    }
    fun sync(c: Context) {
        val app = c.applicationContext
        val i = Intent(app, SosBubbleService::class.java)
        if (enabled(app) && canDraw(app))
            // If starting in the foreground fails, a plain startService is tried instead, and
            // errors from either call are swallowed.
            runCatching { ContextCompat.startForegroundService(app, i) }.onFailure {
                runCatching { app.startService(i) }
            }
        else
            runCatching { app.stopService(i) }
    }

    internal fun savePos(c: Context, x: Int, y: Int) =
        sp(c).edit().putInt("x", x).putInt("y", y).apply()
    internal fun posX(c: Context) = sp(c).getInt("x", 0)
    /**
     * The defaults are in pixels, and the service clamps them onto the screen before use.
     */
    internal fun posY(c: Context) = sp(c).getInt("y", 400)
}
