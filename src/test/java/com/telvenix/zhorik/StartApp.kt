package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvenix.zhorik.stub.AiStandIn
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test suite): launches the manifest's LAUNCHER activity
 * under Robolectric as a launcher would, follows the activity it hands over to, prints the texts
 * that screen shows and writes a picture of it to target/start.png. The AI service is the stand-in
 * from stubs/ on a free localhost port, which the app's settings point at.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val c = RuntimeEnvironment.getApplication()
        val key = "sk-ant-api03-" + "start".repeat(12)
        Prefs(c).aiBase = AiStandIn(setOf(key)).start()
        Prefs(c).apiKey = key
        val launch = c.packageManager.getLaunchIntentForPackage(c.packageName)!!
        val first = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).create()
        // An activity that finishes in onCreate is not resumed, as on a phone.
        var shown: Activity = if (first.get().isFinishing) first.get() else first.start().resume().visible().get()
        shadowOf(shown).nextStartedActivity?.let { next: Intent ->
            shown = Robolectric.buildActivity(
                Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        val root = shown.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        println("Screen: ${shown.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bmp = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
    }

    private fun texts(v: View): List<String> = when {
        v is TextView && v.isShown && v.text.isNotBlank() -> listOf(v.text.toString().replace('\n', ' '))
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
