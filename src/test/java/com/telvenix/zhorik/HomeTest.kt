package com.telvenix.zhorik

import android.content.Intent
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The launcher starts MainActivity, which hands over to KidsActivity: the home with the tile column. */
    @Test
    fun launcherOpensKidsHomeWithRailAndTopRow() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(KidsActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val home = Robolectric.buildActivity(KidsActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        val rail = home.findViewById<LinearLayout>(R.id.rail)
        // 46 built-in tiles and the three fixed ones (configure, my apps, side).
        assertTrue(rail.childCount >= 49)
        assertTrue(home.findViewById<LinearLayout>(R.id.topAppsRow).childCount >= 7)
    }
}
