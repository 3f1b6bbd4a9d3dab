/*
 * Shows a full-screen prompt that guides the user after a suspicious call, message or threat, and
 * can appear over the lock screen. The mode string from the launching intent picks one page colour
 * and one of three entry screens. Each screen rewrites the shared title and info views, replaces
 * the button column and queues a spoken version. In call mode the user's answer opens a second
 * screen, which first reports that answer through Moshennik. Failed dial or browser launches are
 * swallowed, and on destroy the speaker is shut down before Moshennik.done is called.
 */
package com.telvenix.zhorik

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Экран с подсказками при звонке, SMS или шантаже мошенников.
 * Крупные кнопки, простые слова, ничего не надо читать мелким шрифтом.
 */
class MoshennikActivity : AppCompatActivity() {

    /**
     * Nullable because it is created partway through onCreate; the delayed callback in say and
     * onDestroy both use a safe call, so a null speaker just means no speech and no shutdown.
     */
    private var speaker: Speaker? = null
    /**
     * These views are built in onCreate, and every screen method writes to them, so those methods
     * must only run after onCreate has created them.
     */
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var buttons: LinearLayout

    /**
     * Read fresh from the intent on each access; a missing intent or extra falls back to
     * MODE_CALL, and an unknown value also reaches the call screen through the else branches
     * below.
     */
    private val mode: String
        get() = intent?.getStringExtra(EXTRA_MODE) ?: MODE_CALL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        // setShowWhenLocked and setTurnScreenOn exist only from API 27; the window flags below are
        // added on every version, so older devices get the same behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )

