package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.telvenix.zhorik.stub.AiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiTest {
    private val key = "sk-ant-api03-" + "a1B2c3D4e5".repeat(8)
    private val ai = AiStandIn(setOf(key))
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var prefs: Prefs

    @Before fun setUp() {
        prefs = Prefs(app)
        prefs.aiBase = ai.start()
        prefs.apiKey = key
        ChatStore.init(app)
        ChatStore.clear()
    }

    @After fun tearDown() = ai.stop()

    /** Runs the main looper until [done] holds (the network answer arrives on a worker thread). */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertTrue("no answer in time", done())
    }

    private fun ask(call: ((Result<String>) -> Unit) -> Unit): Result<String> {
        var r: Result<String>? = null
        call { r = it }
        waitFor { r != null }
        return r!!
    }

    private fun bubbles(list: LinearLayout) =
        (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? TextView)?.text?.toString() }

    /** Message of the dialog SettingsActivity showed last. */
    private fun dialogText() =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test fun typedQuestionGetsAnAnswerBubble() {
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        home.findViewById<EditText>(R.id.input).setText("Почему небо голубое?")
        home.findViewById<Button>(R.id.btnSend).performClick()
        val list = home.findViewById<LinearLayout>(R.id.list)
        waitFor { bubbles(list).any { it.contains("Вы спросили: «Почему небо голубое?»") } }
    }

    @Test fun photoAndDoctorQuestionsFromHome() {
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        val list = home.findViewById<LinearLayout>(R.id.list)
        val img = File(app.cacheDir, "flower.jpg")
        img.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        fun pick() = shadowOf(home).run {
            shadowOf(Looper.getMainLooper()).idle()
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img)))
        }
        home.findViewById<EditText>(R.id.input).setText("Что это за цветок?")
        home.photoAsk()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        pick()
        waitFor { bubbles(list).any { it.contains("Вы спросили: «Что это за цветок?». Картинок в вопросе: 1") } }
        // Doctor: only the question (with the med card state) goes, with the doctor's instructions.
        home.doktorAsk()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        pick()
        waitFor { bubbles(list).any { it.contains("Медкарта не заполнена") && it.contains("Картинок в вопросе: 1") } }
        val sent = ai.seen.last()
        assertEquals(1, sent.getJSONArray("messages").length())
        assertTrue(sent.getString("system").contains("Amice Care Medicus"))
    }

    @Test fun settingsSaveChecksFormAndCheckKeyVerifies() {
        prefs.rate = 1.05f
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Скорость речи: 105%", s.findViewById<TextView>(R.id.rateLabel).text.toString())
        val field = s.findViewById<EditText>(R.id.apiKey)
        val check = s.findViewById<Button>(R.id.checkKey)
        field.setText("sk-proj-12345")
        s.findViewById<Button>(R.id.save).performClick()
        assertTrue(dialogText().contains("sk-ant-"))
        assertEquals(key, prefs.apiKey)
        // A well-formed key the service does not know is refused, and not stored.
        prefs.apiKey = ""
        field.setText(" sk-ant-api03-" + "z".repeat(80) + "\n")
        check.performClick()
        waitFor { check.isEnabled }
        assertTrue(dialogText().contains("не принял ключ"))
        assertEquals("", prefs.apiKey)
        field.setText(key)
        check.performClick()
        waitFor { check.isEnabled }
        assertEquals(key, prefs.apiKey)
        assertTrue(dialogText().contains("Claude принял ключ"))
        s.findViewById<Button>(R.id.save).performClick()
        assertEquals(1.05f, prefs.rate, 0.001f)   // the slider keeps the saved speech rate
    }

    @Test fun chatHistoryGoesWithPersonaAndComesBackAsText() {
        // 30 messages with a separator and an error bubble: only the turns after the separator
        // go, trimmed, alternating and starting with the user.
        repeat(3) { ChatStore.add("me", "старое $it") }
        ChatStore.add("sep", "Новая тема")
        repeat(13) { ChatStore.add("bot", "ответ $it"); ChatStore.add("me", "вопрос $it") }
        ChatStore.add("err", "Нет связи")
        ChatStore.add("me", "Сколько лап у кошки?")
        val r = ask { cb -> Brain.ask(app, cb) }
        assertTrue(r.getOrThrow().contains("вопрос 12\n\nСколько лап у кошки?"))
        val sent = ai.seen.last()
        assertTrue(sent.getString("system").contains(BuildConfig.GENDER_NOTE))
        val msgs = sent.getJSONArray("messages")
        assertTrue(msgs.length() <= 20)
        for (i in 0 until msgs.length())
            assertEquals(if (i % 2 == 0) "user" else "assistant", msgs.getJSONObject(i).getString("role"))
        assertEquals(prefs.model, sent.getString("model"))
    }

    @Test fun petFramesGoAloneWithTheMarkersAsked() {
        ChatStore.add("me", "не про питомца")
        val r = ask { Brain.askPet(app, listOf("F1", "F2", "F3"), "Питомец: Барсик, кошка. Что хочет питомец?", it) }
        assertTrue(r.getOrThrow().contains("Картинок в вопросе: 3"))
        val sent = ai.seen.last()
        assertEquals(1, sent.getJSONArray("messages").length())
        assertTrue(sent.getString("system").contains("⟦ВЕРОЯТНО:"))
    }

    @Test fun errorsBecomeReadableFailures() {
        ChatStore.add("me", "Привет")
        prefs.apiKey = "sk-ant-api03-" + "z".repeat(80)
        assertTrue(ask { Brain.ask(app, it) }.exceptionOrNull()!!.message!!.contains("не принял ключ"))
        prefs.apiKey = ""
        assertTrue(ask { Brain.ask(app, it) }.exceptionOrNull()!!.message!!.contains("Нет ключа"))
        prefs.apiKey = key
        ai.stop()
        assertTrue(ask { Brain.ask(app, it) }.exceptionOrNull()!!.message!!.contains("Нет связи"))
    }
}
