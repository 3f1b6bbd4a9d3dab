package com.telvenix.zhorik

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.telvenix.zhorik.stub.AiStandIn
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KartaTest {
    private val KEY = "sk-ant-api03-" + "k4R7aM3d1c".repeat(8)
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> all(v: View, c: Class<T>): List<T> =
        (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), c) } } ?: emptyList())
    private fun lines(a: KartaActivity) = all(a.window.decorView, TextView::class.java).filter { it !is EditText }.map { it.text.toString() }
    private fun tap(a: KartaActivity, label: String) {
        all(a.window.decorView, TextView::class.java).first { it.text.toString() == label }.performClick(); idle()
    }
    /** Fills the latest dialog's fields in order and presses «Сохранить». */
    private fun fill(vararg v: String, check: String? = null) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        all(d.window!!.decorView, EditText::class.java).zip(v).forEach { (e, s) -> e.setText(s) }
        check?.let { t -> all(d.window!!.decorView, CheckBox::class.java).first { it.text.contains(t) }.isChecked = true }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }
    private fun open(i: Intent = Intent(app, KartaActivity::class.java)) =
        Robolectric.buildActivity(KartaActivity::class.java, i).setup().get()

    @Test fun doctorPath_profileGetsAllergyBpMed_doctorViewByTime() {
        // home → 🩺 Доктор (MainActivity.doktorAsk) → «📋 Медкарта»
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        home.doktorAsk()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        val a = open(shadowOf(home).nextStartedActivity.also { assertEquals(KartaActivity::class.java.name, it.component!!.className) })
        tap(a, "👤 Я  ▾")
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(menu).clickOnItem(1); idle()                        // «➕ Добавить члена семьи»
        fill("Мама")
        assertEquals("Мама", Karta.curName(app))
        tap(a, "➕ Добавить"); fill("Пенициллин", "сыпь")              // первая «➕» — аллергия
        tap(a, "🩺 Давление"); fill("150", "95", "70")
        tap(a, "➕ Добавить лекарство"); fill("Эналаприл", "1 таблетка", check = "08:00")
        assertTrue(lines(a).contains("• Пенициллин — сыпь"))
        assertTrue(lines(a).any { it.startsWith("• Эналаприл — 1 таблетка в 08:00") })
        // a med arms the reminder alarm
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        // an older weight, stored after the pressure
        val m = Karta.arr(app, "meas")
        m.put(JSONObject().put("t", System.currentTimeMillis() - 86_400_000L).put("k", "weight").put("a", 61.0))
        Karta.save(app, "meas", m)
        tap(a, "👨‍⚕️ Показать врачу")
        val l = lines(a)
        assertTrue(l.contains("👨‍⚕️ Для врача: Мама"))
        assertTrue(l.any { it.contains("⚠ АЛЛЕРГИЯ") && it.contains("Пенициллин — сыпь") })
        assertTrue(l.any { it.contains("Эналаприл — 1 таблетка в 08:00") })
        val w = l.indexOfFirst { it.contains("Вес 61 кг") }; val bp = l.indexOfFirst { it.contains("Давление 150/95, пульс 70") }
        assertTrue("$l", w in 0 until bp)
        assertTrue(l[bp].startsWith("⚠ "))                               // 150/95 — above the norm
        tap(a, "← Назад")
        assertTrue(lines(a).contains("👤 Мама  ▾"))
    }

    @Test fun emptyValuesAreRefused() {
        val a = open()
        tap(a, "🩸 Сахар"); fill("")
        assertEquals("Нужно число.", ShadowToast.getTextOfLatestToast())
        tap(a, "🩺 Давление"); fill("140", "")
        assertEquals("Впишите верхнее и нижнее давление.", ShadowToast.getTextOfLatestToast())
        tap(a, "➕ Добавить"); fill("  ", "сыпь")
        assertEquals("Впишите, на что аллергия.", ShadowToast.getTextOfLatestToast())
        tap(a, "➕ Добавить лекарство"); fill("", "1 таблетка", check = "08:00")
        assertEquals("Впишите лекарство.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, Karta.arr(app, "meas").length() + Karta.arr(app, "allergy").length() + Karta.arr(app, "meds").length())
        tap(a, "🌡 Температура"); fill("37,8")                           // comma decimal is accepted
        assertTrue(lines(a).any { it.startsWith("⚠ ") && it.endsWith("Температура 37,8 °C") })
    }

    @Test fun labPhotoFromGalleryIsExplained() {
        val ai = AiStandIn(setOf(KEY))
        Prefs(app).aiBase = ai.start(); Prefs(app).apiKey = KEY
        try {
            val png = File(app.cacheDir, "lab.png").also { f -> f.outputStream().use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
            val a = open()
            tap(a, "🖼 Из галереи")
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png))); idle()
            fill("Общий анализ крови")
            val end = System.currentTimeMillis() + 10_000
            while (ShadowAlertDialog.getLatestAlertDialog().let { it == null || !it.isShowing || shadowOf(it).title != "🩺 Я" } && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("🩺 Я", shadowOf(d).title)
            assertTrue(shadowOf(d).message.toString(), shadowOf(d).message.contains("Общий анализ крови") && shadowOf(d).message.contains("Картинок в вопросе: 1"))
            assertTrue(lines(a).any { it.endsWith(" — Общий анализ крови  (объяснить)") })
        } finally { ai.stop() }
    }

    @Test fun pillReminder_firesNotification_takenShowsInToday() {
        val now = SimpleDateFormat("HH:mm", Locale.US).format(Date())
        Karta.save(app, "meds", JSONArray().put(JSONObject().put("name", "Аспирин").put("how", "1 таблетка")
            .put("times", JSONArray().put(now)).put("food", "после еды"))
            .put(JSONObject().put("name", "Витамин").put("times", JSONArray().put(hm(-10)).put(hm(5)))))  // not due now
        PillsReceiver().onReceive(app, Intent(app, PillsReceiver::class.java).setAction("pills.fire"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single()
        assertEquals("💊 пора принять лекарство ($now)", n.extras.getCharSequence("android.title").toString())
        assertEquals(listOf("✅ Принял", "⏰ Через 15 минут"), n.actions.map { it.title.toString() })
        // tapping the notification opens today's view
        val a = open(shadowOf(n.contentIntent).savedIntent)
        assertTrue(lines(a).contains("$now · Аспирин — 1 таблетка, после еды"))
        assertTrue(lines(a).contains("✅ Принял"))
        // «✅ Принял» on the notification
        PillsReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).savedIntent)
        assertEquals(0, nm.allNotifications.size)
        a.todayView()
        assertTrue(lines(a).contains("✅ принято"))
        assertEquals(2, lines(a).count { it == "✅ Принял" })
        // a taken dose is not reminded again
        PillsReceiver().onReceive(app, Intent(app, PillsReceiver::class.java).setAction("pills.fire"))
        assertEquals(0, nm.allNotifications.size)
    }

    @Test fun nextDoseSlot_acrossProfiles_skipsOffAndFinished() {
        val past = hm(-1); val soon = hm(30); val later = hm(60)
        val mama = Karta.addProfile(app, "Мама")
        Karta.withProfile(app, mama) {
            Karta.save(app, "meds", JSONArray()
                .put(JSONObject().put("name", "A").put("times", JSONArray().put(past).put("8:00")))  // bad "8:00" dropped
                .put(JSONObject().put("name", "B").put("times", JSONArray().put(soon)).put("off", true))
                .put(JSONObject().put("name", "C").put("times", JSONArray().put(soon)).put("until", "01.01.2020")))
        }
        assertEquals(listOf("$past Мама"), Pills.today(app).map { it.time + " " + it.who })
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        PillsReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(next(past), am.peekNextScheduledAlarm()!!.triggerAtTime)      // only slot passed → tomorrow
        Karta.save(app, "meds", JSONArray().put(JSONObject().put("name", "D").put("times", JSONArray().put(later))))
        PillsReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(next(past, later), am.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(1, am.scheduledAlarms.size)
        // an inexact alarm armed for a slot that comes 10 minutes late still reminds of it
        Karta.save(app, "meds", JSONArray().put(JSONObject().put("name", "E").put("times", JSONArray().put(hm(-10)))))
        PillsReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        PillsReceiver().onReceive(app, shadowOf(am.peekNextScheduledAlarm()!!.operation).savedIntent)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence("android.title").toString().endsWith("(${hm(-10)})") })
    }
    private fun hm(min: Int) = SimpleDateFormat("HH:mm", Locale.US).format(Date(System.currentTimeMillis() + min * 60_000L))
    /** The rule: nearest slot still ahead today, else the first one tomorrow. */
    private fun next(vararg t: String): Long {
        fun at(s: String, add: Int) = Calendar.getInstance().apply { val (h, m) = s.split(":").map { it.toInt() }
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, add) }.timeInMillis
        return t.map { at(it, 0) }.filter { it > System.currentTimeMillis() + 30_000 }.minOrNull() ?: t.minOf { at(it, 1) }
    }

    @Test fun outOfRangeMarksAndReport() {
        fun lv(k: String, a: Double, b: Double = 0.0) = Karta.level(JSONObject().put("k", k).put("a", a).put("b", b))
        assertEquals(listOf(0, 1, 1, 2, 2), listOf(lv("bp", 139.0, 89.0), lv("bp", 140.0, 80.0), lv("bp", 120.0, 90.0), lv("bp", 85.0, 60.0), lv("bp", 180.0, 100.0)))
        assertEquals(listOf(0, 1, 2, 1), listOf(lv("sugar", 5.8), lv("sugar", 10.5), lv("sugar", 2.9), lv("sugar", 3.5)))
        assertEquals(listOf(0, 1, 2, 2, 0), listOf(lv("temp", 36.6), lv("temp", 37.5), lv("temp", 39.5), lv("temp", 34.9), lv("weight", 300.0)))
        Karta.addMeas(app, "sugar", 12.0); Karta.addMeas(app, "sugar", 5.5)
        val r = Karta.report(app)
        assertTrue(r, r.contains("Сахар (2 записей):"))
        assertTrue(r.lines().first { it.contains("Сахар 12 ммоль/л") }.startsWith("⚠ "))
        assertTrue(r.lines().first { it.contains("Сахар 5,5 ммоль/л") }.startsWith("  "))
    }
}
