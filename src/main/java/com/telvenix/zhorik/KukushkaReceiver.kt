package com.telvenix.zhorik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

/**
 * При смене пояса, времени, загрузке и обновлении переставляет расписание кукушки;
 * любой другой сигнал — ежечасный.
 */
class KukushkaReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // These events can shift the wall clock, so the schedule is rebuilt.
        when (i.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED -> Kukushka.schedule(c)
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // приём держится открытым, пока afterUpdate не закончит
                Kukushka.schedule(c)
                // goAsync() keeps the broadcast alive after onReceive returns; finish() is called
                // only from the callback.
                val pending = goAsync()
                WallRestore.afterUpdate(c.applicationContext) {
                    runCatching { pending.finish() }
                }
            }
            else -> {
                // ежечасный сигнал: wake-lock не дольше 30 с, отпускаем его по готовности
                val pending = goAsync()
                // If the wake lock cannot be created, the hourly work still runs without it.
                val lock = runCatching {
                    (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zhorik:kukushka")
                        .apply { acquire(30_000) }
                }.getOrNull()
                Kukushka.hourly(c.applicationContext) {
                    runCatching { lock?.release() }
                    runCatching { pending.finish() }
                }
            }
        }
    }
}
