package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.time.Duration
import com.telvenix.zhorik.stub.SongServerStub

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // Every sound plays 5 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(5000, 0) }
    }

    @After fun tearDown() { Player.stop(); MusicBubble.service = null; idle() }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun song(dir: File, name: String) =
        File(dir.apply { mkdirs() }, name).apply { writeBytes(ByteArray(60_000)) }
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
    private fun tap(a: Activity, t: String) =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
    private fun opened(start: (Activity) -> Unit) =
        Robolectric.buildActivity(Activity::class.java).setup().get().also(start).let { shadowOf(it).nextStartedActivity }

    @Test fun playerPlaysQueueOfTwoLocalTracksAndSkipsABrokenOne() {
        val q = listOf("a", "b").map { Player.Track(it, Uri.fromFile(song(app.cacheDir, "$it.mp3")).toString()) }
        // A playback error on a track of a list played through frees its player and goes on with the next one.
        Player.playAll(app, q.map { it.title to "m:" + it.uri }, 0); idle()
        val first = Player.mediaPlayer!!
        assertTrue(Player.playing); assertEquals("a", Player.title)
        shadowOf(first).invokeErrorListener(1, 0); idle()
        assertEquals(State.END, shadowOf(first).state)
        assertEquals("b", Player.title); assertTrue(Player.playing)
        val second = Player.mediaPlayer!!
        Player.stop()
        assertEquals(State.END, shadowOf(second).state); assertNull(Player.mediaPlayer)
    }

    @Test fun songsTileListsSongsAndARowTapPlaysItThenTheNextOne() {
        val root = File(app.cacheDir, "srv")
        for (n in listOf("Первая", "Вторая")) song(File(root, "api/pesni-oblako"), "$n.mp3")
        for (id in listOf("pesnya-1", "pesnya-2")) song(File(root, "cdn1"), "$id.mp3")
        val server = SongServerStub(root)
        try {
            app.getSharedPreferences("zhorik", 0).edit().putString("songCdn", server.base + "/%s").commit()
            app.getSharedPreferences("oblako", 0).edit().putString("api", server.base + "/api/pesni-oblako").commit()
            // Settings' «забрать сейчас» fetches the cloud songs into the phone.
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<View>(R.id.oblakoNow).performClick()
            val info = settings.findViewById<TextView>(R.id.routeInfo)
            for (i in 0 until 100) { idle(); if (info.text.startsWith("Забрал")) break; Thread.sleep(50) }
            assertTrue(info.text.startsWith("Забрал из облака песен: 2 из 2 ✓"))
            val a = Robolectric.buildActivity(SongsActivity::class.java, opened(StartSongs)).setup().get()
            assertEquals(listOf("Песня 1", "Песня 2"), a.shown.map { a.label(it) })
            tap(a, "📱 Телефон")
            assertEquals(listOf("☁ Вторая", "☁ Первая"), a.shown.map { a.label(it) })
            a.listAdapter.getView(0, null, null).performClick(); idle()
            assertEquals("☁ Вторая", Player.title); assertTrue(Player.playing)
            idle(6000)
            assertEquals("☁ Первая", Player.title); assertTrue(Player.playing)
        } finally { server.stop() }
    }

    @Test fun musicBubbleServiceStartsAndShowsTheCurrentTitle() {
        ShadowSettings.setCanDrawOverlays(true)
        MusicBubble.appVisible = false   // the app went to the background
        val ids = listOf("Раз", "Два").map { it to "m:" + Uri.fromFile(song(app.cacheDir, "$it.mp3")) }
        Player.playAll(app, ids, 0); idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(MusicBubbleService::class.java.name, started.component!!.className)
        val svc = Robolectric.buildService(MusicBubbleService::class.java, started).create().startCommand(0, 1).get()
        assertSame(svc, MusicBubble.service)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        assertTrue(wm.views.flatMap { texts(it) }.contains("Раз"))
        Player.next(app); idle()
        assertTrue(wm.views.flatMap { texts(it) }.contains("Два"))
        Player.stop()
        assertEquals(MusicBubbleService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun karaokeOpensDownloadsTheMinusAndShowsTheSongLines() {
        val root = File(app.cacheDir, "srv"); song(File(root, "media/songs"), "kon-minus-ru.mp3")
        val server = SongServerStub(root)
        try {
            app.getSharedPreferences("zhorik", 0).edit().putString("songsBase", server.base).commit()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val a = Robolectric.buildActivity(KaraokeActivity::class.java, opened(KaraokeTile)).setup().get()
            tap(a, "🐴 «Верный конь» (со словами)")
            for (i in 0 until 100) { idle(); if (texts(a.window.decorView).contains("Минус готов. Нажми «Петь».")) break; Thread.sleep(50) }
            assertTrue(texts(a.window.decorView).contains("Нажми «Петь»: слова побегут сами."))
            tap(a, "⏺  Петь (запись)"); idle(1000)
            assertTrue(texts(a.window.decorView).any { it.startsWith(KonSong.lines[0] + "\n") })   // the running lines, not the minus button
            tap(a, "⏹  Стоп"); idle()
        } finally { server.stop() }
    }

    @Test fun typedFavouritesAndNextOnTheHomePlayAndSwitch() {
        for (id in listOf("pesnya-1", "pesnya-2")) { song(File(app.cacheDir, "songs"), "$id.mp3"); Player.setFav(app, id, true) }
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        val input = home.findViewById<android.widget.EditText>(R.id.input)
        fun type(t: String) { input.setText(t); home.findViewById<View>(R.id.btnSend).performClick(); idle() }
        type("включи избранное")
        assertEquals("Песня 1", Player.title); assertTrue(Player.playing)
        assertTrue(ChatStore.all().any { it.text.startsWith("Включаю избранное: 2") })
        type("следующая")
        assertEquals("Песня 2", Player.title); assertTrue(Player.playing)
    }
}
