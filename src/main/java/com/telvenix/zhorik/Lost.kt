/*
 * Implements an SMS-driven lost-phone feature: a settings dialog stores an on flag, a secret
 * phrase, a contact number and a reward text in private preferences, and an incoming SMS handler
 * reads them back. handleSms accepts a message only when the feature is on, the first word is the
 * command word and every word of the phrase appears somewhere in the body. The handler then
 * replies with the location, raises the lost screen with or without a siren, or both. Replies go
 * out through SmsManager, and the lost screen is opened directly and also through a full-screen
 * notification.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat

import java.util.Locale

/**
 * «Найди телефон» — через СМС. Хозяин заранее задаёт тайное слово и номер
 * для связи. С любого другого телефона можно прислать команду с тайным словом,
 * и телефон сообщит, где он, включит сирену или попросит вернуть его.
 *
 * Команды: «жорик где», «жорик сирена», «жорик потерян».
 */
object Lost {

    private const val PREFS_NAME = "lost"
    /**
     * Main-thread handler used for the delayed location follow-ups; its pending posts live only as
     * long as the process.
     */
    private val main = Handler(Looper.getMainLooper())
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun on(c: Context) = prefs(c).getBoolean("on", false)
    fun code(c: Context) = prefs(c).getString("code", "") ?: ""
    fun owner(c: Context) = prefs(c).getString("owner", "") ?: ""
    fun reward(c: Context) = prefs(c).getString("reward", "") ?: ""

    /**
     * Values are trimmed before storing, so the length check in handleSms sees the same string the
     * dialog validated.
     */
    fun save(c: Context, on: Boolean, code: String, owner: String, reward: String) {
        prefs(c).edit().putBoolean("on", on)
            .putString("code", code.trim()).putString("owner", owner.trim())
            .putString("reward", reward.trim()).apply()
    }

