package com.telvenix.zhorik

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.speech.tts.TextToSpeech
import android.widget.TextView

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import com.sun.jna.Pointer
import org.vosk.LibVosk
import org.vosk.Model

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import com.telvenix.zhorik.stub.ElevenLabsStub
import com.telvenix.zhorik.stub.ModelServerStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru-rRU", shadows = [VoiceTest.Ear::class], instrumentedPackages = ["org.vosk"])
class VoiceTest {

    /** Vosk's native library is the device here: its recogniser "hears" exactly the phrases a test says. */
    @Implements(LibVosk::class, isInAndroidSdk = false)
    class Ear {
        companion object {
            val said = LinkedBlockingQueue<String>()
            @JvmStatic @Implementation fun __staticInitializer__() {}
            @JvmStatic @Implementation fun vosk_model_new(path: String): Pointer = Pointer(1)
            @JvmStatic @Implementation fun vosk_model_free(p: Pointer?) {}
            @JvmStatic @Implementation fun vosk_recognizer_new(m: Model, rate: Float): Pointer = Pointer(2)
            @JvmStatic @Implementation fun vosk_recognizer_new_spk(m: Pointer?, rate: Float, s: Pointer?): Pointer = Pointer(2)
            @JvmStatic @Implementation fun vosk_recognizer_accept_waveform(p: Pointer?, b: ByteArray, n: Int): Boolean = said.isNotEmpty()
            @JvmStatic @Implementation fun vosk_recognizer_result(p: Pointer?): String =
                (said.poll() ?: "").let { if (it.startsWith("{")) it else JSONObject().put("text", it).toString() }
            @JvmStatic @Implementation fun vosk_recognizer_partial_result(p: Pointer?): String = "{\"partial\":\"\"}"
            @JvmStatic @Implementation fun vosk_recognizer_free(p: Pointer?) {}
            @JvmStatic @Implementation fun vosk_spk_model_new(path: String): Pointer = Pointer(3)
            @JvmStatic @Implementation fun vosk_spk_model_free(p: Pointer?) {}
        }
    }

    /** The phone book of the device. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(p).apply { addRow(arrayOf("Мама", "+37060000001", 0, 2)); addRow(arrayOf("Сергей", "+37060000003", 1, 1)); addRow(arrayOf("Сергей", "+37060000002", 0, 2)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()
    private var svc: ServiceController<WakeService>? = null

    @Before fun setUp() {
        Ear.said.clear()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        ModelLoader.dir(app).mkdirs()                 // the speech model was downloaded earlier
        File(ModelLoader.dir(app), ".ready").writeText("ok")
        // a microphone delivers 0.2 s of sound every 0.2 s; here faster, but it still blocks
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(15); return n }
        })
    }

    @After fun tearDown() { svc?.destroy() }

    private fun idleUntil(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what (status: ${ChatStore.status})")
    }

    /** Starts the service the way the home screen does and lets the phone's TTS engine come up. */
    private fun start(): WakeService {
        WakeService.start(app)
        val intent = shadowOf(app).nextStartedService
        assertEquals(WakeService::class.java.name, intent.component!!.className)
        svc = Robolectric.buildService(WakeService::class.java, intent).create().startCommand(0, 1)
        val s = svc!!.get()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idleUntil("the microphone") { s.micOn }
        assertTrue(ChatStore.listening)
        return s
    }

    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun hear(phrase: String) {
        Ear.said.add(phrase)
        idleUntil("«$phrase» heard") { Ear.said.isEmpty() && ChatStore.heard == phrase }
    }

    private fun answer(): String {
        idleUntil("an answer") { tts().lastSpokenText != null }
        return tts().lastSpokenText.also { tts().clearLastSpokenText() }
    }

    @Test fun wakeWordWakesTheServiceAndStopWordSendsItBack() {
        val s = start()
        hear("включи свет")                       // no name: nothing happens
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(tts().lastSpokenText)
        assertEquals(WakeService.Mode.WAKE, s.mode)

        val name = BuildConfig.DEFAULT_WAKE.split(",").first().trim()
        hear("привет $name")
        assertEquals("Да?", answer())
        idleUntil("command mode") { s.mode == WakeService.Mode.COMMAND && s.micOn }

        hear("стоп")
        assertEquals("Хорошо.", answer())
        idleUntil("wake mode") { s.mode == WakeService.Mode.WAKE && s.micOn }
    }

