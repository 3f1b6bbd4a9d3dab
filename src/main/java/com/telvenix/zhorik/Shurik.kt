package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Открывает в приложении Claude сохранённые чаты Шурика и Ляли.
 */
object Shurik {

    private const val KEY = "shurikUrl"   // ключ ссылки на чат Шурика в SharedPreferences
    private const val KEY_L = "lyalyaUrl" // ключ ссылки на чат Ляли
    const val PKG = "com.anthropic.claude"
    // Зов Шурика: необязательный глагол, имя в любом падеже,
    // «пожалуйста» в начале или в конце.
    private val shurikRx = Regex("^(?:пожалуйста )?(?:(?:позови|открой|включи|давай|зови|хочу к|к|свяжи с|соедини с)\\s+)?(?:шурик|шурика|шурику|шуриком)(?: пожалуйста)?$")

    // То же для Ляли.
    private val lyalyaRx = Regex("^(?:пожалуйста )?(?:(?:позови|открой|включи|давай|зови|хочу к|к|свяжи с|соедини с)\\s+)?(?:ляля|лялю|ляле|лялей)(?: пожалуйста)?$")

    /** Текст — зов Шурика или Ляли. */
    fun isCommand(t: String) = shurikRx.matches(t.trim()) || lyalyaRx.matches(t.trim())

    /**
     * The application context keeps one shared store whether called from an activity or elsewhere.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)

    /**
     * Gives an empty string when nothing is saved, never null.
     */
    fun link(c: Context, lyalya: Boolean = false) = prefs(c).getString(if (lyalya) KEY_L else KEY, "") ?: ""

    /** Сохранить ссылку на чат. */
    fun save(c: Context, url: String, lyalya: Boolean = false) {
        prefs(c).edit().putString(if (lyalya) KEY_L else KEY, url.trim()).apply()
    }

    /**
     * Команда из чата → открыть чат Ляли, если звали её, иначе чат Шурика.
     */
    fun handle(ctx: Context, t: String): String {
        // Only Lyalya's pattern is checked, so any other text opens Shurik's chat.
        val lyalya = lyalyaRx.matches(t.trim())
        return open(ctx, lyalya)
    }

    private fun who(l: Boolean) = if (l) "Лялю" else "Шурика"

    /**
     * Открыть чат. Если ссылка сохранена — идём напрямую.
     * Если нет — в Activity показываем окно настройки, иначе открываем Claude.
     */
    fun open(ctx: Context, lyalya: Boolean = false): String {
        val url = link(ctx, lyalya)
        if (url.isNotBlank()) {
            // Pereryv starts only after the chat actually opened.
            return if (openUrl(ctx, url)) {
                // Ошибка перерыва не мешает открытию чата.
                runCatching { com.telvenix.zhorik.Pereryv.start(ctx, lyalya) }
                "Открываю ${who(lyalya)}."
            }
            else "Не получилось открыть чат."
        }
        // Если мы в самом приложении (есть Activity) — не открываем Claude-в-пустоту,
        // а показываем окно настройки, где можно запомнить чат.
        if (ctx is Activity) {
            setup(ctx, lyalya)
            // An empty reply means the setup dialog takes the place of a message.
            return ""
        }
        val fallback = if (lyalya) "https://claude.ai/new" else "https://claude.ai/recents"
        return if (openUrl(ctx, fallback))
            "Открываю Claude. Чтобы сразу попадать в свой чат, нажмите в Жорике кнопку и вставьте ссылку на чат."
        else "Не получилось открыть Claude."
    }