    /** Нижний регистр, «ё» → «е», разбиение на слова по разделителям. */
    private fun norm(s: String) = s.lowercase(Locale.ROOT).replace('ё', 'е').split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }

    /**
     * Обрабатывает пришедшее СМС.
     * Возвращает true, если это была наша команда.
     */
    fun handleSms(c: Context, from: String, body: String): Boolean {
        // Rejects everything when the feature is off or the stored phrase is under 3 characters,
        // matching the minimum the dialog enforces when enabling.
        if (!on(c) || code(c).length < 3) return false
        // Example: "Жорик, ГДЕ Масяня!" normalises to [жорик, где, масяня]; punctuation and case
        // no longer matter.
        val words = norm(body)
        if (words.isEmpty()) return false
        // Команда начинается со слова «жорик».
        if (words[0] != "жорик" && words[0] != "zhorik") return false
        val phrase = norm(code(c))
        // containsAll ignores order and position, so with phrase "Масяня" both "жорик где масяня"
        // and "жорик масяня где" pass.
        if (phrase.isEmpty() || !words.containsAll(phrase)) return false // не знает слово

        // The second word picks the command; it is missing only for a one-word body, and that case
        // falls back to the where command.
        val rest = words.getOrNull(1) ?: "где"
        val app = c.applicationContext
        when {
            // Prefix match accepts inflected forms such as "сирену" or "сирены"; any unmatched
            // word, including the phrase itself, lands in the else branch.
            rest.startsWith("сирен") || rest == "siren" -> {
                show(app, true)
                reply(app, from, "Жорик: включил сирену на 60 секунд.")
                sendPlace(app, from)
            }
            // The lost command shows the screen without the siren and still sends the location,
            // but sends no separate confirmation text.
            rest.startsWith("потер") || rest == "lost" -> {
                show(app, false)
                sendPlace(app, from)
            }
            else -> { // где
                sendPlace(app, from, true)
            }
        }
        return true
    }

    /** Где телефон сейчас — а при follow ещё через 3 и 10 минут. */
    private fun sendPlace(c: Context, to: String, follow: Boolean = false) {
        // The first reply is sent even when loc is null, so the sender always gets an answer; the
        // follow-ups below reply only with a non-null fix.
        Sos.locate(c, true) { loc ->
            reply(c, to, "Жорик: телефон здесь. " + Sos.where(loc))
        }
        // Both delays count from now, not from each other: 3 × 60000 = 180000 ms and 10 × 60000 =
        // 600000 ms after the command.
        if (follow) listOf(3, 10).forEach { min ->
            main.postDelayed({
                Sos.locate(c, true) { loc ->
                    if (loc != null) reply(c, to, "Жорик, через $min мин: " + Sos.where(loc))
                }
            }, min * 60_000L)
        }
    }

    internal fun reply(c: Context, to: String, text: String) {
        // Any failure, such as a missing SMS permission, is swallowed, so callers never see an
        // error and the reply is simply not sent.
        runCatching {
            val m = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // API 31
                c.getSystemService(SmsManager::class.java) else @Suppress("DEPRECATION") SmsManager.getDefault()
            // divideMessage splits long texts into parts so a long location message still goes out
            // as one multipart SMS.
            m.sendMultipartTextMessage(to, null, m.divideMessage(text), null, null)
        }
    }

    /**
     * Экран на весь экран: «Этот телефон потерян». Заодно ставится
     * уведомление с full-screen-intent на тот же экран.
     */
    fun show(c: Context, siren: Boolean) {
        val app = c.applicationContext
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        val open = Intent(app, LostActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("siren", siren)
        // Started directly first; if the system blocks a background start, the full-screen
        // notification below is the second route to the same screen.
        runCatching { app.startActivity(open) }
        runCatching {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("lost", "Найди телефон", NotificationManager.IMPORTANCE_HIGH))
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request
            // code 77, so the siren flag from the latest command is the one delivered.
            val pi = PendingIntent.getActivity(app, 77, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Reusing notification id 77 replaces any earlier lost notification instead of
            // stacking a new one.
            nm.notify(77, NotificationCompat.Builder(app, "lost")
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle("📱 Этот телефон потерян")
                .setContentText("Пожалуйста, верните его хозяину")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true).setContentIntent(pi).setOngoing(true).build())
        }
    }

    fun setup(a: Activity) {
        // Converts density-independent pixels to screen pixels for the current display, for
        // example 20 dp becomes 40 px at density 2.
        val dp = { v: Int -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), a.resources.displayMetrics).toInt() }
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(8)) }

        val enable = CheckBox(a).apply { text = "Включить «Найди телефон»"; isChecked = on(a); textSize = 18f }
        val code = field(a, "Тайное слово, например: Масяня", Lost.code(a))
        val owner = field(a, "Телефон для связи (другой номер: жены, друга)", Lost.owner(a), digits = true)
        val reward = field(a, "Например: Верните, пожалуйста, — вознаграждение 50 €", Lost.reward(a))

        box.addView(label(a, dp, "Если телефон потеряли или украли — с любого другого телефона отправьте SMS на свой номер:"))
        box.addView(label(a, dp, "ЖОРИК ГДЕ <слово> — пришлёт карту, где телефон (и ещё через 3 и 10 мин)\n" +
            "ЖОРИК СИРЕНА <слово> — громкая сирена 60 секунд, даже без звука\n" +
            "ЖОРИК ПОТЕРЯН <слово> — на экране просьба вернуть за вознаграждение", 15f, bold = true))
        // The warning about unavailable SMS commands appears only when smsSupported is false.
        if (!smsSupported) box.addView(label(a, dp,
            "⚠️ В версии из Google Play SMS-команды недоступны (так требует Google). " +
            "Скачайте Жорика с сайта downloads.example/app — там они есть. " +
            "Здесь работает Google «Найти устройство» ниже.", 14f))
        box.addView(enable)
        box.addView(label(a, dp, "Тайное слово", 14f, true)); box.addView(code)
        box.addView(label(a, dp, "Кому звонить нашедшему", 14f, true)); box.addView(owner)
        box.addView(label(a, dp, "Надпись на экране (вознаграждение)", 14f, true)); box.addView(reward)

        box.addView(label(a, dp,
            "🔒 Заблокировать или стереть телефон, если украли: Google «Найти устройство». " +
            "Откройте с любого компьютера или телефона google.com/android/find и войдите в свой Google-аккаунт. " +
            "Там же — планшет. Для компьютера Windows: account.microsoft.com/devices, для iPhone и Mac: icloud.com/find.", 14f))

        // Содержимое может быть длиннее экрана — диалог прокручиваем.
        val scroll = ScrollView(a).apply { addView(box) }
        AlertDialog.Builder(a).setTitle("🔎 Найди телефон")
            .setView(scroll)
            .setPositiveButton("Сохранить") { _, _ ->
                if (enable.isChecked && code.text.toString().trim().length < 3) {
                    // Returning here skips saving, so the previous settings stay in place.
                    Toast.makeText(a, "Тайное слово — хотя бы 3 буквы", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                save(a, enable.isChecked, code.text.toString(), owner.text.toString(), reward.text.toString())
                // The permission request follows save, so settings persist even if the user
                // declines.
                if (enable.isChecked && smsSupported) SmsPerm.ask(a) // сразу спросим разрешение на СМС
                // The confirmation shows the exact test command to send, built from the trimmed
                // phrase.
                Toast.makeText(a, if (enable.isChecked) "✅ Включено. Проверьте: с другого телефона пришлите «ЖОРИК ГДЕ ${code.text.toString().trim()}»" else "Выключено", Toast.LENGTH_LONG).show()
            }
            .setNeutralButton("Найти устройство Google") { _, _ ->
                kotlin.runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/android/find"))) }
            }
            .setNegativeButton("Показать экран") { _, _ -> show(a, false) }
            .show()
    }

    /** Доступны ли в этой сборке SMS-команды. */
    val smsSupported: Boolean get() = true

    private fun label(a: Activity, dp: (Int) -> Int, s: String, size: Float = 16f, bold: Boolean = false) = TextView(a).apply {
        text = s; textSize = size; if (bold) typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(6), 0, dp(4))
    }

    /**
     * Creates a prefilled text field; digits switches it to a phone-number keyboard.
     */
    private fun field(a: Activity, hint: String, v: String, digits: Boolean = false) = EditText(a).apply {
        this.hint = hint; setText(v)
        if (digits) inputType = android.text.InputType.TYPE_CLASS_PHONE
    }
}