        val statusColor = when (mode) {
            MODE_BLACKMAIL -> "#4A148C"
            MODE_SMS -> "#E65100"
            else -> "#0D47A1"
        }
        window.statusBarColor = Color.parseColor(statusColor)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Padding values here and in the views below are raw pixels, not density-scaled units.
            setPadding(48, 64, 48, 64)
        }

        title = TextView(this).apply {
            textSize = 30f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 8)
        }
        info = TextView(this).apply {
            textSize = 21f
            setTextColor(Color.WHITE)
            setPadding(0, 16, 0, 24)
        }
        buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        root.addView(title)
        root.addView(info)
        root.addView(buttons)

        // The scroll view lets the long info text plus the button column fit on small screens.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(statusColor))
            addView(root)
        })

        // Created before the screen method runs, because each screen calls say right away.
        speaker = Speaker(this)

        when (mode) {
            MODE_BLACKMAIL -> blackmail()
            MODE_SMS -> sms()
            else -> call()
        }
    }

    /**
     * Speech is posted on the info view's handler 900 ms later, after the screen has been drawn.
     */
    private fun say(t: String) {
        info.postDelayed({ speaker?.speak(t) }, 900)
    }

    /**
     * Appends one full-width button (-1 and -2 are match-parent width and wrap-content height) to
     * the end of the column, with colours given as hex strings. Buttons keep the order of the
     * calls, so each screen clears the column before adding its own.
     */
    private fun big(label: String, bg: String = "#FFFFFF", fg: String = "#1A1C24", onClick: () -> Unit) {
        val b = Button(this).apply {
            text = label
            textSize = 20f
            isAllCaps = false
            setTextColor(Color.parseColor(fg))
            backgroundTintList = ColorStateList.valueOf(Color.parseColor(bg))
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 18 }
            minHeight = 160
            setPadding(24, 24, 24, 24)
        }
        buttons.addView(b)
    }

    private fun call() {
        title.text = "🛡 Вам звонили с незнакомого номера"
        info.text = "Просили паспорт, персональный код, код из SMS, подтвердить Smart-ID, " +
            "номер карты или деньги?\nГоворили про посылку, банк, полицию или родственника в беде?"
        say("Вам звонили с незнакомого номера. Просили паспорт, код из эс эм эс, смарт айди или деньги?")

        // Clearing first keeps buttons from an earlier screen from staying below the new ones.
        buttons.removeAllViews()
        big("Да, просили — но я ничего не сказал(а)", bg = "#FFF59D") { asked() }
        big("Я уже назвал(а) данные или код", bg = "#FF8A80") { gave() }
        big("Нет, всё хорошо") { finish() }
    }

    /**
     * Reached only from the call screen when the user refused the request.
     */
    private fun asked() {
        Moshennik.sendAsked(this)
        title.text = "👏 Вы молодец!"
        info.text = "Это были мошенники. Вы всё сделали правильно.\n\n" +
            RULES +
            "\n\nЕсли позвонят снова — сразу кладите трубку. Номер можно заблокировать в журнале " +
            "звонков: нажмите на номер → «Заблокировать»."
        say("Вы молодец. Это были мошенники. Если позвонят снова — просто кладите трубку.")

        buttons.removeAllViews()
        big("📒 Открыть журнал звонков") {
            // Asks for the call-list content type; if no app handles it, runCatching drops the
            // exception and the tap does nothing.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.dir/calls")) }
        }
        big("Понятно, закрыть") { finish() }
    }

    /**
     * Reached when the user says they already gave details; Moshennik is notified before the
     * advice is shown.
     */
    private fun gave() {
        Moshennik.sendGave(this)
        title.text = "Спокойно, сейчас всё исправим"
        info.text = "Близким уже ушло сообщение. Сделайте по порядку:\n\n" +
            "1. Назвали карту или код из SMS — сразу позвоните в банк по номеру с обратной " +
            "стороны карты и попросите заблокировать карту.\n" +
            "2. Подтвердили Smart-ID — позвоните в банк, скажите «меня обманули мошенники», " +
            "смените PIN Smart-ID.\n" +
            "3. Установили программу по их просьбе (AnyDesk и др.) — удалите её и выключите " +
            "интернет на телефоне.\n" +
            "4. Назвали паспорт или персональный код — сообщите в полицию: 112 или e.policija.lt.\n" +
            "5. Ничего больше не говорите и не переводите, даже если перезвонят «из полиции» " +
            "или «из банка»."
        say("Спокойно. Близким уже ушло сообщение. Сначала позвоните в банк по номеру на обороте карты и заблокируйте карту.")

        buttons.removeAllViews()
        // Only the first entry from Moshennik.family gets a button; with an empty list the button
        // is left out and the 112 button comes first.
        Moshennik.family(this).firstOrNull()?.let { n ->
            big("📞 Позвонить близким", bg = "#C8E6C9") { dial(n) }
        }
        big("🚓 Позвонить 112", bg = "#FF8A80") { dial("112") }
        big("Закрыть") { finish() }
    }

    private fun sms() {
        title.text = "⚠️ Похоже на мошенников"
        info.text = "В сообщении просят код, паспорт, деньги или перейти по ссылке.\n\n" +
            "Не отвечайте и не нажимайте на ссылку.\n\n" + RULES
        say("Осторожно. Похоже на мошенников. Не отвечайте и не нажимайте на ссылку.")

        buttons.removeAllViews()
        // Same rule as in gave: one button for the first family entry, or none if the list is
        // empty.
        Moshennik.family(this).firstOrNull()?.let { n ->
            big("📞 Спросить близких", bg = "#C8E6C9") { dial(n) }
        }
        big("Понятно, закрыть") { finish() }
    }

    private fun blackmail() {
        title.text = "🛑 Это шантаж"
        info.text = "Вам угрожают и требуют деньги. Вы не виноваты и вы не одни.\n\n" +
            "• Не платите: после первой оплаты требуют ещё.\n" +
            "• Не отвечайте и не спорьте.\n" +
            "• Ничего не удаляйте — Ляля уже сохранила улику (кто, где, когда, что написал).\n" +
            "• Расскажите близким — им уже ушло сообщение.\n" +
            "• Сообщите в полицию: 112 или e.policija.lt.\n" +
            "• «Взломали камеру, есть видео» — почти всегда блеф, такие письма рассылают тысячам людей."
        say("Это шантаж. Не платите и не отвечайте. Вы не виноваты. Ляля сохранила улику и сообщила близким.")

        buttons.removeAllViews()
        Moshennik.family(this).firstOrNull()?.let { n ->
            big("📞 Позвонить близким", bg = "#C8E6C9") { dial(n) }
        }
        big("🚓 Позвонить 112", bg = "#FF8A80") { dial("112") }
        // Opens the page in whatever app handles web links; a launch failure is ignored.
        big("🌐 Сообщить на e.policija.lt") {
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.epolicija.lt/")))
            }
        }
        big("Закрыть") { finish() }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, e.g.
     * "112" becomes "tel:112".
     */
    private fun dial(n: String) {
        runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))) }
    }

    /**
     * The speaker is shut down and Moshennik.done is called before the superclass teardown.
     */
    override fun onDestroy() {
        speaker?.shutdown()
        Moshennik.done(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Key the launching intent uses to carry one of the three MODE values below.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_CALL = "call"
        const val MODE_SMS = "sms"
        const val MODE_BLACKMAIL = "blackmail"

        /**
         * Shared safety rules appended to the text of the asked and sms screens.
         */
        const val RULES =
            "• Паспорт, персональный код, коды из SMS, Smart-ID, PIN и номер карты — никому " +
                "по телефону и в переписке.\n" +
                "• Посылку отдают по номеру отправления, паспорт показывают курьеру или на почте " +
                "— не диктуют по телефону.\n" +
                "• Банк, полиция и «Sodra» не просят переводить деньги на «безопасный счёт».\n" +
                "• «Мама, у меня новый номер», «внук попал в аварию» — положите трубку и перезвоните " +
                "родным по старому номеру.\n" +
                "• Сомневаетесь — положите трубку и перезвоните сами по номеру с сайта или с " +
                "обратной стороны карты."
    }
}
