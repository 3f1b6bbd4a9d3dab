package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.telvenix.zhorik.stub.OpenMeteoStub
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(app)) }
    private lateinit var meteo: OpenMeteoStub

    @Before fun setUp() {
        meteo = OpenMeteoStub()
        app.getSharedPreferences("zhorik_pogoda", 0).edit().putString("api", meteo.base).putString("geo", meteo.base).commit()
    }

    @After fun tearDown() = meteo.close()

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(cond())
    }

    // the launcher's update broadcast for one placed widget, handed to that provider alone
    // (Robolectric also gives an explicit broadcast to every receiver whose filter has its action)
    private fun place(cls: Class<*>, id: Int): View {
        widgets.bindAppWidgetId(id, ComponentName(app, cls))
        shadowOf(app).registeredReceivers.single { it.broadcastReceiver.javaClass == cls }.broadcastReceiver
            .onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, cls))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        return widgets.getViewFor(id)
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test fun clockAndCuckooWidgetsShowTheTime() {
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        val minute = System.currentTimeMillis() / 60_000L * 60_000L
        (ClockWidget.ALL.map { it.first } + KukushkaWidget::class.java).forEachIndexed { n, cls ->
            val before = fmt.format(Date())
            val v = place(cls, 100 + n)
            val shown = when (cls) {
                KukushkaWidget::class.java -> v.findViewById<View>(R.id.k_clock).contentDescription.toString()
                ClockWidgetChasy::class.java -> v.findViewById<TextView>(R.id.w_time).text.toString()
                else -> v.findViewById<TextView>(R.id.w_hh).text.toString() + ":" + v.findViewById<TextView>(R.id.w_mm).text
            }
            assertTrue("${cls.simpleName}: $shown", shown == before || shown == fmt.format(Date()))
        }
        // the next minute is booked for the redraw, and the weather came from the stand-in
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .any { it.triggerAtTime in (minute + 60_000L)..(minute + 120_000L) })
        waitFor { !Pogoda.stale(app) }
    }

    @Test fun hourlyCuckooBooksTheNextHourAndStaysQuietUnseen() {
        app.sendBroadcast(Intent("com.telvenix.zhorik.KUKU").setClass(app, KukushkaReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val next = Calendar.getInstance().apply {
            add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.component?.className == KukushkaReceiver::class.java.name }
        assertEquals(next, alarm.triggerAtTime)
        assertEquals(0, Kukushka.singCalls)
    }

    @Test fun weatherTileShowsForecastAndSearchRefusesEmptyName() {
        val home = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        WeatherTile(home)
        val a = Robolectric.buildActivity(WeatherActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val root = a.window.decorView
        waitFor { texts(root).any { it.startsWith("Ощущается как") } }
        val now = Pogoda.cached(app)!!
        assertTrue(texts(root).contains("  ${now.temp}°"))
        assertEquals(7, Pogoda.days(app).size)

        fun search(name: String) {
            val b = ArrayList<View>().also { root.findViewsWithText(it, "Погода в другом городе", View.FIND_VIEWS_WITH_TEXT) }.single() as Button
            b.performClick()
            val dlg = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dlg).view as EditText).setText(name)
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        search("")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Не нашёл город «».", ShadowToast.getTextOfLatestToast())
        assertNull(Pogoda.fixed(app))

        search("вильнюс")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.listView != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(Pogoda.fixed(app)!!.third.startsWith("Вильнюс, "))
        waitFor { texts(root).any { it.startsWith("📌 Вильнюс") } }
    }

    @Test fun screenOffWidgetTapLocksThroughAdmin() {
        val v = place(ScreenOffWidget::class.java, 300)
        fun tap(): Intent {
            v.findViewById<View>(R.id.so_root).performClick()
            val i = shadowOf(app).nextStartedActivity
            assertEquals(ScreenOffActivity::class.java.name, i.component?.className)
            Robolectric.buildActivity(ScreenOffActivity::class.java, i).create()
            return i
        }
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        // neither service nor admin: the accessibility settings open instead
        tap()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertTrue(!keyguard.isKeyguardLocked)

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ScreenOff.comp(app))
        tap()
        assertTrue(keyguard.isKeyguardLocked)
    }
}
