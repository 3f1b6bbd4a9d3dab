package com.telvenix.zhorik

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class ZhorikApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before the ":crash" early return, so ctx is available in every process.
        ctx = applicationContext
        // Процессу ":crash" не нужны ни виджет, ни сеть, ни проверка крашей.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (Application.getProcessName() ?: "").endsWith(":crash")) return
        installCrashCatcher()
        registerActivityLifecycleCallbacks(InsetsLifecycleCallbacks())
        // Обновить виджет выключения экрана, если он добавлен на рабочий стол.
        runCatching {
            val mgr = AppWidgetManager.getInstance(this)
            val ids = mgr.getAppWidgetIds(ComponentName(this, ScreenOffWidget::class.java))
            // onUpdate is called directly so widgets already on the home screen get refreshed on
            // every app start.
            if (ids.isNotEmpty()) ScreenOffWidget().onUpdate(this, mgr, ids)
        }
        NetGuard.start(this)
        // Must run before showSavedCrash so a fresh exit record is shown on this same start.
        saveExitInfo()         // ловит крэши, которых перехват ниже не увидит
        showSavedCrash()       // если прошлый заход помер — показать и стереть за один проход
    }

    private fun installCrashCatcher() {
        // Ловим свои падения: текст → журнал → CrashActivity, затем прежний обработчик.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The earlier handler is still called afterwards, so the platform's normal crash handling
        // continues.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val txt = "Поток: ${t.name}\n" + Log.getStackTraceString(e)
                // commit, не apply: запись должна успеть до смерти процесса.
                getSharedPreferences("crash", MODE_PRIVATE)
                    .edit().putString("last", txt.take(6000)).commit()
                // CLEAR_TASK drops the crashed task's activities, leaving CrashActivity alone.
                startActivity(
                    Intent(this, CrashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("txt", txt.take(6000))
                )
                Thread.sleep(400)   // дать ActivityManager принять окно до смерти процесса
            }
            prev?.uncaughtException(t, e)
        }
    }

    /**
     * Системный журнал причин выхода (Android 11+) — след падений, которые
     * ловушка выше не видит: нативные, ANR, убийство системой. Берём только выходы
     * из-за сбоев и только если такой след ещё не показывали.
     */
    private fun saveExitInfo() {
        if (Build.VERSION.SDK_INT < 30) return
        runCatching {
            val sp = getSharedPreferences("crash", MODE_PRIVATE)
            val mgr = getSystemService(ActivityManager::class.java)
            val exits = mgr.getHistoricalProcessExitReasons(packageName, 0, 3)
                .filter { it.reason in setOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, ApplicationExitInfo.REASON_SIGNALED) }
            if (exits.isEmpty()) return
            val newest = exits[0]
            // "last" is removed only after it is displayed, so a non-null value here means that
            // record has not been shown yet.
            if (sp.getString("last", null) != null) {   // уже показан след ловушки — не затирать
                sp.edit().putLong("seen", newest.timestamp).apply()
                return
            }
            // "seen" holds the newest timestamp already reported, so each exit is reported once.
            if (sp.getLong("seen", 0L) >= newest.timestamp) return   // этот крэш уже показывали
            val txt = buildString {
                append("Журнал Android: причина выхода\n")
                for (e in exits) {
                    append("reason=").append(e.reason).append(" status=").append(e.status)
                        .append(" proc=").append(e.processName).append('\n')
                    append(e.description ?: "").append('\n')
                    runCatching {
                        // Для некоторых выходов система отдаёт трейс — берём его начало.
                        e.traceInputStream?.use { it.bufferedReader().readText() }?.take(1500)?.let {
                            append(it).append('\n')
                        }
                    }
                    append("--\n")
                }
            }
            sp.edit().putString("last", txt.take(6000)).putLong("seen", newest.timestamp).apply()
        }
    }

    /** Показать сохранённый крэш в понятном экране один раз и стереть его. */
    private fun showSavedCrash() {
        val sp = getSharedPreferences("crash", MODE_PRIVATE)
        val txt = sp.getString("last", null) ?: return
        runCatching {
            startActivity(
                Intent(this, CrashActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("txt", txt)
            )
            // Removed only if startActivity did not throw; otherwise the record stays for the next
            // start.
            sp.edit().remove("last").apply()
        }
    }

    companion object {
        /** Application context для кода без Activity. */
        @Volatile var ctx: Context? = null
    }
}
