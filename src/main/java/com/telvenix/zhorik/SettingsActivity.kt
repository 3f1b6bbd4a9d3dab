/*
 * A settings screen that copies stored preferences into form widgets and writes them back when the
 * user saves. onCreate binds every widget, fills it from Prefs and wires the buttons. Speech rate
 * and pitch live as slider positions and are converted by rateValue and pitchValue. The voice list
 * is rebuilt by fillVoices, which is passed to Speaker as a callback and is also called when the
 * language changes. The key check and the diagnostics run on plain threads and post their results
 * back through runOnUiThread. The language picker, voice selection and update checkboxes write to
 * Prefs at once instead of waiting for save.
 */
package com.telvenix.zhorik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.util.Locale
import kotlin.math.roundToInt

class SettingsActivity : AppCompatActivity() {

    /**
     * Both are assigned in onCreate. Reading them earlier throws, and onDestroy and the spinner
     * listeners depend on them being set.
     */
    lateinit var prefs: Prefs
    lateinit var speaker: Speaker
    private lateinit var avatarPreview: ImageView
    /**
     * This is registered as a field initializer, so registration happens before the activity
     * starts, as the result API requires. A null uri means the user backed out of the picker, and
     * then nothing changes. Save or display errors are reported in a toast instead of being
     * thrown.
     */
    private val pickImage: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            try {
                Avatar.save(this, uri)
                Avatar.show(this, avatarPreview)
                Toast.makeText(this, "Аватар сохранён", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Не получилось: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    private lateinit var voiceSpinner: Spinner
    private lateinit var rateBar: SeekBar
    private lateinit var pitchBar: SeekBar
    /**
     * This list runs parallel to the voice spinner's items. Entry 0, the empty string, means the
     * default voice. fillVoices replaces the list together with the adapter.
     */
    private var voiceNames: List<String> = listOf("")

    // Slider positions to speech rate and pitch; the pitch slider is inverted (right — lower).
    private fun rateValue() = 0.5f + rateBar.progress / 100f
    /**
     * Progress 30 gives 1.3 - 0.3 = 1.0. The top of the slider, 105, gives 0.25, and the floor
     * keeps the result from going below that.
     */
    private fun pitchValue() = (1.3f - pitchBar.progress / 100f).coerceAtLeast(0.25f)
    /**
     * This returns the empty default whenever the spinner position is not a valid index, for
     * example -1 before any item is selected.
     */
    private fun selectedVoice(): String =
        voiceSpinner.takeIf { it.selectedItemPosition in voiceNames.indices }
            ?.let { voiceNames[it.selectedItemPosition] } ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)
        // The lambda passed here is how the voice spinner gets filled; fillVoices reads
        // speaker.russianVoices().
        speaker = Speaker(this) { fillVoices() }

        avatarPreview = findViewById(R.id.avatarPreview)
        Avatar.show(this, avatarPreview)

        findViewById<Button>(R.id.avatarPick).setOnClickListener {
            pickImage.launch("image/*")
        }

        findViewById<Button>(R.id.avatarRemove).setOnClickListener {
            Avatar.remove(this)
            Avatar.show(this, avatarPreview)
        }

        voiceSpinner = findViewById(R.id.voice)
        // This must run after voiceSpinner is assigned, because the picker is inserted next to
        // that spinner in its parent.
        addLanguagePicker()
        rateBar = findViewById(R.id.rate)
        pitchBar = findViewById(R.id.pitch)
        val rateLabel = findViewById<TextView>(R.id.rateLabel)
        val pitchLabel = findViewById<TextView>(R.id.pitchLabel)

        // This is the inverse of rateValue. A stored rate of 1.0 gives (1.0 - 0.5) * 100 = 50, and
        // the result is clamped to 0..150.
        rateBar.progress = ((prefs.rate - 0.5f) * 100f).roundToInt().coerceIn(0, 150)
        // The maximum is set before the progress because a SeekBar clamps progress to its current
        // max.
        pitchBar.max = 105
        // This is the inverse of pitchValue. A stored pitch of 1.0 gives 30, and 0.25 gives 105.
        pitchBar.progress = ((1.3f - prefs.pitch) * 100f).roundToInt().coerceIn(0, 105)

        fun updateLabels() {
            // The rate is shown as a percentage of the computed value, so progress 50 shows 100%.
            rateLabel.text = "Скорость речи: ${(rateValue() * 100).roundToInt()}%"
            // The pitch label shows how far the slider has travelled, using integer division:
            // progress 30 shows 30 * 100 / 105 = 28%.
            pitchLabel.text = "Низкий голос: ${pitchBar.progress * 100 / 105}%  (вправо — ниже, басовитее)"
        }
        updateLabels()

        // One listener serves both sliders and only refreshes the labels. The values reach Prefs
        // only in saveAll.
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) { updateLabels() }
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            override fun onStopTrackingTouch(sb: SeekBar?) {}
        }
        rateBar.setOnSeekBarChangeListener(listener)
        pitchBar.setOnSeekBarChangeListener(listener)

        findViewById<TextView>(R.id.ttsSettings).setOnClickListener {
            // If no activity handles this settings action, the toast describes the menu path
            // instead.
            try { startActivity(Intent("com.android.settings.TTS_SETTINGS")) }
            catch (_: Exception) { Toast.makeText(this, "Настройки → Общие настройки → Синтез речи", Toast.LENGTH_LONG).show() }
        }

        val apiKey = findViewById<EditText>(R.id.apiKey)
        val elevenKey = findViewById<EditText>(R.id.elevenKey).apply { setText(prefs.elevenKey) }
        val familyCode = findViewById<EditText>(R.id.familyCode).apply { setText(prefs.familyCode) }
        val model = findViewById<EditText>(R.id.model)
        val name = findViewById<EditText>(R.id.name)
        val wakeWords = findViewById<EditText>(R.id.wakeWords)
        val project = findViewById<EditText>(R.id.project)
        val speak = findViewById<CheckBox>(R.id.speak)
        val followUp = findViewById<CheckBox>(R.id.followUp)
        val kidsNight = findViewById<CheckBox>(R.id.kidsNight)
        val bedHour = findViewById<EditText>(R.id.bedHour)

        apiKey.setText(prefs.apiKey)
        model.setText(prefs.model)
        name.setText(prefs.name)
        wakeWords.setText(prefs.wakeWords)
        project.setText(prefs.project)
        speak.isChecked = prefs.speak
        followUp.isChecked = prefs.followUp
        kidsNight.isChecked = prefs.kidsNight
        // The hour is shown as plain integer text. saveAll parses it back.
        bedHour.setText(prefs.bedHour.toString())

        findViewById<TextView>(R.id.keyHelp).setOnClickListener {
            // open falls back to showing the address in a toast if nothing can view it.
            open("https://console.anthropic.com/settings/keys")
        }

        // Сохраняет все поля формы и закрывает экран.
        fun saveAll(typedKey: String) {
            // The key comes in already cleaned by KeyCheck.clean rather than being re-read from
            // the field.
            prefs.apiKey = typedKey
            prefs.elevenKey = elevenKey.text.toString()
            prefs.familyCode = familyCode.text.toString()
            prefs.model = model.text.toString()
            prefs.name = name.text.toString()
            prefs.wakeWords = wakeWords.text.toString()
            prefs.project = project.text.toString()
            prefs.speak = speak.isChecked
            prefs.followUp = followUp.isChecked
            prefs.kidsNight = kidsNight.isChecked
            // Blank or non-numeric text leaves the stored hour unchanged: "22 " saves 22, while
            // "ten" keeps the old value. No range is enforced here.
            bedHour.text.toString().trim().toIntOrNull()?.let { prefs.bedHour = it }
            prefs.rate = rateValue()
            prefs.pitch = pitchValue()
            prefs.voice = selectedVoice()
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            // Saving closes the screen. The key-check path below stores only the key and stays
            // open.
            finish()
        }

        findViewById<Button>(R.id.save).setOnClickListener {
            // A null problem means the cleaned key passed the format check. Otherwise a dialog
            // lets the user fix the key or save it anyway.
            val typed = KeyCheck.clean(apiKey.text.toString())
            val problem = KeyCheck.formatProblem(typed)
            if (problem == null) saveAll(typed)
            else {
                // The field is rewritten with the cleaned text so the user sees exactly what would
                // be stored.
                apiKey.setText(typed)
                AlertDialog.Builder(this)
                    .setTitle("Проверьте ключ")
                    .setMessage(problem)
                    .setPositiveButton("Исправлю", null)
                    .setNegativeButton("Всё равно сохранить") { _, _ -> saveAll(typed) }
                    .show()
            }
        }

        // Проверка ключа в фоновом потоке, итог — диалогом.
        findViewById<Button>(R.id.checkKey).setOnClickListener {
            val typed = KeyCheck.clean(apiKey.text.toString())
            apiKey.setText(typed)
            val btn = it
            // The button stays disabled until the result arrives, so checks cannot overlap.
            btn.isEnabled = false
            Toast.makeText(this, "Проверяю ключ…", Toast.LENGTH_SHORT).show()
            Thread {
                // KeyCheck.verify runs on this thread, off the main thread. Its null result means
                // the key was accepted.
                val problem = KeyCheck.verify(typed)
                runOnUiThread {
                    // The button is re-enabled before the finishing check, and no dialog is shown
                    // on a closing activity.
                    btn.isEnabled = true
                    if (isFinishing) return@runOnUiThread
                    // On success only apiKey is written. The other form fields stay unsaved until
                    // the save button is pressed.
                    if (problem == null) {
                        // Ключ работает — сохраняем.
                        prefs.apiKey = typed
                        AlertDialog.Builder(this)
                            .setTitle("Ключ работает ✓")
                            .setMessage("Claude принял ключ, он сохранён.")
                            .setPositiveButton("Хорошо", null)
                            .show()
                    } else {
                        AlertDialog.Builder(this)
                            .setTitle("Ключ не подошёл")
                            .setMessage(problem)
                            .setPositiveButton("Понятно", null)
                            .show()
                    }
                }
            }.start()
        }

        findViewById<Button>(R.id.testVoice).setOnClickListener {
            // A blank name field falls back to a fixed default name. The preview uses the current,
            // unsaved slider and voice values.
            val who = name.text.toString().ifBlank { "Ляля" }
            speaker.preview(
                "Привет! Я $who. Так звучит мой голос.",
                rateValue(), pitchValue(), selectedVoice()
            )
        }

        findViewById<Button>(R.id.assistant).setOnClickListener {
            // If none of the three settings screens can be started, nothing further is shown,
            // because runCatching swallows each failure.
            AlertDialog.Builder(this)
                .setTitle("Помощник телефона")
                .setMessage("Сейчас откроются настройки телефона.\n\n" +
                        "Нажмите «Цифровой помощник» (или «Помощник и голосовой ввод») " +
                        "и выберите «Ляля».\n\n" +
                        "Потом долгое нажатие кнопки «Домой» (или кнопки питания) " +
                        "сразу откроет Ляля с микрофоном. Google останется в телефоне как дополнение.")
                .setPositiveButton("Открыть настройки") { _, _ ->
                    // Пробуем экраны по очереди до первого, который открылся.
                    listOf(
                        Intent("android.settings.VOICE_INPUT_SETTINGS"),
                        Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS"),
                        Intent("android.settings.SETTINGS")
                    ).any { runCatching { startActivity(it) }.isSuccess }
                }
                .setNegativeButton("Потом", null)
                .show()
        }

        findViewById<Button>(R.id.sos).setOnClickListener {
            startActivity(Intent(this, SosSetupActivity::class.java))
        }

        findViewById<Button>(R.id.voices).setOnClickListener {
            startActivity(Intent(this, VoicesActivity::class.java))
        }

        val routeInfo = findViewById<TextView>(R.id.routeInfo)
        // The route summary is followed by a fixed note. Later sync or diagnostic messages
        // overwrite this same TextView.
        routeInfo.text = Route.summary(this) +
            "\nЕсли телефон не умеет два звука сразу, всё пойдёт как обычно."
        findViewById<Button>(R.id.route).setOnClickListener {
            // The callback refreshes the summary once Route.setup reports back.
            Route.setup(this) { routeInfo.text = Route.summary(this) }
        }

        findViewById<Button>(R.id.oblakoMy).setOnClickListener {
            val link = Oblako.link(this)
            // When Oblako.family is true, the personal code is not shown and only the family-code
            // notice is used.
            val text = if (Oblako.family(this))
                "Вы в семье: облако открывается вашим семейным кодом.\n\n"
            else
                "Ваш код облака:\n\n      ${Oblako.pretty(Oblako.myCode(this))}\n\n" +
                "Он только ваш — никому его не показывайте.\n\n"

            // The chooser shares only the link text. A failure to launch it is ignored.
            fun send() {
                // Ошибку запуска выбора приложения молча пропускаем.
                runCatching {
                    startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "Облако песен Жорика")
                            .putExtra(Intent.EXTRA_TEXT,
                                "Откройте на компьютере и загрузите песни:\n$link"),
                        "Куда отправить ссылку?"))
                }
            }

            // This uses the framework AlertDialog, unlike most dialogs here, which come from
            // appcompat.
            val dlg = android.app.AlertDialog.Builder(this)
                .setTitle("☁ Моё облако песен")
                .setMessage(text +
                    "1. Нажмите «Отправить ссылку на компьютер» — себе в почту, " +
                    "мессенджер или «📥 Тёме».\n" +
                    "2. Откройте ссылку на компьютере — код подставится сам.\n" +
                    "3. Перетащите туда папку с песнями (mp3, m4a…). До 1 ГБ, до 300 песен.\n" +
                    "4. Жорик заберёт их сам по Wi‑Fi — песни появятся во вкладке " +
                    "«📱 Телефон» со значком ☁. Или нажмите «Облако песен: забрать сейчас».")
                .setPositiveButton("Отправить ссылку на компьютер") { _, _ -> send() }
                .setNeutralButton("Скопировать ссылку") { _, _ ->
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Облако песен", link))
                    // Copying to the clipboard gives a toast, while sending relies on the chooser
                    // for feedback.
                    Toast.makeText(this, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Закрыть", null)
            dlg.show()
        }

        findViewById<Button>(R.id.oblakoNow).setOnClickListener {
            routeInfo.text = "Забираю песни из облака…"
            // The callback replaces routeInfo, so the route summary stays hidden until the screen
            // is rebuilt.
            Oblako.sync(this, true) { m ->
                routeInfo.text = m + "\nЗагружать песни: songs.example/oblako/ на компьютере."
            }
        }

        // Диагностика в фоновом потоке, отчёт — в строку и в диалог.
        findViewById<Button>(R.id.sunoCheck).setOnClickListener {
            routeInfo.text = "Проверяю связь с Suno…"
            Thread {
                // Player.diagnose runs on this background thread, and the report is handed to the
                // UI thread.
                val report = Player.diagnose(this)
                runOnUiThread {
                    routeInfo.text = report
                    // The report reaches the TextView even while the activity is closing. The
                    // dialog is shown only while the activity is neither finishing nor destroyed.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    android.app.AlertDialog.Builder(this)
                        .setTitle("🩺 Связь с Suno")
                        .setMessage(report + "\n\nСделайте снимок экрана и пришлите Тёме.")
                        .setPositiveButton("Понятно", null)
                        .show()
                }
            }.start()
        }

        val updAuto = findViewById<CheckBox>(R.id.updAuto)
        val updInfo = findViewById<TextView>(R.id.updInfo)
        val updNow = findViewById<Button>(R.id.updNow)
        val version = "Сейчас установлена сборка ${Updater.current()}."
        // When updates are not supported, all three update controls are hidden and only the
        // installed build is described.
        if (!Updater.supported) {
            updAuto.visibility = View.GONE
            updNow.visibility = View.GONE
            findViewById<CheckBox>(R.id.updMobile).visibility = View.GONE
            updInfo.text = "$version Обновляется через Google Play."
        } else {
            updAuto.isChecked = Updater.auto(this)
            // The update checkboxes write through to Updater at once, independent of the save
            // button.
            updAuto.setOnCheckedChangeListener { _, on -> Updater.setAuto(this, on) }
            val updMobile = findViewById<CheckBox>(R.id.updMobile)
            updMobile.isChecked = Updater.mobile(this)
            updMobile.setOnCheckedChangeListener { _, on -> Updater.setMobile(this, on) }
            val last = Updater.lastInfo(this)
            // The last update message is appended on a new line only when it is not blank.
            updInfo.text = version + (if (last.isBlank()) "" else "\n$last")
            updNow.setOnClickListener {
                // Результат приходит позже, в колбэке.
                updInfo.text = "$version\nПроверяю…"
                // The "checking" text stays until Updater calls back with its message.
                Updater.check(this, true) { msg ->
                    updInfo.text = "$version\n$msg"
                }
            }
        }

        findViewById<Button>(R.id.battery).setOnClickListener {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // If the app is already exempt from battery optimization, a toast says so and no
            // settings screen opens.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                Toast.makeText(this,
                    "Уже настроено: телефон не будет усыплять Ляля.",
                    Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            try {
                // This asks directly for an exemption for this package. If that screen cannot
                // start, the general optimization list is opened.
                startActivity(Intent(
                    "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:$packageName")
                ))
            } catch (_: Exception) {
                startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
            }
        }

        findViewById<Button>(R.id.clear).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("Удалить весь разговор с телефона?")
                .setPositiveButton("Удалить") { _, _ ->
                    ChatStore.init(this)
                    // ChatStore.init runs first because the store is initialized with this context
                    // before clear is called.
                    ChatStore.clear()
                    Toast.makeText(this, "Разговор очищен", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    // Вставляет выбор языка над списком голосов (перед его подписью, если она есть).
    private fun addLanguagePicker() {
        // Without a ViewGroup parent there is nowhere to insert the picker, so it is silently
        // skipped.
        val parent = voiceSpinner.parent as? ViewGroup ?: return
        var idx = parent.indexOfChild(voiceSpinner)
        // If the view just before the voice spinner is a TextView, the picker goes above that
        // label so the label stays with its spinner. For example, a spinner at index 5 with a
        // label at 4 gives title 4, picker 5 and hint 6, then the label at 7 and the spinner at 8.
        if (idx > 0 && parent.getChildAt(idx - 1) is TextView) idx -= 1

        val title = TextView(this).apply {
            text = "🌍 Язык общения / Language"
            textSize = 16f
            setPadding(0, 24, 0, 8)
            setTypeface(typeface, Typeface.BOLD)
        }

        // Коды идут параллельно подписям; «auto» — язык телефона.
        val codes = listOf("auto") + Lang.ALL.map { it.code }
        val names = listOf(
            "Как в телефоне (${Locale.getDefault().displayLanguage})"
        ) + Lang.ALL.map { it.label }
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@SettingsActivity, android.R.layout.simple_spinner_dropdown_item, names
            )
            // A stored language missing from the list gives indexOf -1, which is raised to 0, the
            // automatic entry.
            setSelection(codes.indexOf(prefs.lang).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                    val code = codes[pos]
                    // The selection event from setSelection carries the stored code and returns
                    // here, so setup does not reset the voice.
                    if (code == prefs.lang) return
                    prefs.lang = code
                    // Выбранный голос относится к прежнему языку — сбрасываем его.
                    prefs.voice = ""
                    // The speaker is switched to the default voice before the list is rebuilt, so
                    // it does not keep a voice from the previous language.
                    speaker.apply(voiceName = "")
                    fillVoices()
                    // The toast confirms the change in the new language, using Lang.t and the
                    // label of the current language.
                    val who = Lang.current(this@SettingsActivity)
                    Toast.makeText(this@SettingsActivity,
                        "${Lang.t(this@SettingsActivity, "listening")} · ${who.label}",
                        Toast.LENGTH_SHORT).show()
                }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }

        val hint = TextView(this).apply {
            // The hint captures prefs.name when the picker is built. Editing the name field does
            // not update it.
            text = "Вызов остаётся прежним: «Привет, ${prefs.name}». " +
                "После вызова говорите на выбранном языке — ${prefs.name} " +
                "поймёт и ответит на нём."
            textSize = 13f
            alpha = 0.75f
            setPadding(0, 4, 0, 16)
        }

        parent.addView(title, idx)
        parent.addView(spinner, idx + 1)
        parent.addView(hint, idx + 2)
    }

    // Голоса движка подписываются номером, полом и нужностью интернета,
    // а сохраняются по внутреннему имени.
    fun fillVoices() {
        val voices = speaker.russianVoices()
        // The list is rebuilt in the same order as the items below: "", then one "pro:" entry per
        // PRO pair, then the engine voice names. With 2 PRO and 3 engine voices there are 6
        // entries, and position 3 is the first engine voice.
        voiceNames = listOf("") + Speaker.PRO.map { "pro:${it.first}" } +
            voices.map { it.name }

        // Сначала «живые» голоса, затем голоса движка.
        val items = listOf("Стандартный голос") +
            Speaker.PRO.map { "⭐ Живой голос: ${it.second}" } +
            voices.mapIndexed { i, v ->
                val gender = when {
                    "male" in v.name.lowercase() && "female" !in v.name.lowercase() -> "мужской"
                    "female" in v.name.lowercase() -> "женский"
                    else -> ""
                }
                // The label also shows whether the engine voice needs a network connection.
                val net = if (v.isNetworkConnectionRequired) "через интернет" else "без интернета"
                "Голос ${i + 1}" + (if (gender.isNotEmpty()) ", $gender" else "") + " · $net"
            }

        voiceSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, items
        )
        // A saved voice that is no longer listed falls back to position 0, the default voice.
        val current = voiceNames.indexOf(prefs.voice).coerceAtLeast(0)
        voiceSpinner.setSelection(current)
        voiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Первый вызов приходит от setSelection, а не от пользователя.
            private var first = true
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (first) { first = false; return }
                // The chosen voice is stored immediately and previewed with the current, unsaved
                // slider values.
                prefs.voice = selectedVoice()
                speaker.preview("Так звучит этот голос. Теперь я буду говорить им.",
                    rateValue(), pitchValue(), selectedVoice())
                // The toast uses the visible label rather than the stored internal name.
                val name = parent?.getItemAtPosition(position)?.toString() ?: ""
                Toast.makeText(this@SettingsActivity, "Голос выбран: $name", Toast.LENGTH_SHORT).show()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onDestroy() {
        // The speaker is shut down before super.onDestroy.
        speaker.shutdown()
        super.onDestroy()
    }

    /**
     * If no activity can view the address, the address itself is shown in a long toast.
     */
    private fun open(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Exception) {
        Toast.makeText(this, url, Toast.LENGTH_LONG).show()
    }
}
