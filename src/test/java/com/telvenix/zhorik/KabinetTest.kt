package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KabinetTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun web(a: KabinetActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private fun bridge(a: KabinetActivity) = shadowOf(web(a)).getJavascriptInterface("Zh") as KabinetActivity.Bridge
    private fun cabinetNotes(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == Kabinet.CH }
    private fun phone(state: String, num: String?) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, num))
        idle()
    }

    /** The tile opens the cabinet page; the page's save and reminder list arm an alarm whose broadcast notifies. */
    @Test
    fun tileOpensCabinetAndReminderNotifies() {
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        idle()
        home.findViewById<LinearLayout>(R.id.rail).findViewWithTag<android.view.View>("kabinet").performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(KabinetActivity::class.java.name, open.component!!.className)
        val kab = Robolectric.buildActivity(KabinetActivity::class.java, open).setup().get()
        assertEquals("file:///android_asset/kabinet/index.html", shadowOf(web(kab)).lastLoadedUrl)
        assertTrue(app.assets.open("kabinet/index.html").use { it.readBytes() }.isNotEmpty())

        val zh = bridge(kab)
        zh.save("""{"clients":[{"id":"c1","name":"Анна","phone":"+7 912 345-67-89"}],"appts":[],"set":{}}""")
        val at = System.currentTimeMillis() + 3_600_000
        fun rem(id: String, t: Long, ph: String) = JSONObject().put("id", id).put("at", t).put("title", "💇‍♀️ Анна — 10:00")
            .put("text", "Стрижка").put("phone", ph).put("body", "Напоминаю о записи")
        // A past entry is not armed; the earlier list's alarms are cancelled when a new list comes.
        zh.setReminders(JSONArray().put(rem("old", at, "")).toString())
        zh.setReminders(JSONArray().put(rem("a0", at - 7_200_000, "")).put(rem("a1", at, "+79123456789")).toString())
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, am.scheduledAlarms.size)
        val alarm = am.scheduledAlarms[0]
        assertEquals(at, alarm.triggerAtTime)
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)

        alarm.operation!!.send()
        idle()
        val n = cabinetNotes().single()
        assertEquals("💇‍♀️ Анна — 10:00", n.extras.getString(Notification.EXTRA_TITLE))
        // Tapping it opens the SMS composer to the client with the reminder text.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_SENDTO, tap.action)
        assertEquals("smsto:+79123456789", tap.dataString)
        assertEquals("Напоминаю о записи", tap.getStringExtra("sms_body"))
    }

    /** A call from an unknown number ends with «записать клиента», whose tap hands the number to the page. */
    @Test
    fun unknownCallerIsOfferedToBeRecordedKnownClientIsNot() {
        Kabinet.save(app, """{"clients":[{"id":"c1","name":"Анна","phone":"+7 912 345-67-89"}],"set":{"callAsk":true}}""")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "8 912 345 67 89")
        phone(TelephonyManager.EXTRA_STATE_IDLE, null)
        assertEquals(0, cabinetNotes().size)

        phone(TelephonyManager.EXTRA_STATE_RINGING, "+7 900 111-22-33")
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null)
        phone(TelephonyManager.EXTRA_STATE_IDLE, null)
        val n = cabinetNotes().single()
        assertEquals("📞 Новый номер: +7 900 111-22-33", n.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(n.contentIntent).savedIntent
        val kab = Robolectric.buildActivity(KabinetActivity::class.java, tap).setup().get()
        bridge(kab).ready()
        idle()
        assertEquals("window.newFromCall&&newFromCall(\"+7 900 111-22-33\")", shadowOf(web(kab)).lastEvaluatedJavascript)

        // With the prompt turned off in the page's settings, no prompt.
        Kabinet.save(app, """{"clients":[],"set":{"callAsk":false}}""")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+7 955 444-55-66")
        phone(TelephonyManager.EXTRA_STATE_IDLE, null)
        assertEquals(1, cabinetNotes().size)
    }
}
