/*
 * Builds a scrolling settings screen entirely in code for the child-protection feature: language,
 * consent, parents' numbers, permissions, drills, the task blocker, the scam guard, saved evidence
 * and recordings. onCreate adds views top to bottom into one vertical LinearLayout through local
 * helper functions, and keeps the checkbox and field references that store() reads later. Section
 * 2's settings are written only by store(), while the blocker, scam-guard and secret-word controls
 * write through their own listeners as they change. permInfo, evBox and recBox are created in
 * onCreate and refilled by showPerms, showEvidence and showRecs, which onResume calls again so the
 * lists reflect changes made elsewhere. One MediaPlayer field is shared by play and stopPlay, and
 * the exporting field carries the chosen recording into the document-creation callback.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Настройка «Ляли-защитницы» на телефоне ребёнка: язык, договор, номера родителей,
 * разрешения, блокатор «заданий», защита от мошенников, улики и записи.
 */
class ZashchitaSetupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onResume tests isInitialized on this field before refreshing the
     * status and recordings views.
     */
    private lateinit var permInfo: TextView
    /**
     * Holds the evidence list; showEvidence returns early until onCreate has assigned it.
     */
    private lateinit var evBox: LinearLayout
    /**
     * At most one player is kept; play calls stopPlay first, and stopPlay releases the player and
     * nulls this field.
     */
    private var player: MediaPlayer? = null
    /**
     * True only when the permission is currently PERMISSION_GRANTED; showPerms uses it for its
     * status marks.
     */
    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /** Разрешения «Защиты», которые просятся одной кнопкой; на Android 13+ ещё и уведомления. */
    private fun need(): Array<String> {
        // The whole list is requested on every press; the system grants already-held entries
        // without prompting again.
        val need = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.SEND_SMS)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.CALL_PHONE)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        return need.toTypedArray()
    }

    /**
     * The callback ignores the result map and redraws the status text, because showPerms re-reads
     * every permission itself. As a property initializer, it registers before the activity starts,
     * which registerForActivityResult requires.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { showPerms() }

    /**
     * Copies the bytes of the file in exporting into the document the user creates; the picker is
     * told the type is audio/mp4.
     */
    private val export = registerForActivityResult(
        ActivityResultContracts.CreateDocument("audio/mp4")
    ) { uri ->
        val src = exporting ?: return@registerForActivityResult
        if (uri == null) return@registerForActivityResult
        // An exception while opening or copying is caught here and shown as the "could not save"
        // toast instead of crashing the activity.
        runCatching {
            contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(src).use { it.copyTo(out) }
            }
            toast(Tr.s("Запись сохранена ✓"))
        }.onFailure { toast(Tr.s("Не удалось сохранить")) }
    }

    /**
     * Set by a recording's Save button just before the picker is launched; a later Save overwrites
     * it.
     */
    private var exporting: File? = null

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /**
     * Every section is appended to lay in the order of the calls below, so moving a call moves
     * that block on screen.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        title = Tr.s("Ляля-защитница")

        // Colours shared by the helpers below; mute is the default text colour for p().
        val ink = Color.parseColor("#1A1C24")
        val mute = Color.parseColor("#646978")
        val pink = Color.parseColor("#C2185B")

        // Padding values are raw pixels, as setPadding takes them.
        val lay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 64)
        }

        // Adds a bold section heading with extra space above it.
        fun h(t: String) {
            lay.addView(TextView(this).apply {
                text = t; textSize = 19f; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
                setPadding(0, 28, 0, 6)
            })
        }

        // Adds a body paragraph; pass ink for text that should stand out, otherwise it is grey.
        fun p(t: String, c: Int = mute) {
            lay.addView(TextView(this).apply { text = t; textSize = 15f; setTextColor(c) })
        }

        // Returns the new CheckBox so the caller can read isChecked later or attach a listener.
        // The initial state is set before any listener exists, so it never fires a save.
        fun check(t: String, on: Boolean) =
            CheckBox(this).apply { text = t; textSize = 15f; setTextColor(ink); isChecked = on }.also { lay.addView(it) }

        // Returns the EditText so store() can read its text; it is pre-filled with the stored
        // value.
        fun field(hint: String, value: String, type: Int) =
            EditText(this).apply {
                this.hint = hint; setText(value); inputType = type
                setTextColor(ink); textSize = 17f
            }.also { lay.addView(it) }

        // A full-width button with a 14 px top margin; primary buttons get white text on a pink
        // tint.
        fun button(t: String, primary: Boolean = false, click: () -> Unit) {
            lay.addView(Button(this).apply {
                text = t; isAllCaps = false; textSize = 16f
                if (primary) { setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(pink) }
                setOnClickListener { click() }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 14 }
            })
        }

        lay.addView(TextView(this).apply {
            text = Tr.s("🌸 Ляля-защитница")
            textSize = 26f; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
        })
        // The local helpers are passed as lambdas because they are local functions of onCreate;
        // the language views land directly under the title.
        languageBlock(lay, { h(it) }, { t, c -> p(t, c) }, { t, primary, click -> button(t, primary, click) })

        p(
            Tr.s("Для телефона ребёнка. Ребёнок сам зовёт на помощь: «Ляля, мне страшно».\n" +
                "• 5 секунд на «Ой, я ошибся».\n" +
                "• Родителям уходит SMS «Нужна помощь» с местом, через 2 минуты — место ещё раз.\n" +
                "• Включается запись звука на 3 минуты — она остаётся только в этом телефоне, слушают только родители.\n" +
                "• Ляля говорит: «Я рядом. Мама уже знает» — и что делать: отойти к взрослым, идти туда, где люди, громко сказать «Не трогай меня!», не спорить и не драться, а уходить.")
        )

        p(
            Tr.s("Никакой слежки: Ляля ничего не записывает и никому не пишет, пока ребёнок сам её не позвал."),
            ink
        )

        h(Tr.s("1. Договор — прочитайте вместе"))
        p(Tr.s(
            "Ребёнку:\nЛяля — твоя защитница. Если тебе страшно — тебя обижают, пугают, преследуют, или ты потерялся — скажи: «Ляля, мне страшно». Ляля сразу позовёт маму и папу и скажет, что делать.\n\n" +
            "Знаешь сказку про мальчика, который кричал «Волки!»? Он звал людей ради шутки, и однажды, когда волки пришли по-настоящему, ему никто не поверил. Поэтому Лялю не зовут ради шутки и не показывают друзьям «как она работает». Хочешь проверить — делаем учебную тревогу вместе с мамой или папой.\n\n" +
            "Если позвал случайно — ничего страшного: нажми «Ой, я ошибся». Тебя не будут ругать.\n\n" +
            "Если тебе грустно или скучно — скажи: «Ляля, мне грустно». Можно посмотреть мультик, а можно позвать маму и папу: мы придём, и вместе решим, что делать.\n\n" +
            "И ещё: если тебе плохо на душе, больно или обидно — расскажи Ляле. Она выслушает, не будет ругать, подскажет, кому позвонить, и попросит маму прийти поговорить."), ink)
        p(Tr.s(
            "Родителю:\n" +
            "• Отвечать на каждый сигнал — даже если кажется, что это опять шутка.\n" +
            "• После ложной тревоги не ругать, а спокойно поговорить: что случилось, почему позвал.\n" +
            "• Записи слушать только когда была опасность, и удалять, когда всё разобрано. Не передавать записи посторонним — только полиции, если нужно.\n" +
            "• Раз в месяц — учебная тревога вместе."), ink)

        // Both consent boxes start from the same stored flag, so they always open ticked or
        // unticked together.
        val consChild = check(Tr.s("Ребёнок: я прочитал(а), понял(а) и согласен(на)"), Zashchita.agreed(this))
        val consGrown = check(Tr.s("Родитель: я прочитал(а) и обещаю выполнять"), Zashchita.agreed(this))

        h(Tr.s("2. Включить"))
        // Shows the stored enabled flag, which store() only keeps true when both consents were
        // ticked.
        val enabled = check(Tr.s("Включить Лялю-защитницу"), Zashchita.enabled(this))
        p(Tr.s("Ребёнок (так подписать SMS):"))
        val childName = field(
            Tr.s("Например: Аня"), Zashchita.child(this),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        )
        p(
            Tr.s("Номера мамы и папы через запятую, с кодом страны. Первый — кому звонить кнопкой. Пусто — берутся близкие из «Защита и SOS».")
        )
        // The text is stored as typed; splitting by commas is left to the code that reads it.
        val parents = field(
            "+370…, +380…", Zashchita.parentsRaw(this),
            InputType.TYPE_CLASS_PHONE
        )

        p(Tr.s(
            "Секретное слово семьи. Если чужой скажет «мама просила тебя забрать», Ляля напомнит ребёнку " +
            "спросить это слово. Знают только ребёнок, мама и папа:"
        ))
        val secretBox = field(Tr.s("Например: Лунтик"), Zashchita.secret(this), InputType.TYPE_CLASS_TEXT)
        // Секретное слово сохраняется сразу при вводе, без кнопки «Сохранить».
        secretBox.addTextChangedListener(object : TextWatcher {
            // Runs after every edit, so each keystroke is saved; a null Editable is stored as an
            // empty string.
            override fun afterTextChanged(s: Editable?) { Zashchita.setSecret(this@ZashchitaSetupActivity, s?.toString() ?: "") }
            override fun beforeTextChanged(s: CharSequence?, a: Int, b2: Int, c: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b2: Int, c: Int) {}
        })
        val recOn = check(
            Tr.s("Записывать звук 3 минуты после «Ляля, мне страшно»"),
            Zashchita.recordOn(this)
        )
        val careOn = check(
            Tr.s("Если ребёнку плохо на душе, больно или обидно — Ляля бережно отвечает, даёт Детскую линию 116 111 и тихо сообщает родителям"),
            Zashchita.careOn(this)
        )

        // Включить можно только при согласии и ребёнка, и родителя.
        fun store() {
            // Example: with "enable" ticked but the parent box unticked, both enabled and agreed
            // are saved as false. The checkbox on screen stays ticked, and the status block shows
            // the saved value only after its next redraw.
            Zashchita.save(
                this,
                enabled.isChecked && consChild.isChecked && consGrown.isChecked,
                consChild.isChecked && consGrown.isChecked,
                childName.text.toString(), parents.text.toString(), recOn.isChecked, careOn.isChecked
            )
        }

        h(Tr.s("3. Разрешения"))
        // Left empty here and filled by showPerms at the end of onCreate and again on resume or
        // after a permission request.
        permInfo = TextView(this).apply { textSize = 15f; setTextColor(ink) }.also { lay.addView(it) }
        // need() is evaluated at click time, so the Android 13 notification permission is added
        // only on devices that support it.
        button(Tr.s("Разрешить микрофон, SMS, звонки и место")) { perms.launch(need()) }

        // Section 2's values reach storage only through store(), called from this button and from
        // the two drill buttons below.
        button(Tr.s("Сохранить"), true) { store() }

        // --- учебная тревога ---
        h(Tr.s("4. Учебная тревога 🟢"))
        p(
            Tr.s(
                "Делайте вместе с ребёнком. Родителям придёт зелёное SMS «Учебная тревога, всё в порядке», " +
                "запись не включается. Предупредите второго родителя."
            )
        )
        button(Tr.s("🟢 Учебная тревога голосом (3 минуты)")) {
            // Saves first so the drill uses what is on screen; the alert is then sent 200 ms later
            // as kind URGENT with training = true.
            store()
            lay.postDelayed({
                // onDone gets a count n. For example, n = 2 shows "Отправлено: 2.", while n = 0
                // shows the hint to grant the SMS permission.
                Zashchita.sendAlert(
                    this, "URGENT",
                    onDone = { n ->
                        toast(if (n > 0) "Отправлено: $n." else "Не отправлено — дай разрешение на SMS в «Разрешения» выше.")
                    },
                    training = true
                )
            }, 200L)
        }
        button(Tr.s("🟢 Показать экран Ляли (без голоса)")) {
            store()
            // Opens the alert screen with demo = true and kind URGENT; no SMS is sent from this
            // button.
            startActivity(
                Intent(this, ParentAlertActivity::class.java)
                    .putExtra("kind", "URGENT")
                    .putExtra("demo", true)
            )
        }

        // --- блокатор «заданий» ---
        h(Tr.s("🛡 Блокатор опасных «заданий»"))
        p(
            Tr.s("В играх и переписках детей иногда втягивают в «задания»: " +
                "сначала безобидные, потом «укради деньги», «подожги», «никому не говори». " +
                "Ляля читает входящие уведомления прямо в телефоне ребёнка. Увидит призыв к опасному " +
                "действию — спрячет сообщение, скажет ребёнку «Стоп. Это не игра» и напишет вам. " +
                "Текст сообщений никуда не отправляется."))
        // This checkbox is not kept; its listener saves each toggle at once, unlike the section 2
        // boxes that wait for store().
        check(Tr.s("Блокировать опасные «задания»"), Zashchita.blockerOn(this))
            .setOnCheckedChangeListener { _, v -> Zashchita.setBlocker(this, v) }
        button(Tr.s("🔓 Дать Ляле доступ к уведомлениям")) {
            // Opened by its action string; runCatching keeps a device without this settings screen
            // from crashing, and the hint toast shows either way.
            runCatching { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
            toast(Tr.s("Найдите в списке «Жорик» и включите"))
        }

        // --- мошенники и шантаж ---
        h(Tr.s("🛡 Защита от мошенников и шантажа"))
        p(
            Tr.s("Для бабушек, дедушек и для всех. Звонит незнакомый номер — Ляля сразу напоминает: " +
                "паспорт, персональный код, коды из SMS, Smart-ID и карту по телефону не называть. " +
                "После разговора спросит «Просили данные или деньги?» и поможет: что делать по шагам, " +
                "позвонить близким. SMS вроде «вам пришла посылка, продиктуйте паспорт» или " +
                "«служба безопасности банка» — предупредит. Шантаж «заплати, иначе разошлю» — скажет " +
                "«не платите», сохранит улику и напишет близким. Всё проверяется только в этом телефоне. " +
                "Номера близких — те же, что выше (или из «Защита и SOS»).")
        )

        val mosh = check(Tr.s("Включить защиту от мошенников и шантажа"), Moshennik.on(this))
        val caller = check(
            Tr.s("Предупреждать о звонках с незнакомых номеров"),
            Moshennik.callsOn(this)
        )
        val warnFamily = check(
            Tr.s("Сообщать близким по SMS"), Moshennik.tellFamily(this)
        )
        // These three listeners are attached after check() has set the stored state, so only user
        // toggles write to storage.
        caller.setOnCheckedChangeListener { _, v -> Moshennik.setCalls(this, v) }
        warnFamily.setOnCheckedChangeListener { _, v -> Moshennik.setTellFamily(this, v) }
        mosh.setOnCheckedChangeListener { _, v ->
            Moshennik.setOn(this, v)
            if (v) {
                // Only permissions not yet granted are requested; if all are held, no dialog
                // appears.
                val need = arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.SEND_SMS,
                ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                if (need.isNotEmpty()) {
                    // Uses the framework request method with request code 62; the screen does not
                    // read that result itself.
                    @Suppress("DEPRECATION")
                    requestPermissions(need.toTypedArray(), 62)
                }
                // Без доступа к уведомлениям входящие SMS проверить нельзя.
                val listening = NotificationManagerCompat.getEnabledListenerPackages(this)
                    .contains(packageName)
                // The listener check runs only when the guard is switched on, and only produces a
                // hint.
                if (!listening) toast(Tr.s("Для проверки SMS: нажмите «Дать Ляле доступ к уведомлениям» выше"))
            }
        }

        button(Tr.s("👀 Показать, как Ляля предупредит после звонка")) {
            // Opens the scam-guard screen in its "call" mode as a preview; "blackmail" below
            // previews the other screen.
            Moshennik.open(this, "call")
        }
        button(Tr.s("👀 Показать экран «Это шантаж»")) {
            Moshennik.open(this, "blackmail")
        }

        h(Tr.s("🔎 Улики — кто писал ребёнку"))
        p(Tr.s(
            "Когда блокатор ловит опасное «задание» или шантаж, Ляля сразу сохраняет: кто написал, " +
            "в каком приложении и чате, когда и что именно. Такой человек часто пишет не одному ребёнку, " +
            "а многим. Нажмите «Отправить» — и улика уйдёт в полицию или на почту. Переписку и аккаунт " +
            "отправителя не удаляйте."))
        // Empty here; showEvidence fills it when onResume runs after onCreate.
        evBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { lay.addView(it) }

        h(Tr.s("5. Записи — только для родителей"))
        // Filled by showRecs at the end of onCreate and again on every resume.
        recBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { lay.addView(it) }

        h(Tr.s("6. Телефон родителя: особый сигнал"))
        p(
            Tr.s(
                "Поставьте Жорика (или Лялю, Люси) и на телефон мамы и папы и нажмите кнопку ниже. " +
                    "Тогда SMS от Ляли-защитницы не потеряется среди других: телефон родителя сыграет " +
                    "свою мелодию тревоги — даже в беззвучном режиме, — завибрирует и покажет большой " +
                    "экран «Ребёнку нужна помощь» с кнопками «Позвонить» и «Где он»."
            )
        )
        button(Tr.s("🔔 Включить особый сигнал на этом телефоне")) {
            // When RECEIVE_SMS is missing, only the request (code 61) is made and no confirmation
            // is shown; the success toast appears only if it was already granted.
            if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                @Suppress("DEPRECATION")
                requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), 61)
            } else {
                toast(Tr.s("Особый сигнал включён ✓"))
            }
        }
        button(Tr.s("🔊 Послушать сигнал тревоги")) {
            // Same alert screen as the drill preview, but with a custom body and without the demo
            // extra.
            startActivity(
                Intent(this, ParentAlertActivity::class.java)
                    .putExtra("kind", "URGENT")
                    .putExtra(
                        "body",
                        Tr.s(
                            "🌸 Так звучит сигнал, когда ребёнок скажет Ляле «мне страшно». Нажмите «Я вижу», чтобы выключить."
                        )
                    )
            )
        }

        h(Tr.s("Честно о границах"))
        p(Tr.s(
            "• Ляля слышит, только когда включён «Вызов голосом». Отключите для приложения экономию батареи.\n" +
            "• Для SMS нужна сим-карта и связь, место — по GPS и сети.\n" +
            "• Приложение не может само позвонить в 112 — на экране Ляли есть кнопка.\n" +
            "• Ляля не заменяет взрослых. Её дело — чтобы ребёнок не остался один и чтобы взрослые узнали сразу.\n" +
            "• Записи хранятся только в этом телефоне и удаляются вместе с приложением."))

        // The ScrollView is set as content only after every section has been added to lay.
        setContentView(ScrollView(this).apply { addView(lay); setBackgroundColor(Color.parseColor("#FBF3F7")) })
        // onResume runs right after onCreate, so on first start these lists are drawn twice and
        // the evidence list is drawn there.
        showPerms()
        showRecs()
    }

    /**
     * Блок «Язык»: язык экранов и SMS, а если для него нет модели речи —
     * отдельно язык, на котором ребёнок зовёт Лялю голосом.
     */
    private fun languageBlock(
        box: LinearLayout,
        h: (String) -> Unit,
        addText: (String, Int) -> Unit,
        button: (String, Boolean, () -> Unit) -> Unit,
    ) {
        val mute = Color.parseColor("#646978")
        val ink = Color.parseColor("#1A1C24")

        h(Tr.s("🌍 Язык"))
        addText(
            Tr.s("На этом языке Ляля говорит с ребёнком, показывает экраны и пишет вам SMS."),
            mute,
        )

        // Language choices are written straight to Prefs; the other spinner callbacks read them
        // back through Lang.
        val prefs = Prefs(this)

        // Если язык голоса сменился, службу распознавания перезапускают.
        fun restartVoice(before: String) {
            // Restarts only if the voice language actually changed and the service instance
            // exists. It is stopped now and started again 1.5 s later on box's handler, and either
            // failure is ignored.
            if (Lang.voice(this) != before && WakeService.instance != null) {
                runCatching { WakeService.stop(this) }
                box.postDelayed({ runCatching { WakeService.start(this) } }, 1500)
            }
        }

        // Срабатывает только при выборе другого пункта, а не при начальной установке.
        fun spinner(items: List<String>, selected: Int, onPick: (Int) -> Unit): Spinner {
            // setSelection runs before the listener is set, but the spinner still reports the
            // selected item once laid out; the pos != selected test drops that report.
            val spin = Spinner(this)
            spin.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, items
            )
            // An index of -1 from a failed lookup shows the first item instead.
            spin.setSelection(selected.coerceAtLeast(0))
            spin.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    if (pos != selected) onPick(pos)
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
            box.addView(spin)
            return spin
        }

        val langs = Lang.ALL
        spinner(
            items = langs.map { it.label },
            selected = langs.indexOfFirst { it.code == Lang.current(this).code },
        ) { i ->
            val before = Lang.voice(this)
            prefs.lang = langs[i].code
            restartVoice(before)
            // Recreating the activity redraws every translated string in the new language.
            recreate()
        }

        // The second spinner appears only when the chosen screen language is not in Lang.VOICE;
        // otherwise the voice language follows that choice.
        if (!Lang.VOICE.contains(Lang.current(this).code)) {
            addText(
                Tr.s(
                    "Голосом Ляля пока не понимает этот язык: такой модели речи ещё не существует. " +
                        "Выберите язык, на котором ребёнок будет звать Лялю голосом:"
                ),
                ink,
            )
            spinner(
                items = Lang.VOICE.map { Lang.label(it) },
                selected = Lang.VOICE.indexOf(Lang.voice(this)),
            ) { i ->
                val before = Lang.voice(this)
                // Saves the voice language separately from the screen language, then restarts
                // listening and redraws as above.
                prefs.voiceLang = Lang.VOICE[i]
                restartVoice(before)
                recreate()
            }
        }

        // Shows the effective voice language and the call phrase for it, whichever spinner set it.
        addText(
            Tr.f(
                "Ляля слушает голос на языке: {0}. Чтобы позвать на помощь, ребёнок говорит: {1}",
                Lang.label(Lang.voice(this)), Lang.callPhrase(Lang.voice(this)),
            ),
            ink,
        )
        addText(
            Tr.s(
                "При смене языка Ляля один раз скачивает модель речи (40–75 МБ) — нужен интернет. " +
                    "Потом она слушает без интернета."
            ),
            mute,
        )

        // Ляля слушает пять секунд и запоминает услышанное как ещё одно имя ребёнка.
        val names = prefs.kidNameList()
        // The learned-names line appears only when at least one name is stored.
        if (names.isNotEmpty()) {
            addText(Tr.f("Ляля откликается ещё на: {0}", names.joinToString(", ")), ink)
        }
        button(Tr.s("🎤 Научить Лялю слышать своё имя"), false) {
            val svc = WakeService.instance
            // Learning needs the wake service running with its microphone on; otherwise only a
            // hint toast shows.
            if (svc != null && svc.micOn) {
                // Clearing the last heard text first means only speech from this 5-second window
                // can be learned.
                ChatStore.heard = ""
                val listenMsg = Tr.s("Слушаю 5 секунд…")
                // The dialog cannot be cancelled and is dismissed by the timer below.
                val dialog = AlertDialog.Builder(this)
                    .setTitle(
                        Tr.s("Пусть ребёнок громко скажет: «Ляля»")
                    )
                    .setMessage(listenMsg)
                    .setCancelable(false)
                    .show()
                box.postDelayed({
                    runCatching { dialog.dismiss() }
                    val fresh = Sos.norm(ChatStore.heard)
                    // Accepts one to three normalized words. Adding a new name to eight stored
                    // ones drops the oldest, keeping the last eight. A name already stored stays
                    // where it was, because distinct keeps the first occurrence.
                    if (fresh.isNotEmpty() && fresh.size <= 3) {
                        val joined = fresh.joinToString(" ")
                        prefs.kidNames = (prefs.kidNameList() + joined).distinct().takeLast(8).joinToString(",")
                        toast(Tr.f("Запомнила: «{0}». Повторите 2–3 раза — так надёжнее.", joined))
                        // Recreating refreshes the list of learned names and shows the forget
                        // button.
                        recreate()
                    } else {
                        toast(Tr.s("Не расслышала. Попробуйте ещё раз в тишине."))
                    }
                }, 5_000)
            } else {
                toast(Tr.s("Сначала включите Лялю и подождите, пока она начнёт слушать."))
            }
        }
        if (names.isNotEmpty()) {
            button(Tr.s("Забыть выученные имена"), false) {
                // Clears every learned name at once and redraws the block.
                prefs.kidNames = ""
                recreate()
            }
        }
    }

    // ------------------------------------------------------------------
    // Жалобы
    // ------------------------------------------------------------------

    /** Как пожаловаться на отправителя в приложении с этим пакетом. */
    private fun reportHow(pkg: String): String =
        when {
            "whatsapp" in pkg -> Tr.s("WhatsApp: откройте чат → нажмите на имя вверху → «Пожаловаться на контакт».")
            "telegram" in pkg -> Tr.s("Telegram: откройте профиль отправителя → ⋮ → «Пожаловаться».")
            "viber" in pkg -> Tr.s("Viber: откройте чат → ⋮ → «Информация» → «Пожаловаться».")
            "instagram" in pkg -> Tr.s("Instagram: откройте профиль → ⋯ → «Пожаловаться».")
            "tiktok" in pkg || "musically" in pkg || "ugc.trill" in pkg ->
                Tr.s("TikTok: откройте профиль → ⋯ или ➦ → «Пожаловаться».")
            "discord" in pkg -> Tr.s("Discord: удерживайте сообщение пальцем → «Пожаловаться».")
            "roblox" in pkg -> Tr.s("Roblox: откройте профиль игрока → ⋯ → «Report Abuse».")
            "snapchat" in pkg -> Tr.s("Snapchat: удерживайте имя в чате → «Ещё» → «Пожаловаться».")
            "facebook" in pkg || "orca" in pkg -> Tr.s("Facebook / Messenger: откройте чат → имя → «Пожаловаться».")
            "vkontakte" in pkg || "vk" in pkg -> Tr.s("ВКонтакте: откройте профиль → ⋮ → «Пожаловаться».")
            else -> Tr.s("Откройте профиль отправителя в приложении и найдите «Пожаловаться» / «Report» (обычно в меню ⋮ или ⋯).")
        }

    /**
     * The package is the first parenthesised lowercase dotted name in the evidence text. For
     * example, "(com.example.chat)" gives com.example.chat. With no match the package is empty,
     * and reportHow returns its generic advice because no substring test matches; its tests run in
     * order and the first match wins.
     */
    private fun report(text: String) {
        val pkg = Regex("\\(([a-z][a-z0-9_]*(?:\\.[a-z0-9_]+)+)\\)").find(text)
            ?.groupValues?.get(1).orEmpty()
        val message = reportHow(pkg) + Tr.s(
            "\n\nВажно: сначала пожалуйтесь, потом блокируйте. Переписку и аккаунт НЕ удаляйте — " +
                "платформа сохранит данные отправителя для полиции.\n\n" +
                "Также отправьте эту улику в полицию (112, e.policija.lt), а о сексуальном насилии " +
                "над детьми — на svarusinternetas.lt."
        )
        // "Open app" starts the sender app's launcher activity; a package with no launch intent
        // gets the not-found toast.
        AlertDialog.Builder(this)
            .setTitle(Tr.s("🚩 Пожаловаться"))
            .setMessage(message)
            .setPositiveButton(Tr.s("Открыть приложение")) { _, _ ->
                val launch = packageManager.getLaunchIntentForPackage(pkg)
                if (launch != null) {
                    runCatching { startActivity(launch) }
                } else {
                    toast(Tr.s("Приложение не найдено"))
                }
            }
            .setNegativeButton(Tr.s("Закрыть"), null)
            .show()
    }

    private fun showEvidence() {
        if (!::evBox.isInitialized) return
        // The list is rebuilt from scratch on every call, so deletions show after redrawing.
        evBox.removeAllViews()
        // When no evidence is stored, only a reassuring line is shown.
        val list = Zashchita.evidence(this)
        if (list.isEmpty()) {
            evBox.addView(TextView(this).apply {
                text = Tr.s("Улик нет — и это хорошо.")
                textSize = 15f
                setTextColor(Color.parseColor("#646978"))
            })
            return
        }

        // Each button takes an equal share of the row width through weight 1.
        fun addEvidenceButton(row: LinearLayout, t: String, click: () -> Unit) {
            row.addView(Button(this).apply {
                text = t; isAllCaps = false; textSize = 13f
                setOnClickListener { click() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        // Delete-all removes every file in the fetched list, including those beyond the 30 that
        // are drawn.
        evBox.addView(Button(this).apply {
            text = Tr.f("🗑 Удалить все записи ({0})", list.size)
            isAllCaps = false
            setOnClickListener {
                AlertDialog.Builder(this@ZashchitaSetupActivity)
                    .setMessage(Tr.s("Удалить ВСЕ улики? Вернуть их будет нельзя."))
                    .setPositiveButton(Tr.s("Удалить все")) { _, _ ->
                        list.forEach { it.delete() }
                        showEvidence()
                    }
                    .setNegativeButton(Tr.s("Нет"), null).show()
            }
        })
        // Only the first 30 files are drawn.
        list.take(30).forEach { f ->
            val text = runCatching { f.readText() }.getOrDefault("")
            evBox.addView(TextView(this).apply {
                this.text = text.lines().drop(1).take(4).joinToString("\n")
                textSize = 15f; setTextColor(Color.parseColor("#1A1C24"))
                setPadding(0, 18, 0, 4)
            })
            evBox.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addEvidenceButton(this, Tr.s("📤 Отправить")) {
                    runCatching {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, Tr.s("Улика: угрозы ребёнку в интернете"))
                                    .putExtra(Intent.EXTRA_TEXT, text),
                                Tr.s("Отправить улику")
                            )
                        )
                    }
                }
                addEvidenceButton(this, Tr.s("🚩 Пожаловаться")) { report(text) }
                addEvidenceButton(this, Tr.s("👁 Открыть")) {
                    AlertDialog.Builder(this@ZashchitaSetupActivity)
                        .setMessage(text)
                        .setPositiveButton(Tr.s("Закрыть"), null).show()
                }
            })
            evBox.addView(Button(this).apply {
                this.text = Tr.s("🗑 Удалить эту запись")
                isAllCaps = false
                textSize = 13f
                setOnClickListener {
                    AlertDialog.Builder(this@ZashchitaSetupActivity)
                        .setMessage(Tr.s("Удалить улику? Лучше сначала отправьте её в полицию."))
                        .setPositiveButton(Tr.s("Удалить")) { _, _ -> f.delete(); showEvidence() }
                        .setNegativeButton(Tr.s("Нет"), null).show()
                }
            })
        }
    }

    /**
     * Assigned in onCreate at the same time as permInfo, so onResume's permInfo check also covers
     * this field.
     */
    private lateinit var recBox: LinearLayout

    /**
     * Redraws one header line and a row of listen, save and delete buttons for each recording
     * file.
     */
    private fun showRecs() {
        recBox.removeAllViews()
        val recs = Zashchita.recordings(this)
        if (recs.isEmpty()) {
            recBox.addView(TextView(this).apply {
                text = Tr.s("Записей нет.")
                textSize = 15f; setTextColor(Color.parseColor("#646978"))
            })
            return
        }

        fun addRecButton(row: LinearLayout, t: String, click: () -> Unit) {
            row.addView(Button(this).apply {
                text = t; isAllCaps = false
                setOnClickListener { click() }
                // Weight 1 with zero width splits each row equally among its buttons.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
        }

        // Dates use the device locale; the pattern gives day.month.year and 24-hour time.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        for (f in recs) {
            recBox.addView(TextView(this).apply {
                // Files whose names start with "druzhba-" get a different label prefix; all others
                // get the microphone icon.
                val friend = f.name.startsWith("druzhba-")
                // Size uses whole kilobytes by integer division: 1500 bytes shows 1 and anything
                // under 1024 bytes shows 0.
                text = (if (friend) Tr.s("👭 Запись для друга") + " · " else "🎙 ") +
                    fmt.format(Date(f.lastModified())) + " · ${f.length() / 1024} " + Tr.s("КБ")
                textSize = 16f; setTextColor(Color.parseColor("#1A1C24"))
                setPadding(0, 18, 0, 4)
            })
            recBox.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addRecButton(this, Tr.s("▶ Слушать")) { play(f) }
                addRecButton(this, Tr.s("💾 Сохранить")) {
                    // The picker suggests the recording's own file name, and the callback copies
                    // from exporting.
                    exporting = f
                    runCatching { export.launch(f.name) }
                }
                addRecButton(this, Tr.s("🗑 Удалить")) {
                    AlertDialog.Builder(this@ZashchitaSetupActivity)
                        .setMessage(Tr.s("Удалить запись навсегда?"))
                        .setPositiveButton(Tr.s("Удалить")) { _, _ -> stopPlay(); f.delete(); showRecs() }
                        .setNegativeButton(Tr.s("Нет"), null).show()
                }
            })
        }
    }

    /**
     * Stops any current playback first, so pressing Listen again restarts from the beginning.
     */
    private fun play(f: File) {
        stopPlay()
        val mp = MediaPlayer()
        // prepare() is synchronous, so a bad or missing file throws here; the player is released
        // and the field stays null.
        runCatching {
            player = mp.apply {
                setDataSource(f.absolutePath)
                prepare(); start()
                setOnCompletionListener { stopPlay() }
            }
        }.onFailure { runCatching { mp.release() }; player = null }
        // The toast depends on whether a player was stored, which is set only when prepare and
        // start succeeded.
        if (player == null) toast(Tr.s("Не удалось открыть запись"))
        else toast(Tr.s("Играет… нажмите «Слушать» ещё раз, чтобы начать сначала"))
    }

    /**
     * Stop and release are wrapped separately so a failing stop still lets release run; the field
     * is nulled either way.
     */
    private fun stopPlay() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes permission status and recordings after returning from settings, the permission
        // dialog or the picker.
        if (::permInfo.isInitialized) { showPerms(); showRecs() }
        showEvidence()
    }

    /**
     * Leaving the screen always stops and frees the player.
     */
    override fun onPause() { stopPlay(); super.onPause() }

    /**
     * Each line gets a tick or a warning sign for its check; the last SMS result is appended only
     * when it is not blank.
     */
    private fun showPerms() {
        fun yes(v: Boolean) = if (v) "✅ " else "⚠️ "
        val lines = listOf(
            yes(granted(Manifest.permission.RECORD_AUDIO)) + Tr.s("Микрофон"),
            yes(granted(Manifest.permission.SEND_SMS)) + "SMS",
            yes(granted(Manifest.permission.CALL_PHONE)) + Tr.s("Звонки"),
            yes(Sos.hasLocation(this)) + Tr.s("Место (GPS)"),
            yes(Zashchita.enabled(this)) + Tr.s("Ляля-защитница включена"),
            yes(ChatStore.listening) + Tr.s("«Вызов голосом» включён — Ляля слышит"),
            yes(NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName))
                + Tr.s("Блокатор «заданий»: доступ к уведомлениям"),
        )
        permInfo.text = lines.joinToString("\n") +
            (Sos.lastResult(this).takeIf { it.isNotBlank() }
                ?.let { "\n\n" + Tr.f("Последнее SMS: {0}", it) } ?: "")
    }
}
