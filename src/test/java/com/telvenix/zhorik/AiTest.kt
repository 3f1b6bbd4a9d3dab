package com.telvenix.zhorik

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.telvenix.zhorik.stub.AiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

    @Test fun photoQuestionSendsTheImage() {
        ChatStore.add("me", "📷 Что это за цветок?")
        val r = ask { cb -> Brain.askPhoto(app, "AAAA", "Что это за цветок?", cb = cb) }
        assertTrue(r.getOrThrow().contains("Картинок в вопросе: 1"))
        val last = ai.seen.last().getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
        assertEquals("AAAA", last.getJSONArray("content").getJSONObject(0).getJSONObject("source").getString("data"))
        // Doctor mode sends only the question, with the doctor's instructions.
        ChatStore.add("bot", "Это ромашка."); ChatStore.add("me", "🩺 укус")
        ask { cb -> Brain.askPhoto(app, "BBBB", "Что с укусом?", true, cb) }
        val sent = ai.seen.last()
        assertEquals(1, sent.getJSONArray("messages").length())
        assertTrue(sent.getString("system").contains("Amice Care Medicus"))
    }

    @Test fun keyFormatAndVerify() {
        assertEquals(key, KeyCheck.clean(" \"$key\u200B\n"))
        assertNotNull(KeyCheck.formatProblem("sk-proj-abc"))
        assertNotNull(KeyCheck.formatProblem("sk-ant-short"))
        assertNull(KeyCheck.formatProblem(key))
        assertNull(KeyCheck.verify(key))
        val other = "sk-ant-api03-" + "z".repeat(80)
        assertTrue(KeyCheck.verify(other)!!.contains("не принял ключ"))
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
