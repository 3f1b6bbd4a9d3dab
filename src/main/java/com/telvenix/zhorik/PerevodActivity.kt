package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Переводчик — не отдельный модуль, а отдельное приложение (Perevod.apk,
 * пакет com.telvenix.perevod). Жорик только открывает его. Если
 * переводчика ещё нет на телефоне — Жорик знает, где его взять.
 */
object PerevodActivity {

    private const val PKG = "com.telvenix.perevod"
    private const val URL = "https://apps.example/zhorik/Perevod.apk"

    fun open(c: Context, text: String? = null) {
        val launch = c.packageManager.getLaunchIntentForPackage(PKG)
        if (launch != null) {
            // Если пришёл готовый текст — передаём как ACTION_SEND.
            if (!text.isNullOrBlank()) {
                launch.action = Intent.ACTION_SEND
                launch.type = "text/plain"
                launch.putExtra(Intent.EXTRA_TEXT, text)
                launch.setPackage(PKG)
            }
            // NEW_TASK is needed when c is not an Activity. runCatching drops any start failure,
            // and the method still returns without downloading.
            runCatching { c.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        Toast.makeText(
            c,
            "Переводчик теперь отдельное приложение «Перевод». Скачиваю…",
            Toast.LENGTH_LONG
        ).show()
        // If nothing can open the link, the toast is the only result.
        runCatching {
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Распознать «переведи …» в чистом тексте и открыть Переводчик. */
    fun handle(c: Context, text: String): Boolean {
        val trigger = Regex(
            "(?iu)^(?:жорик[,!]?\\s*)?" +
                "(?:(?:переведи|переводчик|перевод)(?![\\p{L}\\p{N}])|как (?:будет )?по[- ]?(?=\\p{L}+ски(?!\\p{L})))\\s*(.*)$"
        )
        val m = trigger.find(text.trim()) ?: return false
        // "Жорик, переведи: hello" gives "hello". A bare "переведи" gives an empty string, so the
        // translator opens without ACTION_SEND.
        open(c, m.groupValues[1].trim(' ', ':', ','))
        return true
    }
}
