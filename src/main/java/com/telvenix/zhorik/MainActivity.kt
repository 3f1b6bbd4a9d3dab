/*
 * Runs the assistant's main chat screen and acts as a hand-off screen that forwards to
 * KidsActivity, the subclass that actually shows the home screen. Typed text, dictated speech and
 * chip taps all go through send(), which passes a phrase to the first handler that takes it: SOS,
 * translator, car screen, Player commands or a new topic. Anything left goes to Brain.ask. Photos
 * and PDFs go through sendPhoto() to Brain.askPhoto. Replies are added to ChatStore, and render()
 * redraws the feed from ChatStore, both directly in onResume and through storeListener, which is
 * subscribed only while the screen is resumed. The busy flag, doktorMode and photoUri carry state
 * between a dialog, the system picker or camera, and the result callbacks. WakeService is held
 * while speech plays or dictation runs and released when it ends.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Declared open so KidsActivity can extend it. The runtime type decides in onCreate whether an
 * instance builds the home screen or only forwards to KidsActivity.
 */
open class MainActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var heard: TextView
    private lateinit var title: TextView
    private lateinit var wakeSwitch: SwitchCompat
    private lateinit var lamp: View
    private lateinit var prefs: Prefs
    private lateinit var avatar: ImageView
    private lateinit var speaker: Speaker
    private lateinit var volBar: SeekBar
    private lateinit var volVal: TextView
    private lateinit var muteBtn: Button
    /**
     * These four panel views stay null until setupPlayerPanel builds them. syncPlayerPanel returns
     * early while playerPanel is null.
     */
    private var playerPanel: LinearLayout? = null
    private var playerTitle: TextView? = null
    private var playerBtn: Button? = null
    private var overlayAsk: Button? = null
    /**
     * Number of messages last drawn by render(). No list has size -1, so the starting value forces
     * the first render to rebuild the bubbles.
     */
    private var renderedCount = -1
    private var busy = false            // защита от двойных отправок
    /**
     * Set in photoCamera just before the camera launches, and read back in the takePhoto callback.
     */
    private var photoUri: Uri? = null   // куда снимаем фото (→ Клод-зрение)
    /**
     * Set to true only by the two photo buttons in doktorAsk. It is cleared by photoAsk and
     * read-and-cleared at the start of sendPhoto, so it affects only the next photo.
     */
    private var doktorMode = false      // режим 🩺 Доктор (разбор со здоровья)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // KidsActivity is this home screen itself, so it sets the screen up instead.
        if (this is KidsActivity) { home(savedInstanceState); return }
        // Этот экран сразу передаёт управление KidsActivity (с тем же действием, например ASSIST)
        startActivity(Intent(this, KidsActivity::class.java).setAction(intent?.action))
        // Finishing removes the hand-off instance, so Back from KidsActivity does not return to an
        // empty screen.
        finish()
    }
    /** Главный экран: чат, колонка плиток и верхний ряд (его открывает KidsActivity). */
    private fun home(savedInstanceState: Bundle?) {
        // setContentView must run before every findViewById below. ChatStore.init must run before
        // setSwitch reads ChatStore.listening and before onResume renders the feed.
        setContentView(R.layout.activity_main)
        list = findViewById(R.id.list)
        scroll = findViewById(R.id.scroll)
        input = findViewById(R.id.input)
        status = findViewById(R.id.status)
        heard = findViewById(R.id.heard)
        title = findViewById(R.id.title)
        wakeSwitch = findViewById(R.id.wakeSwitch)
        lamp = findViewById(R.id.lamp)
        avatar = findViewById(R.id.avatar)
        prefs = Prefs(this)
        ChatStore.init(this)
        speaker = Speaker(this)
        setupVolume()
        // Shows the current listening state without calling onSwitch, so opening the screen never
        // starts or stops WakeService.
        setSwitch(ChatStore.listening)
        findViewById<Button>(R.id.btnSend).setOnClickListener { send(input.text.toString()) }
        findViewById<Button>(R.id.btnMic).setOnClickListener { startDictation() }
        findViewById<Button>(R.id.btnShare).setOnClickListener { share() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnSongs).setOnClickListener { StartSongs(this) }
        findViewById<Button>(R.id.btnZello).setOnClickListener { SayZello(this) }
        findViewById<Button>(R.id.btnRoma).setOnClickListener { SayTsyganskoeRadio(this) }
        // The trailing () invokes the RailPostLayout object right after it is built with the rail,
        // its box and the middle area.
        RailPostLayout(findViewById(R.id.rail), this, findViewById(R.id.railBox), findViewById(R.id.middle))()
        // A null savedInstanceState means a fresh start, so the notice is not offered again when
        // the activity is recreated, for example on rotation.
        aiNotice(savedInstanceState == null)
        assist(intent)
    }

    private fun medCardEdit() {
        // 🩺 медкарта — см. KartaActivity
        startActivity(Intent(this, KartaActivity::class.java))
    }

    /** 🩺 Доктор: снять на камеру или выбрать из галереи фото (рана,
     *  лекарство, анализы) для разбора; отсюда же — медкарта. */
    fun doktorAsk() {
        // The card summary is used both to build the dialog text here and again inside sendPhoto
        // for the question itself.
        val summary = Karta.summary(this)
        // With an empty card the dialog asks the user to fill it in. Otherwise it shows the
        // current person and at most 120 characters of the summary, adding "…" only when it was
        // cut: a 150-character summary shows 120 characters plus the ellipsis.
        val carte = if (summary.isBlank()) {
            "📋 Заполните медкарту (болезни, аллергии, лекарства, давление и сахар) — тогда Доктор подскажет, подходит ли вам лекарство.\n\n"
        } else {
            "📋 Медкарта (${Karta.curName(this)}): ${summary.take(120)}${if (summary.length > 120) "…" else ""}\nДругого члена семьи можно выбрать в «Медкарте».\n\n"
        }
        AlertDialog.Builder(this)
            .setTitle("🩺 Amice Care Medicus — Доктор")
            .setMessage(
                "Сфотографируйте рану, покраснение, уплотнение, укус — " +
                "или лекарство (коробку, название), или свои анализы. " +
                "Ближе и при хорошем свете. Перед этим можно написать в строке, что случилось.\n\n" +
                carte +
                "Ответ готовит искусственный Разум (Claude, Anthropic). Это не диагноз и не замена врача: " +
                "при сомнениях всегда обращайтесь к врачу или фармацевту. Если человеку очень плохо — сразу звоните 112."
            )
            .setPositiveButton("📷 Снять") { _, _ ->
                doktorMode = true
                // doktorMode is set before the camera opens, so the photo that comes back is sent
                // as a doctor question with the card attached.
                photoCamera()
            }
            .setNeutralButton("🖼 Галерея") { _, _ ->
                doktorMode = true
                // If the document picker cannot be launched, doktorMode is reset so a later plain
                // photo is not treated as a doctor request.
                try {
                    pickFile.launch(arrayOf("image/*", "application/pdf"))
                } catch (e: Throwable) { doktorMode = false; toast("Не получилось открыть файлы.") }
            }
            .setNegativeButton("📋 Медкарта") { _, _ -> medCardEdit() }
            .show()
    }

    /** 📷 «Что это?»: снять на камеру или выбрать картинку/PDF. */
    fun photoAsk() {
        // Clearing the flag here means an earlier doctor dialog whose camera or picker was
        // cancelled cannot turn this plain photo into a doctor request.
        doktorMode = false
        AlertDialog.Builder(this)
            .setTitle("📷 Что это?")
            .setItems(
                arrayOf(
                    "📷 Сфотографировать",
                    "🖼 Выбрать фото или файл (картинка, PDF)"
                )
            ) { _, which ->
                when (which) {
                    0 -> photoCamera()
                    else -> try {
                        pickFile.launch(arrayOf("image/*", "application/pdf"))
                    } catch (e: Throwable) {
                        toast("Не получилось открыть файлы.")
                    }
                }
            }
            .show()
    }
    /** Первая страница PDF → картинка для «Что это» (Клод-зрение). */
    private fun pdfPage(u: Uri): Bitmap? = try {
        // Renders page 0 so its longer side is 1600 px. For example, a 595 x 842 page gives k ≈
        // 1.90 and a bitmap of about 1130 x 1600. Any exception, including a null descriptor,
        // makes the function return null, which sendPhoto treats as an unreadable file.
        contentResolver.openFileDescriptor(u, "r")!!.use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                renderer.openPage(0).use { page ->
                    val k = 1600f / maxOf(page.width, page.height)
                    val b = Bitmap.createBitmap(
                        (page.width * k).toInt(), (page.height * k).toInt(),
                        Bitmap.Config.ARGB_8888)
                    // JPEG has no alpha channel, so parts the page leaves transparent would not
                    // keep a white background once sendPhoto compresses the bitmap.
                    b.eraseColor(Color.WHITE)   // белый фон под страницей
                    page.render(b, null, null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    b
                }
            }
        }
    } catch (e: Throwable) { null }


    /**
     * Every shot reuses the same cache file, photos/chto-eto.jpg, so each new photo overwrites the
     * previous one.
     */
    private fun photoCamera() {
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        val file = File(dir, "chto-eto.jpg")
        // The authority must match the FileProvider that is registered for the app. Otherwise
        // getUriForFile throws an IllegalArgumentException before the camera is launched.
        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
        photoUri = uri
        try { takePhoto.launch(uri) }
        catch (e: Exception) { toast("Не получилось открыть камеру.") }
    }

    /** Уменьшить фото и отправить Клоду-зрению с подписью. */
    private fun sendPhoto(u: Uri) {
        // Reading and clearing the flag in one expression ties doctor mode to this photo only,
        // whatever happens afterwards.
        val wasDoktor = doktorMode.also { doktorMode = false }
        val typed = input.text.toString().trim()
        // Медкарта добавляется к вопросу Доктору.
        val kartaDoc = Karta.summary(this)
        // In doctor mode the question is built from three parts. For example, typed "укус" with an
        // empty card gives the fixed request, then "Что случилось или что хочу узнать: укус.",
        // then "Медкарта не заполнена."
        val q = if (wasDoktor) {
            "Посмотрите, пожалуйста, на фото и подскажите, что делать." +
            (if (typed.isNotEmpty()) " Что случилось или что хочу узнать: $typed." else "") +
            (if (kartaDoc.isNotBlank()) " Моя медкарта: $kartaDoc" else " Медкарта не заполнена.")
        } else {
            // A plain photo with nothing typed gets a default short "what is this" question.
            typed.ifEmpty { "Что это? Расскажи коротко." }
        }
        // The input is cleared before decoding, so the typed caption is consumed even if the file
        // turns out to be unreadable.
        input.setText("")
        val b64 = runCatching {
            // An unknown type becomes an empty string, which sends the file down the bitmap path.
            // Only types containing "pdf" are rendered with pdfPage.
            val mime = contentResolver.getType(u) ?: ""
            val bmp = (if (mime.contains("pdf")) pdfPage(u)          // PDF → первая страница
                      else contentResolver.openInputStream(u).use { BitmapFactory.decodeStream(it) })
                      ?: throw Exception()
            // Only large images are scaled down, and the aspect ratio is kept. A 4000 x 3000 photo
            // gives k = 0.32 and becomes 1280 x 960, while an 800 x 600 picture gives k > 1 and is
            // sent as it is.
            val k = 1280f / maxOf(bmp.width, bmp.height)            // не больше 1280 по большей стороне
            val small = if (k < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
            else bmp
            val out = ByteArrayOutputStream()
            // The image is re-encoded as JPEG at quality 80, then turned into Base64 with NO_WRAP,
            // so the string has no line breaks.
            small.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull()
        if (b64 == null) { toast("Не получилось прочитать файл. Подойдёт фото, картинка или PDF."); return }

        // While busy is true, send() ignores all text and voice input except an SOS phrase until
        // the callback resets it.
        busy = true
        // The chat shows the typed text, or a default line, for a doctor photo. For a plain photo
        // it shows the whole question.
        ChatStore.add("me",
            if (wasDoktor) "🩺 ${typed.ifEmpty { "Доктор, посмотрите фото" }}"
            else "📷 $q")
        // The status is saved so the callback can restore whatever was shown before the "looking
        // at the photo" message.
        val prevStatus = ChatStore.status
        ChatStore.status = if (wasDoktor) "Доктор смотрит фото…" else "Смотрю на фото…"
        // On success the answer is added as "bot" and read aloud if speech is on. On failure the
        // exception message, or a fallback, is added as "err" and is not spoken. WakeService stays
        // held from the start of speech until the speaker's completion callback.
        Brain.askPhoto(this, b64, q, wasDoktor) { result ->
            busy = false
            val ans = result.getOrElse { it.message ?: "Что-то пошло не так." }
            ChatStore.add(if (result.isSuccess) "bot" else "err", ans)
            ChatStore.status = prevStatus
            if (prefs.speak && result.isSuccess) {
                WakeService.instance?.hold(true)
                speaker.speak(ans) { WakeService.instance?.hold(false) }
            }
        }
    }

    // Камера пишет полноразмерное фото в нашу «кэш-ссылку» (FileProvider)
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok -> if (ok) photoUri?.let { sendPhoto(it) } }

    // Выбор фото или файла через системное окно выбора документов (OpenDocument)
    private val pickFile = registerForActivityResult(
        // любое изображение или PDF-документ — Клод-зрение увидит первую страницу
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { sendPhoto(it) } }

    /**
     * Kept in a property so onResume and onPause pass the same lambda instance to addListener and
     * removeListener.
     */
    private val storeListener: (Boolean) -> Unit = { full -> render(full) }

    /** Один раз показать, что ответы готовит искусственный Разум (флаг aiNotice1). */
    private fun aiNotice(fresh: Boolean) {
        if (!fresh) return
        val sp = getSharedPreferences("zhorik", MODE_PRIVATE)
        if (sp.getBoolean("aiNotice1", false)) return
        // The dialog appears 900 ms after home() runs. Any exception from building or showing it
        // is swallowed by runCatching.
        input.postDelayed({
            runCatching {
                AlertDialog.Builder(this)
                    .setTitle("🤝 ${prefs.name} — искусственный Разум")
                    .setMessage("${prefs.name} отвечает с помощью искусственного Разума (Claude от Anthropic). " +
                        "Он может ошибаться: важное — здоровье, деньги, документы — проверяйте у специалиста. " +
                        "В опасности сразу звоните 112.\n\n" +
                        "Что уходит с телефона и зачем — в «Политике конфиденциальности».")
                    .setPositiveButton("Понятно") { _, _ -> sp.edit().putBoolean("aiNotice1", true).apply() }
                    .setNeutralButton("Подробнее") { _, _ ->
                        sp.edit().putBoolean("aiNotice1", true).apply()
                        // Both buttons store the flag before anything else runs. Because the
                        // dialog cannot be cancelled, it closes only through them, and the flag is
                        // always set when the user leaves it.
                        runCatching {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://maker.example/transparency/")))
                        }
                    }
                    .setCancelable(false)
                    .show()
            }
        }, 900)
    }

    /** Вызов как ассистента (ACTION_ASSIST) — сразу голосовой ввод. */
    private fun assist(i: Intent?) {
        // Only ACTION_ASSIST launches start dictation. Other actions return here.
        if (i?.action != Intent.ACTION_ASSIST) return
        // Возвращаемся в обычное состояние, чтобы повторный заход вёл в чат
        i.action = Intent.ACTION_MAIN
        // Голосовой ввод — когда поле ввода готово
        input.post { startDictation() }
    }



    /**
     * setIntent makes getIntent return this newer intent. assist() then handles an assist launch
     * that reaches an already running screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        assist(intent)
    }

    // Диалог «Вернуть обои?» показываем один раз
    private var wallAsked = false

    override fun onResume() {
        // 🛡 Блокировка рекламы (VPN) — возобновить, если включена
        AdBlockVpn.resumeIfWanted(this)
        super.onResume()
        // 🔁 проверка обновлений
        Updater.check(this)
        // Живые обои сброшены после обновления — предложить вернуть
        if (!wallAsked) {
            val lost = WallRestore.lost(this)
            if (lost != null) {
                wallAsked = true
                runCatching {
                    AlertDialog.Builder(this)
                        .setTitle("Вернуть обои?")
                        .setMessage("После обновления Жорика Android сбросил ваши живые обои. Нажмите «Вернуть», а потом «Установить».")
                        .setPositiveButton("Вернуть") { _, _ ->
                            runCatching { startActivity(WallRestore.restoreIntent(lost)) }
                        }
                        .setNegativeButton("Не нужно") { _, _ -> WallRestore.forget(this) }
                        .show()
                }
            }
        }
        // Кружок музыки: приложение сейчас на экране
        MusicBubble.appVisible = true
        MusicBubble.sync(this)
        // Companion flag other code can read to know the chat is in front. It is cleared again in
        // onPause.
        visible = true
        // Служба слушания работает — «пнуть» её (KICK)
        WakeService.instance?.let {
            runCatching {
                ContextCompat.startForegroundService(this,
                    Intent(this, WakeService::class.java).setAction("com.telvenix.zhorik.KICK"))
            }
        }
        // Плеер: восстановить состояние при возврате в приложение
        Player.onAppResume(this)
        // runOnUiThread lets Player call back from any thread while the panel views are touched
        // only on the UI thread.
        Player.setOnChange { runOnUiThread { syncPlayerPanel() } }
        syncPlayerPanel()
        // Кнопка SOS на экране: показать/убрать по настройке
        SosBubble.sync(this)
        // Prefs is re-created so a name changed in SettingsActivity shows up in the switch label,
        // the title and later replies.
        prefs = Prefs(this)
        wakeSwitch.text = "Вызов голосом «Привет, ${prefs.name}»"
        title.text = prefs.name
        Avatar.show(this, avatar)
        // Подписаться на изменения чата и перерисовать ленту целиком
        ChatStore.addListener(storeListener)
        // Messages may have arrived while the screen was paused, so the count is reset and the
        // feed is fully rebuilt.
        renderedCount = -1
        render(true)
    }

    override fun onPause() {
        // Уходим из приложения — для кружка музыки приложение больше не на экране
        MusicBubble.appVisible = false
        MusicBubble.sync(this)
        visible = false
        ChatStore.removeListener(storeListener)
        super.onPause()
    }

    override fun onDestroy() {
        runCatching { contentResolver.unregisterContentObserver(volObserver) }
        // The handing-over MainActivity creates no speaker (only home() does), so the
        // isInitialized check prevents an UninitializedPropertyAccessException on shutdown. The
        // unregister above is wrapped in runCatching for the same reason.
        if (this::speaker.isInitialized) speaker.shutdown()
        super.onDestroy()
    }

    // Запрос всех разрешений за один раз. RECORD_AUDIO — обязательное (без него
    // слушать нельзя).
    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val micOk = granted[Manifest.permission.RECORD_AUDIO] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        // Listening starts as long as the microphone is allowed, even if every other permission
        // was refused.
        if (micOk) {
            WakeService.start(this)
        } else {
            // Puts the switch back to off without calling onSwitch again.
            setSwitch(false)
            toast("Без доступа к микрофону ${prefs.name} не услышит вызов. " +
                  "Разрешите микрофон в настройках телефона.")
        }
    }

    /** Результат голосового ввода — сразу отправляем. */
    private val dictate = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        WakeService.instance?.hold(false)
        val spoken = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (!spoken.isNullOrBlank()) send(spoken)
    }

    // Громкость музыкального потока — ползунок на экране следит за системной
    private val audio by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    /**
     * Its Handler uses the main looper, so onChange, and with it syncVolume, runs on the UI
     * thread. It is registered in setupVolume and unregistered in onDestroy.
     */
    private val volObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) { syncVolume() }
    }

    /**
     * Called only by the user moving the switch, since setSwitch detaches the listener when the
     * code sets the switch itself.
     */
    private fun onSwitch(on: Boolean) {
        // Returning when the state already matches avoids stopping a stopped service or asking for
        // permissions twice.
        if (on == ChatStore.listening) return      // переключатель уже синхронен
        if (!on) { WakeService.stop(this); return }

        // Включаем: сперва нужные разрешения, без микрофона не стартуем.
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.RECORD_AUDIO
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        if (!Player.canReadMedia(this)) needed += Player.mediaPermission()
        // BLUETOOTH_CONNECT exists only from Android 12 (S), and Glasses.permitted decides whether
        // it is still needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Glasses.permitted(this)) {
            needed += Manifest.permission.BLUETOOTH_CONNECT
        }
        if (!Phone.canRead(this)) needed += Manifest.permission.READ_CONTACTS
        // Фото/альбомы — разрешения от Snimki
        if (!Snimki.canRead(this)) needed += Snimki.permissions()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.CALL_PHONE
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.READ_CALL_LOG

        // All permissions are requested in one system dialog. The service then starts in the
        // askPermissions callback, and only if the microphone ended up allowed.
        if (needed.isEmpty()) WakeService.start(this)
        else askPermissions.launch(needed.toTypedArray())
    }

    /** Переключатель только зеркалит ChatStore.listening: программное
     *  setChecked не вызывает onSwitch. */
    private fun setSwitch(on: Boolean) {
        // Detaching the listener first keeps isChecked from firing onSwitch. The listener is
        // attached again afterwards.
        wakeSwitch.setOnCheckedChangeListener(null)
        wakeSwitch.isChecked = on
        wakeSwitch.setOnCheckedChangeListener { _, c -> onSwitch(c) }
    }

    /** Общий вход для текста с клавиатуры и для голоса. */
    private fun send(raw: String) {
        // Text from the keyboard, the voice recognizer and chip taps arrives here. Blank input is
        // dropped before any handler sees it.
        val text = raw.trim()
        if (text.isEmpty()) return
        // SOS: если фраза — сигнал тревоги, Sos всё делает сам; ввод очищаем.
        if (Sos.check(this, text, prefs.wakeList())) {
            input.setText(""); return
        }
        // Returning before the input is cleared keeps typed text in the field while an answer is
        // still pending.
        if (busy) return
        input.setText("")
        // Перевод 🌍 — фразу разбирает PerevodActivity; узнал — открыт переводчик.
        if (PerevodActivity.handle(this, text)) {
            ChatStore.add("me", text)
            ChatStore.add("bot", "Открываю переводчик 🌍")
            return
        }
        // Своя машина: «Amice Care Auto» — фразы про авто открывают ManoToyotaActivity.
        if (CAR.containsMatchIn(text)) {
            ChatStore.add("me", text)
            ChatStore.add("bot", "Открываю «Amice Care Auto» 🚗")
            startActivity(Intent(this, ManoToyotaActivity::class.java))
            return
        }
        // Музыка/радио — команды плееру без помощника (см. Player).
        val done = Player.handle(this, text)
        syncPlayerPanel()   // обновить панель плеера
        // Res.NONE means Player did not take the phrase, so it falls through to the new-topic
        // check and then to Brain.
        if (done != Player.Res.NONE) {
            ChatStore.add("me", text)
            val say = Player.lastSay
            if (say.isNotBlank()) {
                // Ответ плеера — вслух, если включена озвучка.
                ChatStore.add("bot", say)
                if (prefs.speak) {
                    WakeService.instance?.hold(true)
                    speaker.speak(say) { WakeService.instance?.hold(false) }
                } else Player.unduck()
            } else Player.unduck()
            return
        }
        // A new-topic phrase adds a separator and a fixed reply locally and is not sent to Brain.
        if (ChatStore.isNewTopic(text)) {
            ChatStore.add("sep", "Новая тема")
            ChatStore.add("bot",
                "Хорошо, начинаем с чистого листа. Рассказывайте.")
            return
        }
        busy = true
        ChatStore.add("me", text)
        val prevStatus = ChatStore.status
        ChatStore.status = "Думаю…"
        // Brain.ask gets no text argument. The user's message has already been added to ChatStore
        // on the line above.
        Brain.ask(this) { result ->
            busy = false
            val answer = result.getOrElse { it.message ?: "Что-то пошло не так." }
            ChatStore.add(if (result.isSuccess) "bot" else "err", answer)
            // While listening for the wake phrase, the status shows the wake-phrase prompt.
            // Otherwise the status from before "Думаю…" is restored.
            val wake = ChatStore.listening
            // Если слушаем вызов — статус ожидания, иначе прежний.
            ChatStore.status = if (wake) "Жду вызова: «Привет, ${prefs.name}»" else prevStatus
            // В ответе есть поиск «рядом» — выполнить его
            if (result.isSuccess) Ryadom.parse(answer)?.let { (who, what) -> Ryadom.find(this, who, action = what) }
            if (prefs.speak && result.isSuccess) {
                WakeService.instance?.hold(true)
                speaker.speak(answer) { WakeService.instance?.hold(false) }
            }
        }
    }

    /** Голос: системный экран распознавания, результат сразу отправляется. */
    private fun startDictation() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Язык речи — по выбранному языку (Lang).
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Lang.tag(this))
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите, ${prefs.name} слушает")
            // Даём договорить: паузы до 2,5 с (возможный конец — 2 с) не обрывают речь.
            .putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            .putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L)
            .putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 4000L) // минимум 4 с записи
        WakeService.instance?.hold(true)   // экран распознавания занял микрофон — не слушаем параллельно
        try {
            dictate.launch(intent)
        } catch (e: ActivityNotFoundException) {
            WakeService.instance?.hold(false)
            toast("На телефоне нет голосового ввода Google. Установите приложение «Google».")
        }
    }

    /**
     * The transcript comes from ChatStore with the assistant's current name. An empty conversation
     * shows a toast instead of the share sheet.
     */
    private fun share() {
        val text = ChatStore.transcript(prefs.name)
        if (text.isBlank()) { toast("Разговор пока пуст."); return }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Разговор с ${prefs.name}")
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, "Отправить разговор (например, в Claude)"))
    }

    /** Перерисовать ленту. [full]=false — пузыри пересобираются, только если
     *  изменилось число сообщений. */
    private fun render(full: Boolean) {
        // A blank ChatStore status is replaced by an invitation to turn on listening.
        status.text = ChatStore.status.ifBlank {
            "Включите, и ${prefs.name} будет ждать вызова даже с выключенным экраном."
        }
        // «Как меня услышали» — диагностика распознавания прямо на экране
        val h = ChatStore.heard
        val diag = ChatStore.diag
        // The "heard" line shows only while listening and when there is recognized text or
        // diagnostics. With both, the text comes first, and the diagnostics go on a new line.
        heard.visibility =
            if (ChatStore.listening && (h.isNotBlank() || diag.isNotBlank())) View.VISIBLE else View.GONE
        heard.text = buildString {
            if (h.isNotBlank()) { append("Слышу: "); append(h) }
            if (diag.isNotBlank()) { if (h.isNotBlank()) append("\n"); append(diag) }
        }
        lamp.alpha = if (ChatStore.listening) 1f else 0.3f
        // Resynchronizes the switch when listening was changed outside this screen, without firing
        // onSwitch.
        if (wakeSwitch.isChecked != ChatStore.listening) setSwitch(ChatStore.listening)

        // Дешёвый путь: новые сообщения не появились — не трогаем пузыри
        val msgs = ChatStore.all()
        // On a partial render the bubbles are kept while the message count is unchanged. A message
        // that changes without changing the count is drawn only on a full render.
        if (!full && msgs.size == renderedCount) return
        renderedCount = msgs.size

        list.removeAllViews()
        msgs.forEach { list.addView(bubble(it)) }
        // Полоса «Продолжить…» — после последнего ответа помощника, пока не идёт запрос.
        val last = msgs.lastOrNull()
        // The continuation chips follow only a "bot" last message and never while a request is
        // pending. The chips are built from the latest "me" message and that answer.
        if (last != null && last.role == "bot" && !busy) {
            val lastQ = msgs.lastOrNull { it.role == "me" }?.text.orEmpty()
            list.addView(nextRow(Next.forTalk(lastQ, last.text)))
        }
        // Scrolling is posted so it happens after the new bubbles are laid out and the full height
        // is known.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /** Полоса кнопок-продолжений под ответом (чипы из Next). */
    private fun nextRow(chips: List<Next.Chip>): View {
        val outer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(4))
        }
        outer.addView(TextView(this).apply {
            text = "Продолжить…"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.muted))
            setPadding(dp(4), 0, 0, dp(4))
        })
        val scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (c in chips) {
            row.addView(TextView(this).apply {
                text = c.label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.ink))
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(20).toFloat()
                    setColor(ContextCompat.getColor(this@MainActivity, R.color.panel))
                    setStroke(dp(1), ContextCompat.getColor(this@MainActivity, R.color.brand))
                }
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = dp(8) }
                isClickable = true
                setOnClickListener {
                    // A chip with say text goes through send() like typed input. Otherwise its act
                    // runs on this activity, and a chip with neither does nothing.
                    c.say?.let { send(it) } ?: c.act?.invoke(this@MainActivity)
                }
            })
        }
        scroll.addView(row)
        outer.addView(scroll)
        return outer
    }

    /**
     * Builds one bubble whose colour, background and alignment depend on the message's role: "me",
     * "sep", "err" or anything else.
     */
    private fun bubble(m: ChatStore.Msg): View {
        val tv = TextView(this)
        tv.text = m.text
        tv.setTextIsSelectable(true)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val h = dp(14); val v = dp(12)
        tv.setPadding(h, v, h, v)
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6); bottomMargin = dp(2) }
        // Bubbles are capped at 82% of the screen width: 1080 px gives 885 px.
        tv.maxWidth = (resources.displayMetrics.widthPixels * 0.82f).toInt()
        when (m.role) {
            "me" -> {   // моё сообщение — справа
                tv.setBackgroundResource(R.drawable.bubble_me)
                tv.setTextColor(Color.WHITE)
                lp.gravity = Gravity.END
            }
            "sep" -> {   // разделитель тем — узкая строка по центру
                // A separator always shows the fixed "new topic" text, whatever text the message
                // holds.
                tv.text = "— новая тема —"
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                tv.setTextColor(ContextCompat.getColor(this, R.color.muted))
                lp.gravity = Gravity.CENTER_HORIZONTAL
            }
            "err" -> {   // ошибка
                tv.setBackgroundResource(R.drawable.bubble_err)
                tv.setTextColor(ContextCompat.getColor(this, R.color.ink))
                lp.gravity = Gravity.START
            }
            else -> {    // ответ Жорика — слева
                tv.setBackgroundResource(R.drawable.bubble_bot)
                tv.setTextColor(ContextCompat.getColor(this, R.color.ink))
                lp.gravity = Gravity.START
            }
        }
        // Блок ⟦...⟧ в ответе — промт для других нейросетей: показываем его
        // в тексте, тап копирует промт в буфер.
        if (m.role == "bot" && m.text.contains("⟦")) {
            // The copied prompt is the first ⟦…⟧ block that does not start with ПЕРЕВОД, with a
            // leading "PROMPT:" removed. The lazy [\s\S] lets a block span several lines. For
            // "Ответ ⟦PROMPT: нарисуй кота⟧", "нарисуй кота" is copied.
            val prompt = Regex("""⟦([\s\S]*?)⟧""").findAll(m.text)
                .map { it.groupValues[1].trim() }
                .toList()
                .firstOrNull { !it.startsWith("ПЕРЕВОД") }
                ?.removePrefix("PROMPT:")?.trim() ?: ""
            // The displayed text keeps the whole block content, including any PROMPT: prefix, and
            // only swaps the brackets for a blank line.
            tv.text = m.text.replace("⟦", "\n\n").replace("⟧", "") +
                "\n\n👆 Нажмите, чтобы скопировать промт"
            tv.setTextIsSelectable(false)   // иначе тап выделяет слово, а не копирует
            tv.setOnClickListener {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("prompt", prompt))
                toast("Промт скопирован — вставьте его в Arena")
            }
        }
        tv.layoutParams = lp
        return tv
    }

    /**
     * Converts dp to pixels, dropping any fraction: at density 2.75, dp(14) is 38.5 and becomes
     * 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /** Громкость музыки: ползунок, кнопка «без звука» и кнопки −/+ по бокам ползунка. */
    private fun setupVolume() {
        volBar = findViewById(R.id.volume)
        volVal = findViewById(R.id.volumeVal)
        muteBtn = findViewById(R.id.btnMute)
        // The slider uses the raw steps of the music stream, so a progress value is a volume
        // index, not a percentage.
        volBar.max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, v: Int, fromUser: Boolean) {
                // Progress changes made by syncVolume are ignored here, which keeps the slider
                // from writing the volume back to the system.
                if (!fromUser) return
                // двигают ползунок при выключенном звуке — сначала включить звук
                if (v > 0 && audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
                }
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0)
                syncVolume()
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        muteBtn.setOnClickListener {
            val muted = audio.isStreamMute(AudioManager.STREAM_MUSIC)
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                if (muted) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE, 0)
            syncVolume()
        }
        val tint = ColorStateList.valueOf(0xFFF6CF63.toInt())
        volBar.progressTintList = tint
        volBar.thumbTintList = tint
        volBar.progressBackgroundTintList = ColorStateList.valueOf(0x66FFFFFF)
        (volBar.parent as? LinearLayout)?.let { row ->
            fun mk(txt: String, desc: String, f: () -> Unit): Button =
                Button(this@MainActivity).apply {
                    text = txt; textSize = 18f
                    minWidth = 0; minimumWidth = 0
                    contentDescription = desc
                    setPadding(dp(10), 0, dp(10), 0)
                    setOnClickListener { f(); syncVolume() }
                }
            // The quieter button is inserted at the slider's index, which moves the slider one
            // place right, so indexOfChild(volBar) + 1 then puts the louder button just after it.
            row.addView(mk("🔉", "Тише") { Player.volume(this, false) }, row.indexOfChild(volBar))
            row.addView(mk("🔊", "Громче") { Player.volume(this, true) }, row.indexOfChild(volBar) + 1)
        }
        setupPlayerPanel()
        // With descendants included, any change under Settings.System calls syncVolume, which
        // keeps the slider in step with changes made by the volume keys.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volObserver)
        syncVolume()
    }

    private fun setupPlayerPanel() {
        // панель вставляем первым блоком экрана
        val root = (volBar.parent as? LinearLayout)?.parent as? LinearLayout ?: return
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0xFF1E2230.toInt()) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(10)) }
        }
        val title = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt()); textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 2; setPadding(dp(4), 0, dp(4), dp(8))
        }
        // строка кнопок плеера
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Buttons have zero width and share the row by weight. Play's weight of 1.5 among three
        // buttons of 1 gives it a third of the width.
        fun btn(txt: String, desc: String, weight: Float = 1f, tap: () -> Unit): Button =
            Button(this).apply {
                text = txt; textSize = 30f; contentDescription = desc
                minWidth = 0; minimumWidth = 0; minHeight = dp(76); minimumHeight = dp(76)
                setPadding(0, 0, 0, 0)
                setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(0xFF2C2F3A.toInt())
                }
                layoutParams = LinearLayout.LayoutParams(0, dp(76), weight).apply {
                    setMargins(dp(3), 0, dp(3), 0)
                }
                // Every tap resyncs the panel and the volume, because Player calls can change
                // both.
                setOnClickListener { tap(); syncPlayerPanel(); syncVolume() }
            }
        // The cast holds because btn() always sets a GradientDrawable background. Only the play
        // button is recoloured.
        val play = btn("⏸", "Пауза или продолжить", 1.5f) { Player.toggle(this) }.also {
            (it.background as GradientDrawable).setColor(0xFFE8A33D.toInt())
        }
        row.addView(btn("⏮", "Предыдущая") { Player.prev(this) })
        row.addView(play)
        row.addView(btn("⏭", "Следующая") { Player.next(this) })
        row.addView(btn("⏹", "Стоп") { Player.stop() })
        // громкость — строка под кнопками плеера
        val volRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8), 0, 0)
        }
        volRow.addView(btn("🔉 Тише", "Тише") { Player.volume(this, false) }.apply { textSize = 22f })
        volRow.addView(btn("🔊 Громче", "Громче") { Player.volume(this, true) }.apply { textSize = 22f })
        panel.addView(title); panel.addView(row); panel.addView(volRow)
        // Кнопка разрешения «поверх окон»; после выдачи прячется (см. syncPlayerPanel).
        overlayAsk = Button(this).apply {
            text = "📌 Показывать эти кнопки поверх всех программ (Waze, карты…)"
            textSize = 15f
            setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(0xFF3A3F52.toInt())
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)
            ).apply { setMargins(0, dp(8), 0, 0) }
            setOnClickListener {
                runCatching {
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    ))
                }
            }
        }
        panel.addView(overlayAsk)
        // Index 0 puts the player panel at the top of the screen's root layout.
        root.addView(panel, 0)
        playerPanel = panel
        playerTitle = title
        playerBtn = play
        // The first sync hides the panel at once when Player has no track.
        syncPlayerPanel()
    }

    /** Скрыть/показать панель плеера по тому, есть ли у плеера трек. */
    private fun syncPlayerPanel() {
        val p = playerPanel ?: return
        p.visibility = if (Player.hasTrack) View.VISIBLE else View.GONE
        // The title and the play button both follow Player.playing: the button shows ⏸ while
        // playing and ▶ while paused.
        playerTitle?.text = if (Player.playing) "🎵 Играет: ${Player.title}" else "⏸ На паузе: ${Player.title}"
        playerBtn?.text = if (Player.playing) "⏸" else "▶"
        // Кнопка «поверх окон» видна, пока разрешение не выдано.
        overlayAsk?.visibility = if (MusicBubble.canDraw(this)) View.GONE else View.VISIBLE
    }

    private fun syncVolume() {
        // Returns until setupVolume has assigned volBar.
        if (!::volBar.isInitialized) return
        val muted = audio.isStreamMute(AudioManager.STREAM_MUSIC)
        val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        volBar.progress = if (muted) 0 else cur
        // Integer percentage of the stream maximum: 7 of 15 gives 700 / 15 = 46%. A muted stream,
        // or a maximum of 0, shows 0.
        val percent = if (muted || volBar.max == 0) 0 else cur * 100 / volBar.max
        volVal.text = if (muted) "пауза" else "$percent%"
        muteBtn.text = if (muted) "🔇" else "🔊"
    }

    companion object {
        /** Экран чата сейчас на виду (между onResume и onPause). */
        @Volatile var visible = false
        // Фразы про свою машину («Amice Care Auto»): и с клавиатуры, и голосом (WakeService).
        val CAR = Regex("(?iu)мо[яю] (?:машин\\S*|авто|тойот\\S*)|amice care auto|" +
                "запиш\\S* (?:меня )?в сервис|что (?:значит|означает) лампочк|" +
                "помощь на дороге")
    }
}
