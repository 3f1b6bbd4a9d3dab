package com.telvenix.zhorik

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kotlin.math.abs
import kotlin.math.sqrt

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.SpeakerModel
import org.vosk.android.RecognitionListener

/**
 * Фоновый слух: служба переднего плана с микрофоном. Офлайн-распознавание Vosk ждёт имя
 * помощника («Привет, Ляля»), потом выполняет команду и отвечает голосом.
 * Всё услышанное проверяется на SOS-фразы, признаки опасности и рассказ о мошенниках.
 */
class WakeService : Service() {

    enum class Mode { WAKE, COMMAND, ASK, BUSY }

    var mode = Mode.WAKE
    // вопрос «всё в порядке?»: задан ли повторно, что заметили, когда спросили
    var askAgain = false
    var askSign = Danger.Sign.HELP
    var askAt = 0L
    // последнее движение телефона (акселерометр)
    var movedAt = 0L
    var micOn = false
        private set

    val main = Handler(Looper.getMainLooper())
    lateinit var speaker: Speaker

    private lateinit var prefs: Prefs
    private var model: Model? = null
    private var spk: SpeakerModel? = null
    private var rec: Recognizer? = null
    private var loop: MicLoop? = null
    private var loading = false
    private var held = false        // приложение говорит или идёт звонок
    private var released = false    // микрофон отдан другому приложению/экрану
    private val askTimer = AskTimeoutTask(this)
    private val commandTimeout = Runnable { if (mode == Mode.COMMAND) toWake() }

