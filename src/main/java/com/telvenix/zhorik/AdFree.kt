/*
 * Switches off ads in one of two ways: the system Private DNS setting pointed at an AdGuard
 * hostname, or the local AdBlockVpn protection that AdBlockStart launches. isCommand recognises
 * the user's request, and handle then picks a route: report that blocking is already on, launch
 * AdBlockStart, show a dialog when given an Activity, or copy the host and open system settings.
 * show and showSimple build the dialogs, and showSimple can also stop AdBlockVpn. Each check reads
 * Settings.Global and AdBlockVpn.running afresh, so no state is cached here.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Убирает рекламу: через «Частный DNS» с фильтрующим DNS AdGuard
 * или через локальную защиту AdBlockVpn, которую запускает AdBlockStart.
 */
object AdFree {

    /**
     * The clipboard copy and the instruction text use this exact host, but isOn only checks that
     * the specifier contains "adguard".
     */
    const val HOST = "dns.adguard-dns.com"

    // Команда «убери рекламу» и её варианты.
    private val rx = Regex(
        "^(?:пожалуйста )?(?:убери|убрать|отключи|выключи|заблокируй|без|нет)\\s+" +
        "(?:всю )?реклам\\S*(?: пожалуйста)?\$" +
            "|^реклама\$" +
            "|^без рекламы\$"
    )

    /**
     * matches needs the whole trimmed string to fit and is case-sensitive. For example, "  убери
     * всю рекламу пожалуйста " matches, while "Убери рекламу" with a capital letter does not.
     */
    fun isCommand(t: String): Boolean = rx.matches(t.trim())

    fun isOn(c: Context): Boolean = try {
        // Only the "hostname" mode counts, so automatic or off modes return false even if a
        // specifier is stored.
        if (Settings.Global.getString(c.contentResolver, "private_dns_mode") == "hostname") {
            (Settings.Global.getString(c.contentResolver, "private_dns_specifier") ?: "").contains("adguard")
        } else false
    } catch (e: Throwable) {
        // Any failure while reading the settings is treated as "not enabled" rather than passed to
        // the caller.
        false
    }

    /** Реклама уже убрана: либо через «Частный DNS», либо работает AdBlockVpn. */
    fun on(c: Context): Boolean = isOn(c) || (getOneTap() && AdBlockVpn.running)

    /**
     * Отвечает на команду: запускает AdBlockStart, показывает диалог
     * или копирует адрес и открывает системные настройки.
     */
    fun handle(ctx: Context): String {
        if (on(ctx)) return "Реклама уже убрана."
        if (getOneTap()) {
            // A non-Activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
            ctx.startActivity(Intent(ctx, AdBlockStart::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return "Убираю рекламу. Если Android спросит разрешение — нажмите «ОК»."
        }
        if (ctx is Activity) {
            // The empty reply tells the caller that the dialog does the talking.
            show(ctx); return ""
        }
        // The host is copied before settings open, so the user can paste it there straight away.
        copyHost(ctx)
        openSettings(ctx)
        return "Открываю настройки. Найдите «Частный DNS», выберите «Имя хоста» " +
                "и вставьте адрес — я его уже скопировал."
    }

    private fun copyHost(c: Context) {
        try {
            // Clipboard errors are swallowed, so the reply still claims the address was copied.
            val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("DNS", HOST))
        } catch (_: Throwable) {}
    }

    // Открывает первый экран настроек, который удалось запустить.
    private fun openSettings(c: Context) {
        val screens = listOf(
            Intent("android.settings.PRIVATE_DNS_SETTINGS"),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        // Screens go from most to least specific. The loop stops at the first one that starts
        // without throwing, and if all three throw, nothing opens.
        for (i in screens) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val ok = try { c.startActivity(i); true } catch (e: Throwable) { false }
            if (ok) break
        }
    }

    /** Из активности: короткий диалог одного нажатия или подробная инструкция по «Частному DNS». */
    fun show(a: Activity) {
        // While one-tap mode is on, the simple toggle dialog replaces the instructions whenever
        // Private DNS is not set.
        if (getOneTap() && !isOn(a)) { showSimple(a); return }
        // Converts dp to pixels for this screen, so dp(22) gives 44 px at density 2.0.
        val dp = { n: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), a.resources.displayMetrics).toInt() }
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(8), dp(22), 0) }
        val txt = TextView(a).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            text = if (isOn(a)) {
                "✅ Уже включено. Реклама убрана во всех приложениях.\n\n" +
                        "Выключить: Настройки → Частный DNS → «Выкл»."
            } else {
                "Бесплатно и без программ — реклама пропадёт во всех приложениях и браузерах.\n\n" +
                        "1. Нажмите «Открыть настройки».\n" +
                        "2. Найдите «Частный DNS» (Samsung: Подключения → Другие настройки).\n" +
                        "3. Выберите «Имя хоста» и вставьте адрес — он уже скопирован:\n\n" +
                        "$HOST\n\n" +
                        "4. Нажмите «Сохранить».\n\n" +
                        "Если какой-то сайт перестанет открываться — там же выберите «Выкл»."
            }
        }
        box.addView(txt)
        val b = AlertDialog.Builder(a).setTitle("🚫 Без рекламы").setView(box)
        // The button is only offered while Private DNS is not yet set, since there is nothing to
        // configure otherwise.
        if (!isOn(a)) {
            b.setPositiveButton("Открыть настройки") { _, _ ->
                copyHost(a)
                Toast.makeText(a, "Адрес скопирован: $HOST", Toast.LENGTH_LONG).show()
                openSettings(a)
            }
        }
        // A null listener means "Закрыть" only dismisses the dialog.
        b.setNegativeButton("Закрыть", null).show()
    }

    /** Одно нажатие: включить/выключить, всё объяснено простым языком. */
    private fun showSimple(a: Activity) {
        // The state is read once when the dialog is built, and the dialog does not update if the
        // VPN state changes while it is open.
        val running = AdBlockVpn.running
        val b = AlertDialog.Builder(a)
        if (!running) {
            b.setTitle("🚫 Убрать рекламу?")
                .setMessage(
                    "Реклама пропадёт во всех приложениях и браузерах. Бесплатно.\n\n" +
                            "Android один раз спросит разрешение — нажмите «ОК». " +
                            "Вверху появится маленький значок ключа — это и есть защита."
                )
                .setPositiveButton("Да") { _, _ -> a.startActivity(Intent(a, AdBlockStart::class.java)) }
                .setNegativeButton("Нет", null)
        } else {
            b.setTitle("✅ Реклама убрана")
                .setMessage("Защита работает во всех приложениях.\n\nВыключить защиту?")
                .setPositiveButton("Да, выключить") { _, _ ->
                    AdBlockVpn.stop(a)
                    // The toast appears right after stop is called, without checking that the VPN
                    // actually stopped.
                    Toast.makeText(a, "Защита от рекламы выключена", Toast.LENGTH_LONG).show()
                }
                .setNegativeButton("Нет", null)
        }
        b.show()
    }

    // Режим одного нажатия включён всегда.
    private fun getOneTap(): Boolean {
        return true
    }
}