    /**
     * Окно настройки: вставить ссылку на свой чат, сохранить и открыть его.
     */
    fun setup(activity: Activity, lyalya: Boolean = false) {
        val dp = { v: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt() }

        // Ссылка из буфера обмена; пустая, если буфер недоступен.
        val clip = try {
            // Catches a missing service and also an empty clip, where getItemAt(0) may throw.
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.primaryClip?.getItemAt(0)?.text?.toString()
        } catch (_: Throwable) { null } ?: ""

        val who = if (lyalya) "Лялей" else "Шуриком"
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val intro = TextView(activity).apply {
            text = "Как сделать, чтобы кнопка сразу открывала ваш чат с $who:\n" +
                   "1. Откройте claude.ai в браузере Chrome и зайдите в нужный чат.\n" +
                   "2. Нажмите на адресную строку и скопируйте адрес (claude.ai/chat/…).\n" +
                   "3. Вернитесь сюда — адрес вставится сам — и нажмите «Сохранить и открыть».\n\n" +
                   "Можно и проще: «Новый чат» — память Claude всё равно помнит главное о вас.\n" +
                   "(«Поделиться» в приложении Claude даёт только копию чата, она не подходит.)"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }; col.addView(intro)
        // Ссылку другого чата из буфера не подставляем.
        val other = link(activity, !lyalya)
        val field = EditText(activity).apply {
            hint = "https://claude.ai/…"
            // Prefill from the clipboard only if it looks like a Claude link and is not the other
            // person's saved chat. Otherwise show this chat's current link, or nothing if none is
            // saved.
            setText(if (clip.contains("claude.ai") && clip.trim() != other) clip.trim() else link(activity, lyalya))
        }; col.addView(field)
        val ab = AlertDialog.Builder(activity)
            .setTitle(if (lyalya) "🌸 Чат с Лялей" else "🤖 Чат с Шуриком")
            .setView(col)
            .setPositiveButton("Сохранить и открыть") { _, _ ->
                val url = field.text.toString().trim()
                // The only check is that the link contains claude.ai, and it is saved before
                // opening.
                if (url.contains("claude.ai")) { save(activity, url, lyalya); openUrl(activity, url) }
                else Toast.makeText(activity, "Нужна ссылка на чат из Claude (claude.ai/…)", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Отмена", null)
        if (lyalya) ab.setNeutralButton("Новый чат") { _, _ ->
            openUrl(activity, "https://claude.ai/new")
        } else ab.setNeutralButton("Открыть Claude") { _, _ ->
            openUrl(activity, "https://claude.ai/recents")
        }
        ab.show()
    }

    // ── распознали ссылку: спросить, чей это чат, и запомнить ──
    fun askWhose(activity: Activity, url: String, done: () -> Unit) {
        // The buttons and back or outside-tap cancel each call done once, so the caller always
        // continues.
        AlertDialog.Builder(activity)
            .setTitle("Чей это чат?")
            .setMessage(url)
            .setPositiveButton("🤖 Шурика") { _, _ ->
                save(activity, url, false)
                Toast.makeText(activity, "🤖 Чат Шурика запомнен.", Toast.LENGTH_LONG).show()
                done()
            }
            .setNeutralButton("🌸 Ляли") { _, _ ->
                save(activity, url, true)
                Toast.makeText(activity, "🌸 Чат Ляли запомнен.", Toast.LENGTH_LONG).show()
                done()
            }
            .setNegativeButton("Отмена") { _, _ -> done() }
            .setOnCancelListener { done() }
            .show()
    }

    /** Intent на чат Шурика в приложении Claude; иначе запуск Claude или любой клиент. */
    fun windowIntent(ctx: Context): Intent {
        val u = link(ctx)
        // With no saved link, the recents page is used instead.
        val url = if (u.isBlank()) "https://claude.ai/recents" else u
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(PKG)
        // If the Claude app cannot take the link, fall back to its launcher, then to any app that
        // handles the URL.
        return if (i.resolveActivity(ctx.packageManager) != null) i
               else ctx.packageManager.getLaunchIntentForPackage(PKG) ?: Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    private fun openUrl(ctx: Context, url: String): Boolean {
        val app = ctx.applicationContext
        // NEW_TASK is needed because all starts use the application context. The Claude attempt
        // gets a copy, so the last fallback stays unrestricted to any handler.
        val base = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // сначала прямо в приложение Claude
        val ok = runCatching { app.startActivity(Intent(base).setPackage(PKG)); true }.getOrDefault(false)
        if (ok) return true
        val launch = app.packageManager.getLaunchIntentForPackage(PKG)
        // A generic page gets the same result from the launcher, but a specific chat link would
        // lose its target there, so it goes to any browser instead.
        if (launch != null && (url.endsWith("/new") || url.endsWith("/recents")))
            return runCatching { app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false)
        return runCatching { app.startActivity(base); true }.getOrDefault(false) // любой клиент/браузер
    }
}
