package com.telvenix.zhorik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * Открывает приложение будильника на телефоне, по очереди пробуя несколько способов,
 * и сразу закрывается.
 */
class AlarmOpenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The || stops at the first intent that starts, so later options are tried only if earlier
        // ones fail.
        val ok =
            // 1) Стандартное действие «открыть будильник».
            tryStart(Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // 2) Samsung: прямой выход на свой пакет будильника.
                || tryStart(packageManager.getLaunchIntentForPackage("com.sec.android.app.clockpackage")?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // 3) Google-часы.
                || tryStart(packageManager.getLaunchIntentForPackage("com.google.android.deskclock")?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // 4) Крайний случай — общий «поставить будильник».
                || tryStart(Intent(android.provider.AlarmClock.ACTION_SET_ALARM).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        if (!ok) {
            Toast.makeText(this, "Не нашёл приложение будильника на телефоне", Toast.LENGTH_LONG).show()
        }
        // The activity finishes in every case, so it never stays on screen; the zero transition
        // removes the closing animation.
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * A null launch intent, from a package that is not installed, counts as failure, as does any
     * exception from startActivity.
     */
    private fun tryStart(i: Intent?): Boolean {
        if (i == null) return false
        return try { startActivity(i); true } catch (_: Throwable) { false }
    }
}
