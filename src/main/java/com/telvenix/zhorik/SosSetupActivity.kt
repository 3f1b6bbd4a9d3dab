/*
 * Builds the SOS setup screen entirely in code. onCreate stacks headings, paragraphs, checkboxes,
 * text fields and buttons into one vertical LinearLayout inside a ScrollView, and pre-fills each
 * control from the Sos, Zello, Danger, Battery and SosBubble getters. Most controls take effect
 * only when Save reads them all and passes them to the save methods; the battery and
 * floating-button checkboxes write on every toggle instead. The permInfo status text is rebuilt by
 * showPerms at the end of onCreate, after a permission request returns, on every resume, and eight
 * seconds after a test SMS.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Экран настройки SOS: тайная фраза, близкие, режимы тревоги и разрешения. */
class SosSetupActivity : AppCompatActivity() {

    /**
     * Assigned only partway through onCreate, so showPerms would throw if it ran before that
     * assignment; onResume guards this with isInitialized.
     */
    private lateinit var permInfo: TextView

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires. The callback ignores which permissions were granted and
     * just redraws the status text from the live grant state.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { showPerms() }

    /**
     * Rebuilt on every call. POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
     * added only there; on older devices the array holds six entries.
     */
    private fun need(): Array<String> = mutableListOf(
        Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO
    ).apply { if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }
        .toTypedArray()

