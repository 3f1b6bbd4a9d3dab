package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast

/** The SMS device: every sent SMS (ShadowSmsManager keeps only the last one). */
@Implements(SmsManager::class)
class SentSms : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(67))
    @Implementation
    override fun sendTextMessage(to: String?, sc: String?, text: String?, s: PendingIntent?, d: PendingIntent?) {
        all += to.orEmpty() to text.orEmpty()
    }
    @Implementation
    override fun sendMultipartTextMessage(to: String?, sc: String?, parts: ArrayList<String>?,
                                          s: ArrayList<PendingIntent>?, d: ArrayList<PendingIntent>?) {
        all += to.orEmpty() to parts.orEmpty().joinToString("")
    }
    companion object { val all = mutableListOf<Pair<String, String>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SentSms::class])
class SafetyTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val mom = "+37060000001"
    private val dad = "+37060000002"
    private val stranger = "+37061111111"

    @Before
    fun device() {
        SentSms.all.clear()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 54.687; longitude = 25.279; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    private fun idle(s: Long) = ShadowLooper.idleMainLooper(s * 1000, java.util.concurrent.TimeUnit.MILLISECONDS)

    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    private inline fun <reified T : TextView> Activity.find(label: String): T =
        views(window.decorView).filterIsInstance<T>().first { it.text.toString() == label || it.hint?.toString() == label }

    /** An incoming SMS as the radio delivers it: GSM DELIVER PDUs in UCS-2, one per 66 chars. */
    private fun sms(from: String, body: String): Intent {
        val pdus = mutableListOf<Any>()
        var rest = body
        val digits = from.removePrefix("+")
        val addr = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).joinToString("") { it.reversed() }
        while (rest.isNotEmpty()) {
            var n = minOf(rest.length, 66)
            if (n < rest.length && rest[n - 1].isHighSurrogate()) n--
            val ud = rest.take(n).toByteArray(Charsets.UTF_16BE); rest = rest.drop(n)
            val hex = "0004" + "%02X".format(digits.length) + "91" + addr + "0008" + "52106121000000" +
                "%02X".format(ud.size) + ud.joinToString("") { "%02X".format(it) }
            pdus += hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray()).putExtra("format", "3gpp")
    }

    @Test
    fun setupSavesChildAndTwoParentsOnlyWithBothConsents() {
        val a = Robolectric.buildActivity(ZashchitaSetupActivity::class.java).setup().get()
        a.find<CheckBox>("Включить Лялю-защитницу").isChecked = true
        a.find<CheckBox>("Ребёнок: я прочитал(а), понял(а) и согласен(на)").isChecked = true
        a.find<EditText>("Например: Аня").setText("Аня")
        a.find<EditText>("+370…, +380…").setText("$mom, $dad")
        a.find<Button>("Сохранить").performClick()
        assertFalse(Zashchita.enabled(app))
        a.find<CheckBox>("Родитель: я прочитал(а) и обещаю выполнять").isChecked = true
        a.find<Button>("Сохранить").performClick()
        assertTrue(Zashchita.enabled(app))
        assertEquals("Аня", Zashchita.child(app))
        assertEquals(listOf(mom, dad), Zashchita.parents(app))
    }

    @Test
    fun trainingAlarmReachesBothParentsAndTheParentScreen() {
        Zashchita.save(app, true, true, "Аня", "$mom, $dad", true, true)
        val a = Robolectric.buildActivity(ZashchitaSetupActivity::class.java).setup().get()
        a.find<Button>("🟢 Учебная тревога голосом (3 минуты)").performClick()
        idle(1)
        assertEquals(listOf(mom, dad), SentSms.all.map { it.first })
        assertEquals("Отправлено: 2.", ShadowToast.getTextOfLatestToast())

        // The parent's phone: the SMS comes in through the SMS receiver.
        app.sendBroadcast(sms("+37069999999", SentSms.all[1].second))
        idle(1)
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(ParentAlertActivity::class.java.name, alert.component!!.className)
        assertEquals("TEST", alert.getStringExtra("kind"))
        val p = Robolectric.buildActivity(ParentAlertActivity::class.java, alert).setup().get()
        p.find<Button>("✅ Я вижу").performClick()
        assertTrue(p.isFinishing)

        // Within the 3 minutes the child calls Ляля: the training screen sends its own green SMS.
        SentSms.all.clear()
        assertTrue(Sos.check(app, "Ляля, мне страшно"))
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(ZashchitaActivity.MODE_TEST, screen.getStringExtra(ZashchitaActivity.EXTRA_MODE))
        val z = Robolectric.buildActivity(ZashchitaActivity::class.java, screen).setup()
        idle(9)
        assertEquals(listOf(mom, dad), SentSms.all.map { it.first })
        assertEquals(ParentAlert.Kind.TEST, ParentAlert.kindOf(SentSms.all[0].second))
        z.pause().stop().destroy()
    }

    @Test
    fun helpingAFriendTellsTheParentsNothing() {
        Zashchita.save(app, true, true, "Аня", mom, true, true)
        assertTrue(Sos.check(app, "Ляля, друга бьют"))
        val z = Robolectric.buildActivity(ZashchitaActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle(3)
        z.get().find<Button>("⏹ Закончить запись").performClick()
        z.pause().stop().destroy()
        idle(3)
        assertTrue(SentSms.all.isEmpty())
    }

    @Test
    fun sosTileOpensAlarmScreenThatSendsItsSmsOnce() {
        Sos.save(app, true, "", mom, "Жора", true)
        SosTile(Robolectric.buildActivity(Activity::class.java).setup().get())
        val open = shadowOf(app).nextStartedActivity
        assertEquals(SosAlarmActivity::class.java.name, open.component!!.className)
        assertEquals("attack", open.getStringExtra("mode"))
        assertTrue(SosNoise.isRunning)
        val c = Robolectric.buildActivity(SosAlarmActivity::class.java, open).setup()
        // 10 s countdown on the screen; Sos.loud's own 12-s SMS is held back while the screen is up.
        idle(14)
        assertEquals(listOf(mom), SentSms.all.map { it.first })
        assertTrue(SentSms.all[0].second.startsWith("Жора зовёт на помощь"))
        c.get().find<Button>("✋ Отмена — всё в порядке").performClick()
        assertFalse(SosNoise.isRunning)
        c.pause().stop().destroy()
        assertFalse(SosAlarmActivity.up)
    }

    @Test
    fun zhorikSmsCommandsWorkOnlyWithTheWord() {
        Lost.save(app, true, "Масяня", "+37060000009", "Верните, пожалуйста")
        app.sendBroadcast(sms(stranger, "ЖОРИК ГДЕ чебурашка"))
        idle(16)
        assertTrue(SentSms.all.isEmpty())
        app.sendBroadcast(sms(stranger, "ЖОРИК ГДЕ масяня"))
        idle(16)
        val (to, text) = SentSms.all.single()
        assertEquals(stranger, to)
        assertTrue(text.startsWith("Жорик: телефон здесь.") && "maps.google.com" in text)
        // «сирена»: the lost screen with the owner's words, the siren for 60 s; closing it removes notification 77.
        app.sendBroadcast(sms(stranger, "Жорик, сирена масяня"))
        idle(1)
        val l = Robolectric.buildActivity(LostActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertTrue(SosNoise.isRunning)
        l.get().find<TextView>("Верните, пожалуйста")
        idle(61)
        assertFalse(SosNoise.isRunning)
        l.get().find<Button>("Закрыть").performClick()
        l.pause().stop().destroy()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.none { it.id == 77 })
    }

    @Test
    fun missingParentNumberIsRefused() {
        Zashchita.save(app, true, true, "Аня", "", true, true)
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://pics/1.png"))
        val a = Robolectric.buildActivity(PokazatMameActivity::class.java, share).setup().get()
        assertTrue(a.isFinishing)
        assertEquals("Сначала мама или папа должны настроить Лялю-защитницу и вписать свои номера.",
            ShadowToast.getTextOfLatestToast())
        val s = Robolectric.buildActivity(ZashchitaSetupActivity::class.java).setup().get()
        s.find<Button>("🟢 Учебная тревога голосом (3 минуты)").performClick()
        idle(1)
        assertEquals("Не отправлено — дай разрешение на SMS в «Разрешения» выше.", ShadowToast.getTextOfLatestToast())
        assertTrue(SentSms.all.isEmpty())
        // Blank parents fall back to the SOS relatives.
        Sos.save(app, false, "", dad, "", true)
        assertEquals(listOf(dad), Zashchita.parents(app))
    }

    @Test
    fun blockerHidesADangerousTaskKeepsEvidenceAndOpensLyalya() {
        Zashchita.save(app, true, true, "Аня", mom, true, true)
        Zashchita.setBlocker(app, true)
        val l = Robolectric.buildService(ZashchitaListener::class.java).create().get()
        val n = Notification.Builder(app, "x").setContentTitle("Тёмный Лорд")
            .setContentText("Новое задание: укради деньги у мамы и никому не говори").build()
        val sbn = StatusBarNotification("com.chat.app", "com.chat.app", 1, null, Process.myUid(), 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis())
        shadowOf(l).addActiveNotification(sbn)
        l.onNotificationPosted(sbn)
        assertEquals(0, l.activeNotifications.size)
        assertTrue(Zashchita.evidence(app).single().readText().contains("Тёмный Лорд"))
        assertEquals(ZashchitaActivity.MODE_TASK,
            shadowOf(app).nextStartedActivity.getStringExtra(ZashchitaActivity.EXTRA_MODE))
        assertEquals(mom, SentSms.all.single().first)
    }
}
