/*
 * Stores the Zello channel and link in private preferences, recognises spoken requests for the
 * radio, and builds an SMS tail from the stored values. open checks installation first and sends
 * the user to install() if Zello is missing. Otherwise it copies the channel to the clipboard,
 * tries the saved link inside Zello, then falls back to Zello's launcher, returning a message to
 * show the user.
 */
package com.telvenix.zhorik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

/**
 * Рация Zello — внешнее приложение. Здесь хранятся канал и ссылка на него,
 * распознаётся голосовая команда («включи рацию») и Zello открывается на этом телефоне
 * (или предлагается его установка).
 */
object Zello {
    const val PKG = "com.loudtalks"
    const val DEFAULT_CHANNEL = ""

    private const val PREFS_NAME = "zhorik_zello"
    /**
     * Going through the application context means any Context passed in reads the same store.
     */
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun channel(c: Context): String = sp(c).getString("channel", DEFAULT_CHANNEL) ?: DEFAULT_CHANNEL
    fun link(c: Context): String = sp(c).getString("link", "") ?: ""
    fun inSms(c: Context): Boolean = sp(c).getBoolean("inSms", true)

    /**
     * Trimming here lets the isBlank checks elsewhere treat whitespace-only input as unset;
     * apply() writes asynchronously.
     */
    fun save(c: Context, channel: String, link: String, inSms: Boolean) {
        sp(c).edit()
            .putString("channel", channel.trim())
            .putString("link", link.trim())
            .putBoolean("inSms", inSms)
            .apply()
    }

    /**
     * getPackageInfo throws when the package is absent, and any exception counts as not installed.
     */
    fun installed(c: Context): Boolean = try {
        c.packageManager.getPackageInfo(PKG, 0); true
    } catch (e: Exception) { false }

    private val cmdRx = Regex("""^(?:пожалуйста )?(?:(?:включи|открой|запусти|дай|нужна|давай)\s+)?(?:рацию|рация|зелло|зело|zello|зеллу)(?:\s+пожалуйста)?$""")

    /**
     * Only trim is applied and the pattern is case-sensitive and anchored, so "включи рацию"
     * matches but "Включи рацию" or "включи рацию на кухне" do not.
     */
    fun isCommand(norm: String): Boolean = cmdRx.matches(norm.trim())

    /** Хвостик для SMS: если связь пропадёт — рация Zello, канал и ссылка. */
    fun smsLine(c: Context): String {
        if (!inSms(c)) return ""
        val ch = channel(c)
        val lk = link(c)
        if (ch.isBlank() && lk.isBlank()) return ""
        // With channel "дом" and a link L, where becomes ", канал «дом»: L"; with only the link it
        // is ": L".
        val where = buildString {
            if (ch.isNotBlank()) append(", канал «").append(ch).append("»")
            if (lk.isNotBlank()) append(": ").append(lk)
        }
        return " Если связь пропадёт — рация Zello$where."
    }

    /** Открываем Zello на этом телефоне: копируем канал в буфер, ведём к кнопке разговора. */
    fun open(c: Context): String {
        val app = c.applicationContext
        // When Zello is missing, only the store is opened and nothing else is attempted.
        if (!installed(app)) {
            install(app)
            return "Рации Zello на телефоне нет. Открываю установку — это бесплатно."
        }
        val lk = link(app)
        val ch = channel(app)
        // The copy happens before any launch, so the name is ready even when only the plain
        // launcher opens.
        if (ch.isNotBlank()) copy(app, ch)
        if (lk.isNotBlank()) {
            // setPackage restricts the link to Zello; if startActivity throws, runCatching reports
            // failure and control falls through to the launcher path.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(lk)).setPackage(PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { app.startActivity(i) }.isSuccess) {
                return "Открываю рацию Zello${if (ch.isNotBlank()) ", канал $ch." else "."} Нажмите большую кнопку и говорите."
            }
        }
        val i = app.packageManager.getLaunchIntentForPackage(PKG)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (i != null && runCatching { app.startActivity(i) }.isSuccess) {
            return "Открываю рацию Zello." +
                (if (ch.isNotBlank()) " Название канала $ch я скопировал — найдите его в поиске каналов." else " Канал можно задать в «Защита и SOS».")
        }
        return "Не получилось открыть Zello."
    }

    fun install(c: Context) {
        val app = c.applicationContext
        // The market scheme is tried first; if no app handles it, the website opens instead, and a
        // failure there is ignored.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PKG")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (runCatching { app.startActivity(i) }.isFailure) {
            runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://zello.com/")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /**
     * Clipboard errors are swallowed, so copying never stops open.
     */
    private fun copy(c: Context, t: String) {
        runCatching {
            val cb = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("Zello", t))
        }
    }

    /** Короткое сообщение на экране. */
    fun toast(c: Context, t: String) = Toast.makeText(c, t, Toast.LENGTH_LONG).show()
}