    /**
     * Only reads the current grant state and never requests anything; showPerms uses it for most
     * of its status rows.
     */
    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Защита и SOS"
        // dark is for main text, sub for explanatory paragraphs and red for buttons, although
        // addButton applies the colour only when filled is true.
        val dark = Color.parseColor("#1A1C24")
        val sub = Color.parseColor("#646978")
        val red = Color.parseColor("#E11D2A")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 64)
        }

        root.addView(TextView(this).apply {
            text = "🆘 Защита и SOS"; textSize = 26f; setTextColor(dark)
            setTypeface(Typeface.DEFAULT_BOLD)
        })
        // The name from Prefs is baked into the text once at build time, so a renamed agent shows
        // here only after the screen is recreated.
        root.addParagraph(sub, "Когда включён «Вызов голосом», ${Prefs(this).name} слушает и эти слова — даже с выключенным экраном.")

        // Its state is read only by the Save and test buttons; ticking it alone stores nothing.
        val enabled = CheckBox(this).apply {
            text = "Включить защиту"; textSize = 17f; setTextColor(dark)
            isChecked = Sos.enabled(this@SosSetupActivity)
        }
        root.addView(enabled)

        root.addHeading(dark, "1. Тайная фраза")
        root.addParagraph(sub, "Обычная фраза из 3–6 слов, которую не заподозрит чужой. Скажите её — и близким молча уйдёт SMS с вашим местом. На экране ничего не изменится, агент ответит как обычно.\nНапример: «Жорик, напомни купить синие нитки».")
        // addField returns the EditText so that Save and the test buttons can read the current
        // text later.
        val secret = root.addField(dark, "Ваша тайная фраза", Sos.secret(this), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        val secretScreen = CheckBox(this).apply {
            text = "Вместо тихого SMS открыть экран помощи: позвонить близкому, 112, Zello (без сирены)"
            textSize = 15f; setTextColor(dark)
            isChecked = Sos.secretScreen(this@SosSetupActivity)
        }
        root.addView(secretScreen)
        root.addParagraph(sub, "Без галочки — тайная фраза только молча шлёт SMS с местом, на экране ничего не меняется (если рядом опасный человек). С галочкой — сразу экран помощи: 10 секунд на отмену, потом SMS с местом и звонок первому близкому.")

        root.addHeading(dark, "2. Голосовой SOS")
        val loud = CheckBox(this).apply {
            text = "Громкая тревога по словам «Помогите!», «Спасите!», «SOS»"
            textSize = 15f; setTextColor(dark)
            isChecked = Sos.loudOn(this@SosSetupActivity)
        }
        root.addView(loud)
        root.addParagraph(sub, "Скажите дважды подряд или с именем: «Жорик, помогите!». На полную громкость включится сирена и замигает фонарик — чтобы отпугнуть нападающего и привлечь людей. 10 секунд на отмену — потом SMS с местом всем близким и звонок первому. Сирена не стихнет, пока не нажать «Отмена».")

        // Батарея: при тревоге закрыть лишние фоновые программы.
        val battery = CheckBox(this).apply {
            text = "При «помощи» экономить батарею (закрыть лишние приложения)"
            textSize = 15f; setTextColor(dark)
            isChecked = Battery.on(this@SosSetupActivity)
            // Unlike most controls, this writes through Battery.set at once on each toggle,
            // independent of the Save button.
            setOnCheckedChangeListener { _, ch -> Battery.set(this@SosSetupActivity, ch) }
        }
        root.addView(battery)
        root.addParagraph(sub, "По желанию. Когда сработает тревога, Жорик закроет фоновые приложения, которые едят заряд, и предложит включить режим экономии. Не закрывается то, что открыто на экране, и системные программы — это предел Android. Выключено по умолчанию.")

        // Бедствия: авария, стихия, потерялся — своя фраза.
        root.addHeading(dark, "3. Беда: авария, стихия, потерялся")
        val disaster = CheckBox(this).apply {
            text = "Включить режим «Беда»"
            textSize = 15f; setTextColor(dark)
            isChecked = Sos.disasterOn(this@SosSetupActivity)
        }
        root.addView(disaster)
        root.addParagraph(sub, "Когда жизни угрожает не человек, а беда: попали в аварию, перевернулась лодка, землетрясение, наводнение, заблудились в лесу. Без сирены — только вибрация. 10 секунд на отмену, потом близким SMS с местом, звонок первому, ещё раз место через 3 и через 10 минут и кнопка рации Zello.\nСработает на «${Prefs(this).name}, авария», «${Prefs(this).name}, тону», «${Prefs(this).name}, заблудился», «…землетрясение», «…наводнение» — и на ваши фразы ниже (без имени).")
        val disasterPhrase = root.addField(dark, "Ваши фразы беды через запятую", Sos.disasterRaw(this), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // Nothing on the screen is saved before this call, so the test runs on whatever was stored
        // last. It passes the "disaster" argument, while the loud-alarm test near the end calls
        // Sos.loud with none.
        root.addButton(red, "🚨 Проверить режим «Беда»") { Sos.loud(this, "disaster") }

        root.addHeading(dark, "4. Близкие")
        root.addParagraph(sub, "Номера через запятую, с кодом страны. Первый номер — тот, кому я позвоню.")
        val contacts = root.addField(dark, "+370…, +380…", Sos.contactsRaw(this), InputType.TYPE_CLASS_PHONE)

        root.addParagraph(sub, "Как подписать SMS:")
        val who = root.addField(dark, "Например: Жора (папа)", Sos.who(this),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)

        root.addHeading(dark, "5. Рация Zello — когда нет мобильной связи")
        root.addParagraph(sub, "Землетрясение, наводнение, лес или горы: мобильная сеть пропала, SMS и звонки не проходят. Если спасатели поставят спутниковую антенну или поднимут дрон с Wi‑Fi, подключитесь к их сети — и говорите голосом по рации Zello: где вы, что случилось, какая нужна помощь.\nZello бесплатный, работает через любой интернет. Поставьте его заранее и вступите в канал своей семьи или спасателей.")
        val zelloChannel = root.addField(dark, "Название канала Zello (например: Семья Соколовых)", Zello.channel(this),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        root.addParagraph(sub, "Ссылка на канал — в Zello: канал → «Поделиться» → скопировать ссылку и вставить сюда (по желанию):")
        val zelloLink = root.addField(dark, "https://…", Zello.link(this), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val zelloInSms = CheckBox(this).apply {
            text = "Писать канал Zello в SMS тревоги"
            textSize = 15f; setTextColor(dark); isChecked = Zello.inSms(this@SosSetupActivity)
        }
        root.addView(zelloInSms)
        // The label is chosen once from Zello.installed, so installing Zello and returning does
        // not change it until the screen is rebuilt. A click stores the three Zello controls
        // first, then shows whatever string Zello.open returns as a long toast.
        root.addButton(red, if (Zello.installed(this)) "📻 Открыть рацию Zello" else "📻 Установить Zello (бесплатно)") {
            Zello.save(this, zelloChannel.text.toString(), zelloLink.text.toString(), zelloInSms.isChecked)
            Toast.makeText(this, Zello.open(this), Toast.LENGTH_LONG).show()
        }
        root.addParagraph(sub, "Голосом: «${Prefs(this).name}, рация» — и Zello откроется на вашем канале.")

        root.addHeading(dark, "Умная проверка опасности")
        root.addParagraph(sub, "${Prefs(this).name} замечает признаки беды: «помогите», «спасите», испуганные слова («отпустите», «не трогайте», «больно»), удар или падение телефона. Громкий звук (сирена, лай собак, музыка) сам тревогу не включает — только вместе со словами беды или падением.\n• Совпали два признака за 20 секунд — сразу громкая тревога.\n• Один признак — ${Prefs(this).name} спрашивает: «У вас всё в порядке?». Нет ответа 10 секунд или ответ «нет», «помогите» — тревога: сирена, SMS с местом, звонок близкому. Ответ «всё хорошо» отменяет.\n• Пульс с умных часов пока не подключён: часы передают его в телефон с задержкой в минуты.")
        val danger = CheckBox(this).apply {
            text = "Проверять опасность по нескольким признакам"
            textSize = 15f; setTextColor(dark)
            isChecked = Danger.on(this@SosSetupActivity)
        }
        root.addView(danger)
        root.addParagraph(sub, "Тайная фраза отмены (по желанию). Если задана — тревогу отменяет только она, а не «всё хорошо»: напавший не сможет ответить за человека. Например: «синие нитки в шкафу».")
        val cancelPhrase = root.addField(dark, "Фраза отмены (можно оставить пустой)", Danger.cancelPhrase(this), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        root.addParagraph(sub, "Честно: наверняка понять, правда ли опасность, нельзя. Проверка снижает ложные тревоги, но не заменяет 112.")

        // Плавающая кнопка SOS поверх других приложений (в т.ч. Waze).
        root.addHeading(dark, "6. Плавающая кнопка SOS — поверх Waze и других приложений")
        root.addParagraph(sub, "Круглая красная кнопка SOS висит поверх любых приложений: едете по Waze — она сбоку экрана.\n" +
            "• Нажать — откроется ${Prefs(this).name}.\n" +
            "• Удержать 2 секунды — громкая тревога (10 секунд на отмену).\n" +
            "• Перетащите кнопку пальцем, куда удобно, — место запомнится.")
        val bubble = CheckBox(this).apply {
            text = "Показывать плавающую кнопку SOS"
            textSize = 15f; setTextColor(dark)
            isChecked = SosBubble.enabled(this@SosSetupActivity)
        }
        root.addView(bubble)
        // The listener is attached after isChecked was set in apply, so the initial value does not
        // call setEnabled. Turning it on without overlay permission opens this package's overlay
        // settings page, and runCatching swallows the exception if no activity handles that
        // intent.
        bubble.setOnCheckedChangeListener { _, on ->
            SosBubble.setEnabled(this, on)
            if (on && !SosBubble.canDraw(this)) {
                Toast.makeText(this, "Разрешите «Поверх других приложений» для ${Prefs(this).name} и вернитесь назад", Toast.LENGTH_LONG).show()
                runCatching {
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                }
            }
        }
        root.addParagraph(sub, "Совет: на Samsung можно открыть ${Prefs(this).name} и Waze рядом — «Недавние приложения» → значок ${Prefs(this).name} → «Открыть в режиме разделённого экрана».")

        root.addHeading(dark, "7. Разрешения")
        permInfo = TextView(this).apply { textSize = 15f; setTextColor(dark) }
        root.addView(permInfo)
        // The result callback registered in perms redraws permInfo once the system dialogs close.
        root.addButton(red, "Разрешить SMS, звонки и место") { perms.launch(need()) }
        root.addButton(red, "🪟 Разрешить «Поверх других окон» — экран тревоги откроется сам") {
            // прямо в нужное окно: «Отображать поверх других приложений»
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")))
            }.onFailure {
                Toast.makeText(this, "Откройте Настройки → Приложения → ${Prefs(this).name} → Поверх других приложений", Toast.LENGTH_LONG).show()
            }
        }

        // filled is true only here, so this is the one button with white text on a red tint. It
        // hands every on-screen value to SosSetupSaveAction, which checks them and saves them to
        // Sos, Zello, Danger and the disaster settings.
        root.addButton(red, "Сохранить", filled = true, onClick = SosSetupSaveAction(secret, enabled, this, contacts, who,
            loud, secretScreen, zelloChannel, zelloLink, zelloInSms, disaster, disasterPhrase, danger, cancelPhrase))

        root.addHeading(dark, "Проверка — обязательно")
        root.addParagraph(sub, "Предупредите близких, что придёт тестовое SMS.")
        root.addButton(red, "✉ Отправить тестовое SMS близким") {
            // Сохраняем поля на экране, чтобы тест ушёл на текущие номера.
            Sos.save(this, enabled.isChecked, secret.text.toString(),
                contacts.text.toString(), who.text.toString(), loud.isChecked)
            // The save above runs before this check, so typed numbers are kept even when sending
            // is refused for lack of SMS permission.
            if (!Sos.hasSms(this)) {
                Toast.makeText(this, "Сначала разрешите SMS", Toast.LENGTH_LONG).show()
                return@addButton
            }
            // The outcome reaches the screen only through Sos.lastResult, which showPerms appends
            // as its last line; the delayed refresh below picks it up.
            Sos.sendTestSms(this)
            // Через 8 секунд обновим экран с результатом SMS.
            permInfo.postDelayed({ showPerms() }, 8000)
        }
        root.addButton(red, "🔑 Проверить тайную фразу (2 минуты)") {
            // Сохраняем поля и включаем защиту перед проверкой тайной фразы.
            Sos.save(this, true, secret.text.toString(), contacts.text.toString(),
                who.text.toString(), loud.isChecked)
            // Save above was given true regardless of the checkbox; ticking it here keeps the
            // screen in step, so a later Save does not switch protection back off.
            enabled.isChecked = true
            // The dialog appears only after the test has started, so the two-minute window it
            // mentions is already running while the user reads it.
            Sos.startTest(this)
            AlertDialog.Builder(this)
                .setMessage("Включите «Вызов голосом», если он выключен, и в течение 2 минут скажите тайную фразу. Если я её узнаю — появится надпись «Тест: тайная фраза распознана», а близким уйдёт SMS с пометкой ТЕСТ.")
                .setPositiveButton("Хорошо", null).show()
        }
        root.addButton(red, "🔔 Проверить громкую тревогу (сирена и фонарик)") {
            Sos.loud(this)
        }

        root.addHeading(dark, "Последние тревоги — почему сработало")
        // Read straight from the sos_why preferences once, at build time; getString is nullable,
        // so a missing key becomes an empty string and shows the placeholder below.
        val last = getSharedPreferences("sos_why", MODE_PRIVATE).getString("log", "") ?: ""
        root.addParagraph(sub, if (last.isBlank()) "Пока тревог не было." else last)
        root.addParagraph(sub, "Если сирена включилась сама — здесь видно почему. «Удар или падение телефона» теперь считается только при настоящем падении, а если после вопроса «всё в порядке?» телефон двигают или несут — тревога не включается.")

        root.addHeading(dark, "Честно о границах")
        root.addParagraph(sub, "• Приложение не может само позвонить или написать в 112 — так устроены Android и правила ЕС. Поэтому сигнал идёт близким, а на экране тревоги есть кнопка «Набрать 112».\n" +
            "• Работает, пока включён «Вызов голосом»; телефон должен быть не в режиме экономии для ${Prefs(this).name}.\n" +
            "• Для SMS нужна сим-карта и связь. Место — по GPS и сети.\n" +
            "• Zello работает только через интернет (Wi‑Fi или мобильный). Если Wi‑Fi есть, а интернета нет — рация не заработает.\n" +
            "• Проверяйте раз в месяц: тестовое SMS и тайную фразу.")

        // A ScrollView accepts a single child, so the whole column goes in as root; without it the
        // lower sections and buttons would be unreachable on most screens.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#F4F5F8"))
            addView(root)
        })
        // Fills permInfo for the first time; it must come after permInfo is assigned.
        showPerms()
    }

    /**
     * Headings get bold 19sp text and 28 pixels of top padding, which separate the numbered
     * sections.
     */
    private fun LinearLayout.addHeading(color: Int, text: String) {
        addView(TextView(this@SosSetupActivity).apply {
            this.text = text; textSize = 19f; setTextColor(color)
            setTypeface(Typeface.DEFAULT_BOLD); setPadding(0, 28, 0, 6)
        })
    }

    private fun LinearLayout.addParagraph(color: Int, text: String) {
        addView(TextView(this@SosSetupActivity).apply {
            this.text = text; textSize = 15f; setTextColor(color)
        })
    }

    /**
     * Creates the field, appends it to the receiving layout and returns it, so each call site both
     * places and keeps the control.
     */
    private fun LinearLayout.addField(
        color: Int, hint: String, value: String, type: Int
    ): EditText = EditText(this@SosSetupActivity).apply {
        this.hint = hint; setText(value); inputType = type
        setTextColor(color); textSize = 17f
        // Inside apply, addView resolves to the LinearLayout receiver because EditText has no
        // addView, so the field itself is appended to the column.
        addView(this)
    }

    private fun LinearLayout.addButton(
        color: Int, label: String, filled: Boolean = false, onClick: () -> Unit
    ) {
        addView(Button(this@SosSetupActivity).apply {
            text = label; isAllCaps = false; textSize = 16f
            // With filled false, the color argument is unused and the button keeps the theme's
            // default look.
            if (filled) {
                setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(color)
            }
            setOnClickListener { onClick() }
            // Full width with a 14-pixel top margin, so stacked buttons do not touch.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 14 }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, including coming back from the overlay settings
        // opened above, so the floating button can follow a permission granted there.
        SosBubble.sync(this)
        // Permissions may have changed in system Settings while the screen was hidden, so the
        // status is redrawn.
        if (::permInfo.isInitialized) showPerms()
    }

    /**
     * For example, mark(false, "SMS") gives "⚠️ SMS".
     */
    private fun mark(ok: Boolean, text: String) = (if (ok) "✅ " else "⚠️ ") + text
    /**
     * Builds eight status rows, one per line, then optionally adds the Android 13 hint and the
     * last SMS result. Location relies on Sos.hasLocation rather than granted, because need asks
     * for both fine and coarse location. The last row reads ChatStore.listening directly.
     */
    private fun showPerms() {
        val line = arrayOf(
            mark(granted(Manifest.permission.SEND_SMS), "SMS"),
            mark(granted(Manifest.permission.READ_PHONE_STATE), "Телефон (Samsung требует его для отправки SMS)"),
            mark(granted(Manifest.permission.CALL_PHONE), "Звонки"),
            mark(Sos.hasLocation(this), "Место (GPS)"),
            mark(granted(Manifest.permission.RECORD_AUDIO), "Микрофон"),
            mark(Settings.canDrawOverlays(this), "Поверх других окон (чтобы экран тревоги открывался сам, даже когда вы в другом приложении)"),
            mark(Sos.enabled(this), "Защита включена"),
            mark(ChatStore.listening, "«Вызов голосом» включён — ${Prefs(this).name} слушает")
        ).joinToString("\n")
        // Подсказка про «Ограниченные настройки», если на Android 13+ SMS ещё не разрешено.
        val hint = if (!granted(Manifest.permission.SEND_SMS) && Build.VERSION.SDK_INT >= 33)
            "\n\n⚠️ Если телефон не даёт разрешить SMS: Настройки → Приложения → " +
                "${Prefs(this).name} → ⋮ (вверху справа) → «Разрешить ограниченные настройки». " +
                "Потом вернитесь и нажмите «Разрешить SMS, звонки и место»."
            else ""
        // A blank result leaves out the whole "Последнее SMS" line, so nothing shows before the
        // first send.
        val res = Sos.lastResult(this)
        permInfo.text = line + hint + (if (res.isBlank()) "" else "\n\nПоследнее SMS: $res")
    }
}