    // громкий звук подряд (кусков по 0,2 с) и свободное падение телефона
    private var loudRun = 0
    private var fallAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        ChatStore.init(this)
        speaker = Speaker(this)
        goForeground()
        ChatStore.listening = true
        (getSystemService(SENSOR_SERVICE) as? SensorManager)?.let { sm ->
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sm.registerListener(motion, it, SensorManager.SENSOR_DELAY_GAME)
            }
        }
        toWake()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // KICK — приложение снова на экране: если слух стоит, запустить его снова
        if (intent?.action == KICK && !micOn) StartEarRestart(this).invoke()
        return START_STICKY
    }

    override fun onDestroy() {
        instance = null
        main.removeCallbacksAndMessages(null)
        runCatching { (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(motion) }
        stopRecognizer()
        runCatching { spk?.close() }; runCatching { model?.close() }
        speaker.shutdown()
        ChatStore.listening = false
        ChatStore.status = ""
        super.onDestroy()
    }

    private fun goForeground() {
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Вызов голосом", NotificationManager.IMPORTANCE_LOW))
            // From API 30 the microphone needs its foreground-service type.
            if (Build.VERSION.SDK_INT >= 30)
                startForeground(NOTE_ID, note(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            else startForeground(NOTE_ID, note())
        }
    }

    private fun note() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_mic)
        .setContentTitle("${prefs.name} слушает")
        .setContentText(ChatStore.status.ifBlank { "Скажите: «Привет, ${prefs.name}»" })
        .setOngoing(true)
        .setContentIntent(PendingIntent.getActivity(this, 71,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE))
        .build()

    fun setStatus(s: String) {
        ChatStore.status = s
        runCatching { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTE_ID, note()) }
    }

    // ---- микрофон ---------------------------------------------------------

    /** Запускает распознавание, если ничего не мешает; модель речи при первом запуске скачивается. */
    fun startRecognizer() {
        if (held || released || loop != null || mode == Mode.BUSY) return
        val m = model ?: return loadModel()
        try {
            val r = spk?.let { Recognizer(m, 16000f, it) } ?: Recognizer(m, 16000f)
            val l = MicLoop(r, 16000f) { onLevel(it) }
            l.startListening(ear)
            rec = r; loop = l; micOn = true
        } catch (e: Exception) {
            setStatus("Микрофон недоступен: ${e.message}")
        }
    }

    private fun loadModel() {
        if (loading) return
        loading = true
        Thread {
            try {
                if (!ModelLoader.isReady(this)) ModelLoader.download(this, LoadModelProgress(this))
                val m = Model(ModelLoader.dir(this).absolutePath)
                val s = if (Voices.spkReady(this)) runCatching { SpeakerModel(Voices.spkDir(this).absolutePath) }.getOrNull() else null
                main.post {
                    loading = false
                    if (instance !== this) { runCatching { s?.close() }; runCatching { m.close() }; return@post }
                    model = m; spk = s
                    toWake()
                }
            } catch (t: Throwable) {
                main.post { loading = false; setStatus("Не получилось загрузить модель речи: ${t.message}") }
            }
        }.start()
    }

    private fun stopRecognizer() {
        loop?.let { loop = null; it.shutdown() }
        rec?.let { rec = null; runCatching { it.close() } }
        micOn = false
    }

    fun pause() = stopRecognizer()

    fun resume() = StartEarRestart(this).invoke()

    /** Приложение само говорит, слушает диктовку или идёт звонок — не слушать параллельно. */
    fun hold(on: Boolean) {
        held = on
        if (on) pause() else resume()
    }

    /** Отдать микрофон другому записывающему (true) или взять обратно (false). */
    fun releaseMic(release: Boolean) {
        released = release
        if (release) pause() else resume()
    }

    // ---- режимы ------------------------------------------------------------

    /** Снова ждать имя. keepStatus — оставить строку состояния, поставленную перед этим. */
    fun toWake(keepStatus: Boolean = false) {
        main.removeCallbacks(commandTimeout)
        mode = Mode.WAKE
        if (!keepStatus) setStatus(if (model == null) "Готовлю модель речи…" else "Жду вызова: «Привет, ${prefs.name}»")
        resume()
    }

    /** Слушать команду без имени. greet — сначала отозваться («Да?»). */
    fun listenCommand(greet: Boolean): Boolean {
        if (greet) {
            val who = Voices.callName(this)
            reply(if (who.isBlank()) "Да?" else "Да, $who?", ListenCommandRun { listenCommand(false) }, chat = false)
            return true
        }
        mode = Mode.COMMAND
        setStatus("Слушаю…")
        main.removeCallbacks(commandTimeout)
        main.postDelayed(commandTimeout, COMMAND_MS)
        resume()
        return !held && !released
    }

    /** После ответа помощника: с «продолжением разговора» — слушать дальше без имени. */
    fun afterReply() {
        if (prefs.followUp) listenCommand(false) else toWake()
    }

    /** Сказать вслух (напоминания) и вернуться к ожиданию имени. */
    fun say(text: String) {
        if (mode == Mode.ASK) return
        reply(text, SayWake(this), chat = false)
    }

    private fun reply(text: String, next: () -> Unit, chat: Boolean = true) {
        mode = Mode.BUSY
        main.removeCallbacks(commandTimeout)
        pause()
        if (chat && text.isNotBlank()) ChatStore.add("bot", text)
        speaker.speak(text, CommandNext(next))
    }

    // ---- услышанное ---------------------------------------------------------

    private val ear = object : RecognitionListener {
        override fun onPartialResult(hypothesis: String?) {}
        override fun onFinalResult(hypothesis: String?) {}
        override fun onTimeout() {}
        override fun onError(exception: Exception?) {
            stopRecognizer()
            setStatus("Ошибка микрофона: ${exception?.message}")
            main.postDelayed({ StartEarRestart(this@WakeService).invoke() }, 2000)
        }
        override fun onResult(hypothesis: String?) {
            val js = runCatching { JSONObject(hypothesis ?: "{}") }.getOrNull() ?: return
            if (js.has("spk")) Voices.observe(this@WakeService, js)
            val text = js.optString("text").trim()
            if (text.isNotEmpty()) heard(text)
        }
    }

    private fun heard(text: String) {
        ChatStore.heard = text
        if (mode == Mode.BUSY) return
        if (mode == Mode.ASK) return answer(text)
        val wakeWords = prefs.wakeList()
        if (Sos.check(this, text, wakeWords)) { toWake(true); return }
        Danger.fromText(text)?.let { if (danger(it)) return }
        if (Moshennik.checkVoice(this, text)) { toWake(); return }
        if (mode == Mode.WAKE) {
            val cmd = Wake.extract(text, wakeWords) ?: return
            Voices.learn(this)
            if (cmd.isBlank()) listenCommand(true) else command(cmd, Wake.said(text, cmd))
            return
        }
        // Mode.COMMAND: имя можно повторить, можно не говорить
        val cmd = Wake.extract(text, wakeWords)?.takeIf { it.isNotBlank() } ?: text
        command(cmd, Wake.said(text, cmd))
    }

    /** Признак опасности: true — служба занялась им (тревога или вопрос). */
    private fun danger(s: Danger.Sign): Boolean = when (Danger.note(this, s)) {
        Danger.Act.ALARM -> {
            setStatus("Тревога: ${Danger.lastWhy}")
            Sos.loud(this, why = Danger.lastWhy)
            toWake(true); true
        }
        Danger.Act.ASK -> { ask(s); true }
        Danger.Act.NONE -> false
    }

    private fun ask(s: Danger.Sign) {
        mode = Mode.ASK
        askSign = s; askAt = System.currentTimeMillis(); askAgain = false
        Danger.asking = true
        main.removeCallbacks(commandTimeout)
        pause()
        setStatus("Проверка (заметил: ${s.say})")
        speaker.speak("У вас всё в порядке? Скажите «всё хорошо», иначе через 15 секунд включу тревогу.",
            AskTimeoutRecheck(this, askTimer))
    }

    private fun answer(text: String) {
        when (Danger.answer(this, text)) {
            Danger.Answer.OK -> {
                Danger.reset(); main.removeCallbacks(askTimer)
                reply("Хорошо. Рада, что всё в порядке.", FinishPhraseWake(this), chat = false)
            }
            Danger.Answer.HELP -> {
                Danger.reset(); main.removeCallbacks(askTimer)
                setStatus("Тревога: ответ «${text.take(60)}»")
                Sos.loud(this, why = "ответ на «всё в порядке?»: «${text.take(80)}» (заметил: ${askSign.say})")
                toWake(true)
            }
            Danger.Answer.UNKNOWN -> {}
        }
    }

    /** Команда после имени: первый обработчик, который её узнал, отвечает.
     *  [said] — она же как услышана (с числами вроде «7,2», без имени) для медкарты. */
    private fun command(t: String, said: String) {
        main.removeCallbacks(commandTimeout)
        if (PerevodActivity.handle(this, t)) {
            ChatStore.add("me", t)
            return reply("Открываю переводчик 🌍", CommandWakeDoneOne(this))
        }
        if (MainActivity.CAR.containsMatchIn(t)) {
            ChatStore.add("me", t)
            return reply("Открываю «Amice Care Auto» 🚗", CommandLaunchIntent(Intent(this, ManoToyotaActivity::class.java), this))
        }
        // запись и камера — раньше плеера: его «включи …» иначе ищет песню «запись»/«камеру»
        val res = if (Diktofon.isCommand(t) || KameraActivity.voice(t) != null) Player.Res.NONE else Player.handle(this, t)
        if (res != Player.Res.NONE) {
            ChatStore.add("me", t)
            val say = Player.lastSay
            if (say.isBlank()) { Player.unduck(); CommandNextStep(res, this).invoke(); return }
            return reply(say, CommandNextStep(res, this))
        }
        if (Wake.isStop(t)) return reply("Хорошо.", FinishPhraseWake(this), chat = false)
        ChatStore.add("me", t)
        if (ChatStore.isNewTopic(t)) {
            ChatStore.add("sep", "Новая тема")
            return reply("Хорошо, начинаем с чистого листа. Рассказывайте.", CommandAfterReply(this))
        }
        if (Diktofon.isCommand(t))
            return reply("Открываю диктофон.", CommandLaunchIntent(Intent(this, DiktofonActivity::class.java), this))
        if (SongShare.isCommand(t)) return reply(SongShare.shareCurrent(this), CommandWakeDoneTwo(this))
        KameraActivity.voice(t)?.let { m ->
            // на заблокированном телефоне фото снимает системная камера поверх блокировки
            val hop = m == KameraActivity.PHOTO && (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
            val cam = if (hop) Intent(this, CameraHopActivity::class.java) else Intent(this, KameraActivity::class.java).putExtra("m", m)
            return reply("Открываю камеру.", CommandLaunchIntent(cam, this))
        }
        if (Snimki.isCommand(t)) {
            pauseFor("Смотрю фото…")
            Snimki.handle(this, t) { s -> main.post { reply(s, CommandWakeDoneTwo(this)) } }
            return
        }
        if (Pogoda.isCommand(t)) {
            pauseFor("Узнаю погоду…")
            Thread { val s = Pogoda.say(this, t); main.post { reply(s, CommandWakeDoneOne(this)) } }.start()
            return
        }
        (Karta.voice(this, said) ?: Pills.voice(this, said))?.let { return reply(it, CommandWakeDoneOne(this)) }
        if (SCREEN_OFF.containsMatchIn(t.lowercase())) {
            if (ScreenOff.lock(this)) toWake() else CommandLaunchIntent(ScreenOff.intent(this), this).invoke()
            return
        }
        // остальное — помощнику
        pauseFor("Думаю…")
        Brain.ask(this) { result ->
            val answer = result.getOrElse { it.message ?: "Что-то пошло не так." }
            if (result.isFailure) ChatStore.add("err", answer)
            reply(answer, CommandAfterReply(this), chat = result.isSuccess)
        }
    }

    private fun pauseFor(status: String) {
        mode = Mode.BUSY
        pause()
        setStatus(status)
    }

    // ---- громкость и движение ----------------------------------------------

    private fun onLevel(peak: Float) {
        loudRun = if (peak >= LOUD) loudRun + 1 else 0
        // крик: почти предельная громкость дольше полсекунды
        if (loudRun == 3 && mode != Mode.ASK && mode != Mode.BUSY) danger(Danger.Sign.SCREAM)
    }

    private val motion = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        override fun onSensorChanged(e: SensorEvent) {
            val g = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
            val now = System.currentTimeMillis()
            if (abs(g - SensorManager.GRAVITY_EARTH) > 1.5f) movedAt = now
            if (g < 3f) fallAt = now
            // удар вскоре после свободного падения
            else if (g > 25f && now - fallAt < 1000) {
                fallAt = 0
                if (mode != Mode.ASK) danger(Danger.Sign.FALL)
            }
        }
    }

    companion object {
        const val KICK = "com.telvenix.zhorik.KICK"
        private const val CHANNEL = "wake"
        private const val NOTE_ID = 71
        private const val COMMAND_MS = 8_000L
        private const val LOUD = 0.9f
        private val SCREEN_OFF = Regex("(?<!\\p{L})(погаси|выключи|отключи|потуши)\\s+экран(?!\\p{L})|(?<!\\p{L})экран\\s+(погаси|выключи)")

        @JvmField @Volatile var instance: WakeService? = null

        @JvmStatic fun getInstance(): WakeService? = instance

        fun start(c: Context) {
            ContextCompat.startForegroundService(c, Intent(c, WakeService::class.java))
        }

        fun stop(c: Context) {
            c.stopService(Intent(c, WakeService::class.java))
        }
    }
}