    @Test fun spokenCommandsReachTheCardRecorderCameraAndCar() {
        val s = start()
        Karta.addProfile(app, "Ляля")                        // starts like the wake word, yet the reading is the owner's
        hear("ляля, запиши сахар 7,2")
        assertEquals("Записал сахар 7,2.", answer())
        fun opened(phrase: String, reply: String): Intent {
            idleUntil("wake mode") { s.mode == WakeService.Mode.WAKE && s.micOn }
            hear(phrase); assertEquals(reply, answer())
            idleUntil("the screen") { shadowOf(app).peekNextStartedActivity() != null }
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(DiktofonActivity::class.java.name, opened("ляля включи запись", "Открываю диктофон.").component!!.className)
        assertEquals(KameraActivity.PHOTO, opened("ляля включи камеру", "Открываю камеру.").getStringExtra("m"))
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(CameraHopActivity::class.java.name, opened("ляля сфотографируй", "Открываю камеру.").component!!.className)
        assertEquals(ManoToyotaActivity::class.java.name, opened("ляля моя машина", "Открываю «Amice Care Auto»").component!!.className)
    }

    @Test fun firstStartDownloadsTheSpeechModel() {
        ModelLoader.dir(app).deleteRecursively()
        val srv = File(app.cacheDir, "models/vosk-model-small-ru-0.22")
        File(srv, "am").mkdirs(); File(srv, "conf").mkdirs()
        File(srv, "am/final.mdl").writeBytes(ByteArray(300_000) { (it % 251).toByte() })
        File(srv, "conf/model.conf").writeText("--sample-frequency=16000\n")
        val server = ModelServerStub(srv.parentFile!!)
        val seen = mutableListOf<String>()
        val l: (Boolean) -> Unit = { seen += ChatStore.status }
        ChatStore.addListener(l)
        try {
            Prefs(app).modelBase = server.base
            start()
        } finally { server.stop(); ChatStore.removeListener(l) }
        assertTrue(ModelLoader.isReady(app))
        assertEquals(300_000L, File(ModelLoader.dir(app), "am/final.mdl").length())
        assertTrue(seen.toString(), seen.contains("Скачиваю модель речи: 100%"))
    }

    @Test fun callByNameDialsTheContact() {
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        start()
        hear("ляля позвони мама")
        assertEquals("Открываю номер Мама — нажмите зелёную трубку.", answer())
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+37060000001", dial.data!!.schemeSpecificPart)
        // the number marked as default wins over a mobile one listed after it
        hear("ляля позвони сергей")
        assertEquals("Открываю номер Сергей — нажмите зелёную трубку.", answer())
        assertEquals("+37060000003", shadowOf(app).nextStartedActivity.data!!.schemeSpecificPart)
    }

    @Test fun musicCommandPlaysTheFavourites() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0) }
        for (id in listOf("pesnya-1", "pesnya-2")) {
            File(app.cacheDir, "songs").mkdirs(); File(app.cacheDir, "songs/$id.mp3").writeBytes(ByteArray(60_000))
            Player.setFav(app, id, true)
        }
        start()
        hear("ляля включи избранное")
        assertTrue(answer().startsWith("Включаю избранное: 2"))
        assertEquals("Песня 1", Player.title)
        Player.stop()
    }

    @Test fun weatherIsToldFromTheForecast() {
        val now = JSONObject().put("current", JSONObject().put("temperature_2m", 5.2).put("apparent_temperature", 1.8)
            .put("weather_code", 3).put("is_day", 1))
            .put("daily", JSONObject().put("time", org.json.JSONArray(listOf("2026-01-01", "2026-01-02")))
                .put("weather_code", org.json.JSONArray(listOf(3, 61)))
                .put("temperature_2m_max", org.json.JSONArray(listOf(7.0, 4.0)))
                .put("temperature_2m_min", org.json.JSONArray(listOf(-1.0, 0.0))))
        app.getSharedPreferences("zhorik_pogoda", 0).edit().putString("json", now.toString())
            .putString("place", "Вильнюс").putLong("at", System.currentTimeMillis()).commit()
        start()
        hear("ляля какая погода")
        val said = answer()
        assertTrue(said, said.startsWith("Сейчас ") && said.contains("Вильнюс"))
        hear("ляля какая погода завтра")
        assertTrue(answer().startsWith("Завтра "))
    }

    @Test fun familyVoiceIsRecordedFromSettings() {
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        set.findViewById<android.view.View>(R.id.voices).performClick()
        val a = Robolectric.buildActivity(VoicesActivity::class.java, shadowOf(set).nextStartedActivity).setup().get()
        val srv = File(app.cacheDir, "models/vosk-model-spk-0.4").apply { mkdirs() }
        File(srv, "mfcc.conf").writeText("--sample-frequency=16000\n")
        val server = ModelServerStub(srv.parentFile!!)
        Prefs(app).modelBase = server.base
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val fields = views(a.window.decorView).filterIsInstance<android.widget.EditText>()
        fields[0].setText("Мама"); fields[1].setText("мама")
        val rec = views(a.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == "🎙 Записать голос" }
        try {
            rec.performClick()
            idleUntil("recording") { rec.text == "⏹ Закончить" }
        } finally { server.stop() }
        // five phrases, each with its speaker vector, make the voice
        for (n in 1..5)
            Ear.said.add(JSONObject().put("text", "фраза").put("spk", org.json.JSONArray(listOf(1.0, n / 10.0))).put("spk_frames", 150).toString())
        idleUntil("the voice saved") { Voices.people(app).any { it.name == "Мама" && it.call == "мама" && it.n == 5 } }
        assertTrue(views(a.window.decorView).any { it is TextView && it.text == "👤 Мама — обращаюсь «мама»" })
    }

    /** A live voice's preview in Settings plays the voice service's audio; a wrong key falls back with the service's reason. */
    @Test fun liveVoicePreviewPlaysOrSaysWhy() {
        val eleven = ElevenLabsStub(setOf("xi-family"), Speaker.IDS.values.toSet())
        app.getSharedPreferences("zhorik", 0).edit().putString("elevenBase", eleven.base).commit()
        Prefs(app).elevenKey = "xi-family"; Prefs(app).voice = "pro:zhen-molodaya"
        var played: ByteArray? = null
        ShadowMediaPlayer.setMediaInfoProvider { played = File(app.cacheDir, "pro-preview.mp3").readBytes(); ShadowMediaPlayer.MediaInfo(2000, 0) }
        val set = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()               // the voices are listed
        try {
            set.findViewById<android.view.View>(R.id.testVoice).performClick()
            idleUntil("the live voice") { played != null }
            assertEquals("Привет! Я Ляля. Так звучит мой голос.", eleven.said.last())
            assertTrue(played!!.size > 1000 && played!![0] == 0xFF.toByte())      // MPEG audio frames
            Prefs(app).elevenKey = "xi-wrong"
            set.findViewById<android.view.View>(R.id.testVoice).performClick()
            idleUntil("the fallback") { ShadowToast.getTextOfLatestToast()?.contains("invalid_api_key") == true }
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("— говорю голосом робота"))
        } finally { eleven.stop() }
    }

    @Test fun wakeWordRules() {
        assertEquals("включи радио", Wake.extract("Жорек, включи радио!", listOf("жорик")))   // one typo
        assertEquals("включи эй", Wake.extract("ляля эй привет включи эй", listOf("ляля")))    // greetings after the name
        assertNull(Wake.extract("лял включи", listOf("ляля")))                                  // short names exact
        assertEquals("погода", Wake.extract("окей гугл погода", listOf("окей гугл")))
        assertNull(Wake.extract("просто разговор", listOf("ляля")))
        assertTrue(Wake.isStop("Спасибо всё"))
        assertTrue(!Wake.isStop("стопка книг") && !Wake.isStop("не стоп"))
    }

    @Test fun dangerPhrases() {
        assertEquals(Danger.Sign.FEAR, Danger.fromText("Отпустите меня!"))
        assertEquals(Danger.Sign.HELP, Danger.fromText("помогите кто-нибудь"))
        assertNull(Danger.fromText("это небольно и нестрашно"))
        assertEquals(Danger.Answer.HELP, Danger.answer(app, "да, помогите"))
        assertEquals(Danger.Answer.HELP, Danger.answer(app, "нет"))
        assertEquals(Danger.Answer.OK, Danger.answer(app, "всё хорошо"))
        assertEquals(Danger.Answer.UNKNOWN, Danger.answer(app, "дайте подумать"))
    }
}
