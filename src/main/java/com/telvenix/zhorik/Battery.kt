/*
 * Keeps an on/off flag in the "battery" preferences and offers two actions that do not read it.
 * apply goes through installed packages and asks the system to kill background processes. It skips
 * this app, system apps and any package whose name contains a KEEP word. openSaver opens the
 * battery saver settings only when power save mode is off.
 */
package com.telvenix.zhorik

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.PowerManager
import android.provider.Settings

object Battery {
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("battery", Context.MODE_PRIVATE)

    fun on(c: Context) = sp(c).getBoolean("on", false)
    fun set(c: Context, v: Boolean) { sp(c).edit().putBoolean("on", v).apply() }

    // пакеты, которые никогда не завершаем
    private val KEEP = listOf("zello", "dialer", "telecom", "phone", "contacts",
        "mms", "messaging", "messages", "sms", "maps", "whatsapp", "telegram",
        "viber", "signal", "camera")

    /** Просим фоновые приложения завершиться; возвращает, скольким отправили запрос. */
    fun apply(c: Context): Int {
        var killed = 0
        try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pm = c.packageManager
            for (app in pm.getInstalledApplications(0)) {
                if (app.packageName == c.packageName) continue
                if ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
                // The match is a case-insensitive substring test, so any package name containing
                // "phone" or "maps" is spared too.
                if (KEEP.any { app.packageName.contains(it, true) }) continue
                am.killBackgroundProcesses(app.packageName)
                // The count is of requests sent, not of processes actually stopped.
                killed++
            }
        } catch (e: Throwable) { } // при ошибке возвращаем, сколько успели
        return killed
    }

    /** Открыть экран «Экономия батареи», если режим экономии ещё выключен. */
    fun openSaver(c: Context) {
        try {
            val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
            // If saver mode is already on, nothing is opened. A missing settings screen is
            // swallowed by the catch.
            if (!pm.isPowerSaveMode) {
                c.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Throwable) { }
    }
}
