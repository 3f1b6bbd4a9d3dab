/*
 * Shows a full-screen help page that can appear over the lock screen, with content chosen by the
 * "mode" intent extra. In alarm and test modes it runs a five-second countdown and then sends an
 * alarm or a test message. Every other mode shows a scripted advice page. onCreate builds a fixed
 * layout of image, title, info text and a button column, and creates a Speaker. start() then runs
 * once, either from the Speaker's ready callback or from a 2.5 s fallback, and fills that layout
 * for the current mode. The flags started, sent and cancelled are shared by the countdown, oops(),
 * go() and onDestroy(). Together they make sure the alarm goes out at most once, and that it still
 * goes out if the page is destroyed during the countdown.
 */
package com.telvenix.zhorik

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ZashchitaActivity : AppCompatActivity() {

    /**
     * These three views are assigned in onCreate before start() can run. Each mode overwrites
     * title and info, then clears buttons before adding its own buttons.
     */
    private lateinit var title: TextView
    private lateinit var info: TextView
    private lateinit var buttons: LinearLayout
    /**
     * Holds the running countdown so that oops() and onDestroy() can cancel it. It stays null in
     * every mode that does not run a countdown.
     */
    private var timer: CountDownTimer? = null
    /**
     * Set by start(). It stops the second trigger (TTS ready plus the fallback) from building the
     * page twice, and it tells onDestroy whether anything was shown at all.
     */
    private var started = false
    /**
     * Becomes true once the alarm or test has been dispatched, either by go() or by onDestroy().
     * Both of those check it, so nothing is sent twice.
     */
    private var sent = false
    /**
     * Set only by oops(). It stops onDestroy from sending the alarm after the child has backed out
     * of the countdown.
     */
    private var cancelled = false
    /**
     * While this is null, say() does nothing, so text is still shown even if speech is not
     * available yet.
     */
    private var speaker: Speaker? = null

    /**
     * Read from the intent again on every access. A missing extra gives MODE_ALARM, and an unknown
     * value ends up in the countdown too, through the else branch in start().
     */
    private val mode: String get() = intent?.getStringExtra(EXTRA_MODE) ?: MODE_ALARM
    private fun say(t: String) { speaker?.speak(t) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with setUiUp(false) in onDestroy, so the flag stays true for the whole life of
        // this screen.
        Zashchita.setUiUp(true)
        supportActionBar?.hide()
        // These calls only exist from API 27 on. The window flags below are also set for older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        // MODE_ALARM and any unknown mode use the else colour. The same string colours both the
        // status bar and the ScrollView background.
        val bg = when (mode) {
            MODE_TEST -> "#1F7A4D"
            MODE_CARE -> "#5B4B8A"
            MODE_SAD -> "#3D6FA8"
            MODE_TASK -> "#E65100"
            MODE_DRUG -> "#00695C"
            MODE_LURE -> "#B71C1C"
            MODE_HURT -> "#AD1457"
            MODE_FRIEND -> "#37474F"
            else -> "#C2185B"
        }
        window.statusBarColor = android.graphics.Color.parseColor(bg)

        // The padding, the 520×520 image and the button sizes are raw pixel values, not dp.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 64, 48, 64)
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.zashchita_full)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(520, 520)
        })
        title = TextView(this).apply {
            textSize = 30f; setTextColor(0xFFFFFFFF.toInt()); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(0, 24, 0, 8)
        }
        info = TextView(this).apply {
            textSize = 19f; setTextColor(0xFFFFFFFF.toInt()); setPadding(0, 16, 0, 24)
        }
        buttons = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(title); root.addView(info); root.addView(buttons)

        // The ScrollView keeps long advice text and the lower buttons reachable on small screens.
        setContentView(ScrollView(this).apply { setBackgroundColor(android.graphics.Color.parseColor(bg)); addView(root) })

        // Both triggers call start(), and the first one wins. For example, if TTS is ready at 800
        // ms, start() runs then, and the 2500 ms fallback returns early because started is already
        // true.
        speaker = Speaker(this) { start() } // запуск по готовности TTS
        info.postDelayed({ start() }, 2500)   // страховка, если готовность не пришла
    }

    /** Большая щадящая кнопка. bg/fg — цвета (по умолчанию белая с тёмным текстом). */
    private fun big(label: String, bg: String = "#FFFFFF", fg: String = "#1A1C24", onClick: () -> Unit) {
        // Appends one button to the end of the column, which is why callers clear buttons first.
        // "#33FFFFFF" is white at alpha 0x33, which gives the translucent secondary buttons.
        // Colours go through Color.parseColor, which throws on a malformed string.
        buttons.addView(Button(this).apply {
            text = label; textSize = 20f; isAllCaps = false
            setTextColor(android.graphics.Color.parseColor(fg))
            backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor(bg))
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160).apply {
                topMargin = 18
            }
        })
    }

    private fun start() {
        // The isDestroyed check covers a fallback that fires after the activity has already
        // finished.
        if (started || isDestroyed) return
        started = true
        // MODE_ALARM, MODE_TEST and any unrecognised mode all go to countdown().
        when (mode) {
            MODE_CARE -> care(); MODE_SAD -> sad(); MODE_TASK -> task(); MODE_DRUG -> drug()
            MODE_LURE -> lure(); MODE_HURT -> hurt(); MODE_FRIEND -> friend(); else -> countdown()
        }
    }

    private fun countdown() {
        val test = mode == MODE_TEST
        title.text = Tr.s(if (test) "🟢 Учебная тревога" else "🌸 Я здесь")
        buttons.removeAllViews()
        // At this point the only button is the oops button. It is built by ZashchitaCloseOrOops
        // and receives the test flag.
        big(Tr.s("✋ Ой, я ошибся"), onClick = ZashchitaCloseOrOops(test, this))
        say(Tr.s(if (test) "Учебная тревога. Зову маму." else "Я здесь. Зову маму."))

        // Counts down 5 s with 1 s ticks. The display rounds up: a tick with 4998 ms left shows 5,
        // and one with 997 ms left shows 1. When the timer finishes, go() is called.
        timer = object : CountDownTimer(5_000, 1_000) {
            override fun onTick(ms: Long) {
                info.text = Tr.f("Зову маму через {0}…\n\nЕсли ошибся — нажми «Ой, я ошибся».", ms / 1000 + 1)
            }
            override fun onFinish() = go()
        }.start()
    }

    /**
     * Cancels the timer and marks the countdown as cancelled. If the alarm was already sent, it
     * sends a cancel, stops recording and closes at once. Otherwise it speaks a reassurance and
     * closes 3.5 s later, so the speech has time to play.
     */
    internal fun oops() {
        timer?.cancel(); cancelled = true
        if (sent) { Zashchita.sendCancel(this); Zashchita.stopRecording(); close() }
        else {
            say(Tr.s("Хорошо. Если станет страшно — просто позови меня."))
            info.postDelayed({ close() }, 3500)
        }
    }

    private fun go() {
        // Only the first call acts. onFinish and the onDestroy fallback cannot send twice.
        if (sent) return
        sent = true
        val test = mode == MODE_TEST
        // Test mode calls sendTest and endTest. A real alarm calls sendAlarm and then
        // startRecording.
        if (test) { Zashchita.sendTest(this); Zashchita.endTest(this) }
        else { Zashchita.sendAlarm(this); Zashchita.startRecording(this) }
        title.text = Tr.s(if (test) "🟢 Получилось!" else "🌸 Я рядом. Мама уже знает.")
        // The praise preamble is shown only in test mode. TIPS is appended in both modes.
        val praise = if (test) Tr.s("Это была учебная тревога. Маме пришло зелёное сообщение: всё в порядке.\n\nА вот что делать, если будет по-настоящему страшно:") + "\n\n" else ""
        info.text = praise + TIPS
        // Speech uses the shorter TIPS_SAY list, not the on-screen TIPS text.
        say((if (test) Tr.s("Получилось! Это была учебная тревога, ты всё сделал правильно. Маме пришло зелёное сообщение. А если будет по-настоящему страшно:") else Tr.s("Я рядом. Мама уже знает.")) + " " + TIPS_SAY)

        buttons.removeAllViews()
        // The parent call button appears only when Zashchita.parents returns at least one number,
        // and only the first number is used. The same pattern is used in every mode.
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        // Only a real alarm gets the emergency-number button.
        if (!test) big(Tr.s("📞 112 — скорая помощь и полиция"), "#1A1C24", "#FFFFFF") { dial("112") }
        // In test mode the last button just closes. For a real alarm it sends a cancel and stops
        // recording before closing.
        if (test) big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
        else big(Tr.s("Мне уже не страшно"), "#33FFFFFF", "#FFFFFF") {
            Zashchita.sendCancel(this); Zashchita.stopRecording(); close()
        }
    }

    // --- Мне грустно / одиноко ---
    private fun sad() {
        // Nothing is sent when this page opens. Only the "talk" button calls sendTalk.
        title.text = Tr.s("🌸 Я с тобой")
        info.text = Tr.s("Грустно или скучно — так бывает у всех. Выбирай:\n\n📺 посмотреть мультик\n💬 или позвать маму и папу — они придут, и вместе вы решите, что делать.")
        say(Tr.s("Я с тобой. Грустно или скучно — так бывает у всех. Хочешь — посмотрим мультик. А хочешь — позову маму поговорить. Выбирай."))

        buttons.removeAllViews()
        // If there is no app to open the link, the exception is swallowed. The screen closes
        // either way.
        big(Tr.s("📺 Посмотреть мультик"), "#FFFFFF") {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CARTOONS)))
            } catch (_: Throwable) {}
            close()
        }
        // Rebuilds the page in place after sendTalk: new text, plus only the call and close
        // buttons.
        big(Tr.s("💬 Позвать маму поговорить"), "#FFFFFF") {
            Zashchita.sendTalk(this)
            title.text = Tr.s("🌸 Мама уже знает")
            info.text = Tr.s("Я написала маме, что ты хочешь поговорить. Она скоро позвонит или придёт.")
            say(Tr.s("Я написала маме, что ты хочешь поговорить. Она скоро позвонит или придёт."))
            buttons.removeAllViews()
            Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
            big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
        }
        // These call and close buttons belong to the first page, below the two choice buttons.
        Zashchita.parents(this).firstOrNull()?.let { n ->
            big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n))
        }
        big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }

    // --- Важное поручение (рекуррентная атака) ---
    private fun task() {
        title.text = Tr.s("🌸 Стоп. Это не игра")
        info.text = Tr.s("Хорошо, что ты мне сказал(а).\n\nНикто — ни в игре, ни в переписке — не имеет права заставлять тебя брать чужое, делать больно людям или животным, поджигать или что-то скрывать от мамы и папы.\n\nТакие «задания» дают плохие люди. Не выполняй их и не бойся угроз: они просто пугают.\n\nЕсли тебя пугают, что выложат фото, — ты ни в чём не виноват(а). Ничего не отправляй и не выполняй: мама поможет, и полиция тоже.\n\nЯ уже написала маме. Покажи ей эту переписку — нажми кнопку ниже.")
        say(Tr.s("Стоп. Это не игра. Хорошо, что ты мне сказал. Никто не имеет права заставлять тебя брать чужое, делать больно или что-то скрывать от мамы и папы. Не выполняй такие задания и не бойся угроз, они просто пугают. Если пугают, что выложат фото, ты ни в чём не виноват. Ничего не отправляй, мама поможет. Я уже написала маме. Покажи ей эту переписку."))

        buttons.removeAllViews()
        // Opens PokazatMameActivity on top of this screen. This screen stays open underneath.
        big(Tr.s("📸 Показать маме переписку"), "#FFFFFF") { startActivity(Intent(this, PokazatMameActivity::class.java)) }
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        // The helpline number goes through the same ZashchitaCallAction path as the parents'
        // numbers.
        big(Tr.s("📞 Детская линия 116 111"), "#FFFFFF", onClick = ZashchitaCallAction(this, "116111"))
        big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }

    // --- Мне больно / обижают ---
    private fun hurt() {
        title.text = Tr.s("🌸 Мне очень жаль")
        info.text = Tr.s("Тебя никто не имеет права бить. Ты ни в чём не виноват(а), и правильно, что сказал(а).\n\nЯ уже написала маме. Даже если сейчас не болит — после удара в живот или по голове нужно показаться врачу.\n\nЕсли тошнит, кружится голова, хочется спать или сильно болит живот — сразу скажи взрослому или нажми 112.")
        say(Tr.s("Мне очень жаль. Тебя никто не имеет права бить, и ты правильно сделал, что сказал. Я уже написала маме. Даже если сейчас не болит, нужно показаться врачу. Если тошнит или кружится голова, сразу скажи взрослому."))

        buttons.removeAllViews()
        // Three buttons: parent call (only if a number exists), emergency dial and close.
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        big(Tr.s("📞 112 — скорая помощь"), "#1A1C24", "#FFFFFF") { dial("112") }
        big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }

    // --- Помочь другу (групповая атака) ---
    private fun friend() {
        title.text = Tr.s("🌸 Я слушаю и записываю")
        info.text = Tr.s("Хорошо, что ты помогаешь другу. Идёт запись звука, до 5 минут.\n\nРодителям ничего не отправлено, твоё имя нигде не пишется. Запись лежит отдельно в этом телефоне: потом её можно показать маме, папе или учителю друга.\n\nСам не лезь в драку. Позови взрослого — учителя, охранника, любого взрослого рядом.")
        say(Tr.s("Хорошо, что ты помогаешь другу. Я записываю. Родителям ничего не отправлено. Сам не лезь в драку, позови взрослого."))

        buttons.removeAllViews()
        // Calls stopRecording and then closes.
        big(Tr.s("⏹ Закончить запись"), "#FFFFFF") {
            Zashchita.stopRecording(); close()
        }
        big(Tr.s("▶ Показать взрослому запись"), "#33FFFFFF", "#FFFFFF") {
            // Opens ZashchitaSetupActivity without closing this screen.
            startActivity(Intent(this, ZashchitaSetupActivity::class.java))
        }
        big(Tr.s("📞 112 — полиция"), "#1A1C24", "#FFFFFF") { dial("112") }
    }

    // --- Подозрительный человек / приманка ---
    private fun lure() {
        // Only whether the secret is blank matters here. The secret itself is never shown or
        // spoken.
        val word = Zashchita.secret(this)
        val wordLine = if (word.isNotBlank()) "Спроси наше секретное слово. Не знает — значит, мама его НЕ посылала."
            else "Мама и папа всегда предупреждают сами, если за тобой придёт другой человек."
        title.text = Tr.s("🌸 Стой. Никуда не иди")
        // The message is built from three Tr.s pieces so that only the middle line changes with
        // the secret check.
        info.text = Tr.s("Не уходи и не садись в машину с тем, кто говорит «мама просила тебя забрать», «папа прислал», «пойдём покажу щенков».") +
            "\n\n" + Tr.s(wordLine) + "\n\n" +
            Tr.s("Отойди к взрослым — к учителю, охраннику, продавцу. Я уже написала маме и папе, где ты, и включила запись.\n\nГромко скажи: «Я вас не знаю! Я никуда не пойду!»")
        say(Tr.s("Стой. Никуда не иди и не садись в машину.") + " " +
            Tr.s(if (word.isNotBlank()) "Спроси наше секретное слово. Не знает, значит, мама его не посылала." else "Мама всегда предупреждает сама.") + " " +
            Tr.s("Отойди к взрослым. Громко скажи: я вас не знаю, я никуда не пойду. Я уже написала маме, где ты."))

        buttons.removeAllViews()
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        big(Tr.s("📞 112 — полиция"), "#1A1C24", "#FFFFFF") { dial("112") }
        // Closes through ZashchitaCloseAction.
        big(Tr.s("Всё хорошо, это правда от мамы"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }


    // --- Таблетки / сомнительные «конфеты» и наркотики ---
    private fun drug() {
        title.text = Tr.s("🌸 Не бери и не пробуй")
        info.text = Tr.s("Если чужие или даже знакомые предлагают покурить, выпить, попробовать таблетку, порошок или «особую конфету» — скажи «нет» и уходи.\n\nТак часто начинают: «первый раз бесплатно», «никто не узнает». В таких конфетах и таблетках бывают наркотики.\n\nЯ уже написала маме. Расскажи ей и учителю, кто это был и где.")
        say(Tr.s("Не бери и не пробуй. Если тебе предлагают покурить, выпить, таблетку или особую конфету, скажи нет и уходи. В таких конфетах бывают наркотики. Я уже написала маме. Расскажи ей и учителю, кто это был."))

        buttons.removeAllViews()
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        big(Tr.s("📸 Показать маме переписку"), "#FFFFFF") {
            startActivity(Intent(this, PokazatMameActivity::class.java))
        }
        big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }

    // --- Позитивная тревога «заботимся о тебе» ---
    private fun care() {
        // sendCare runs as soon as this page is built, before the child presses anything.
        Zashchita.sendCare(this)
        title.text = Tr.s("🌸 Я тебя слышу")
        info.text = Tr.s("Спасибо, что сказал(а) мне. Ты не один (не одна).\n\nКогда очень тяжело, кажется, что так будет всегда. Но это чувство проходит, а помочь могут люди — и прямо сейчас.\n\n📞 Детская линия: 116 111 — бесплатно, круглосуточно, можно не называть имя.\n\nЯ сказала маме, что тебе сейчас плохо. Она тебя любит и придёт поговорить — не ругать.")
        say(Tr.s("Я тебя слышу. Спасибо, что сказал мне. Ты не один. Когда очень тяжело, кажется, что так будет всегда, но это чувство проходит. Позвони в Детскую линию: сто шестнадцать, сто одиннадцать. Там добрые люди, это бесплатно, и имя можно не называть. Я сказала маме, что тебе сейчас плохо. Она тебя любит."))

        buttons.removeAllViews()
        big(Tr.s("📞 Детская линия 116 111"), "#FFFFFF", onClick = ZashchitaCallAction(this, "116111"))
        Zashchita.parents(this).firstOrNull()?.let { n -> big(Tr.s("📞 Позвонить маме / папе"), "#FFFFFF", onClick = ZashchitaCallAction(this, n)) }
        big(Tr.s("📞 112 — если опасно прямо сейчас"), "#1A1C24", "#FFFFFF") { dial("112") }
        big(Tr.s("Закрыть"), "#33FFFFFF", "#FFFFFF", onClick = ZashchitaCloseAction(this))
    }

    /**
     * If the CALL_PHONE permission is granted, this places the call directly with ACTION_CALL.
     * Otherwise it opens the dialer with the number filled in. If startActivity throws, for
     * example because permission was revoked, it falls back to dial(n).
     */
    internal fun call(n: String) {
        val canCallDirect = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        runCatching {
            startActivity(Intent(if (canCallDirect) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$n")))
        }.onFailure { dial(n) }
    }
    private fun dial(n: String) {
        // Failures are swallowed, so on a device with no dialer the button silently does nothing.
        try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))) } catch (_: Throwable) {}
    }
    /**
     * Only finishes the activity. Cleanup and the fallback send happen in onDestroy.
     */
    internal fun close() { finish() }

    override fun onDestroy() {
        // The timer is cancelled first so that onFinish cannot call go() during teardown.
        timer?.cancel()
        // страховка: если обратный отсчёт не завершился (sent=false) и пользователь
        // не отменил — отправляем тревогу/тест сейчас
        if (started && !sent && !cancelled && mode != MODE_CARE && mode != MODE_SAD && mode != MODE_TASK && mode != MODE_DRUG && mode != MODE_LURE && mode != MODE_HURT && mode != MODE_FRIEND) {
            sent = true
            if (mode == MODE_TEST) { Zashchita.sendTest(this); Zashchita.endTest(this) }
            else { Zashchita.sendAlarm(this); Zashchita.startRecording(this) }
        }
        // Releases the speaker, clears the UI-up flag set in onCreate, and then calls
        // Zashchita.done.
        speaker?.shutdown()
        Zashchita.setUiUp(false)
        Zashchita.done(this)
        super.onDestroy()
    }

    companion object {
        /**
         * The mode values are matched as exact strings against this extra in start(), in
         * onCreate's colour choice and in onDestroy.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_ALARM = "alarm"
        const val MODE_TEST = "test"
        const val MODE_CARE = "care"
        const val MODE_SAD = "sad"
        const val MODE_TASK = "task"
        const val MODE_DRUG = "drug"
        const val MODE_HURT = "hurt"
        const val MODE_FRIEND = "friend"
        const val MODE_LURE = "lure"
        /**
         * Opened with ACTION_VIEW from the cartoon button in sad().
         */
        const val CARTOONS = "https://www.youtube.com/@ExampleCartoons"
        // единые «что делать» — и на экране, и в речи тот же список
        val TIPS get() = Tr.s("• Отойди к взрослым — к продавцу, водителю, охраннику, учителю.\n• Иди туда, где люди и свет.\n• Громко скажи: «Не трогай меня!»\n• Не спорь и не дерись — уходи.\n• Позвони маме или папе — кнопка ниже.")
        /**
         * Both constants are get() properties, so Tr.s runs on every read rather than once. go()
         * shows TIPS on screen and speaks TIPS_SAY.
         */
        val TIPS_SAY get() = Tr.s("Отойди к взрослым. Иди туда, где люди. Громко скажи: «Не трогай меня!». Не спорь и не дерись — уходи. И позвони маме.")
    }
}
