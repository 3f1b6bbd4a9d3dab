/*
 * Routes a short VPN request to Proton VPN: isCommand recognises the phrase, and handle or show
 * check whether the package is installed, then either launch it or open its Play Store page. show
 * asks first in a dialog and warns when AdBlockVpn is running.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

/** VPN через Proton VPN (бесплатный, Швейцария, без рекламы).
 *  На Android только ОДИН VPN одновременно — пока работает наш AdBlockVpn,
 *  включение другого VPN его выключит. */
object Vpn {
    /**
     * Used for the install check, the launch intent and both store links.
     */
    const val PKG = "ch.protonvpn.android"

    // «(пожалуйста) включи/открой/запусти/поставь/нужен/дай впн (пожалуйста)» — короткая команда
    private val rx = Regex(
        "^(?:пожалуйста )?(?:включи|включить|открой|запусти|поставь|нужен|дай)?\\s*" +
            "(?:впн|vpn|вэпээн|ви пи эн)(?: пожалуйста)?\$")

    /**
     * The whole trimmed text must match, e.g. "включи vpn пожалуйста" matches but "включи vpn на
     * час" does not.
     */
    fun isCommand(t: String) = rx.matches(t.trim())

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun installed(c: Context) =
        runCatching { c.packageManager.getPackageInfo(PKG, 0); true }.getOrDefault(false)

    /** Если Proton уже стоит — открыть, иначе Play. */
    fun handle(ctx: Context): String =
        if (installed(ctx)) { open(ctx); "Открываю Proton VPN — нажмите «Подключить»." }
        else { install(ctx); "Открываю установку бесплатного Proton VPN — нажмите «Установить»." }

    private fun open(c: Context) {
        // If the package has no launch intent, nothing is started.
        c.packageManager.getLaunchIntentForPackage(PKG)
            ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    private fun install(c: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
        val m = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PKG"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no app handles the market: link, the same page is opened over https instead.
        runCatching { c.startActivity(m) }.onFailure {
            c.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$PKG"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Диалог «🛡 Включить VPN?»: открываем Proton или ставим, если его нет. */
    fun show(a: Activity) {
        // Checked once when the dialog is built, so the button acts on this value.
        val have = installed(a)
        val warn = if (AdBlockVpn.running)
            "\n\nНа время VPN Android выключит нашу защиту от рекламы: одновременно работает только один VPN." else ""
        AlertDialog.Builder(a)
            .setTitle("🛡 Включить VPN?")
            .setMessage((if (have)
                "Откроется Proton VPN. Нажмите там большую кнопку «Подключить» — и интернет пойдёт через защищённый сервер."
            else
                "Жорик поставит бесплатный Proton VPN из Швейцарии — без рекламы и без ограничений по времени.\n\n" +
                "1. Нажмите «Установить».\n2. Откройте программу и войдите (можно через Google).\n" +
                "3. Нажмите «Подключить».\n\nДальше включать — этой же кнопкой.") + warn)
            .setPositiveButton("Да") { _, _ ->
                if (have) open(a) else install(a)
            }
            .setNegativeButton("Нет", null).show()
    }
}
