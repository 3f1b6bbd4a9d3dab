package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.core.content.FileProvider
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import com.telvenix.zhorik.stub.UpdateServer
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO

/** The device's media store: rows and their files (as registered streams), queried by "COLUMN LIKE 'prefix%'". */
class MediaStoreFake : ContentProvider() {
    val rows = mutableMapOf<Long, ContentValues>()
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }
    override fun onCreate() = true
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri {
        val id = rows.size + 1L; rows[id] = ContentValues(v)
        val uri = ContentUris.withAppendedId(u, id); val f = File(dir, "$id")
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(uri) { f.outputStream() }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int {
        rows[ContentUris.parseId(u)]?.putAll(v ?: return 0); return 1
    }
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = if (rows.remove(ContentUris.parseId(u)) != null) 1 else 0
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(p).apply {
            rows.filter { (_, r) -> s == null || (r.getAsString(s.substringBefore(" ")) ?: "").startsWith(a!![0].trimEnd('%')) }
                .forEach { (id, r) -> addRow(p!!.map { if (it == "_id") id else r.get(it) ?: 0 }) }
        }
}

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val home by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before fun fresh() {
        // androidx FileProvider (its roots) and the package manager's shadow keep these from test to test.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    }

    /** Opens what [tile] starts from the home, as the rail does. */
    private fun <T : Activity> open(cls: Class<T>, tile: (Activity) -> Unit): T {
        tile(home)
        val i = shadowOf(home).nextStartedActivity
        assertEquals(cls.name, i.component!!.className)
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>()
    private fun Activity.tap(t: String) = texts(window.decorView).first { it.text == t }.performClick()
    private fun Activity.shows(t: String) = texts(window.decorView).any { it.text.contains(t) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
    private fun message(d: AlertDialog) = shadowOf(d).message.toString()

    @Test fun recorderRecordsListsAndDeletes() {
        Robolectric.setupContentProvider(MediaStoreFake::class.java, "media")
        val a = open(DiktofonActivity::class.java, DiktofonTile)
        assertTrue(a.shows("Пока нет записей."))
        // No microphone permission yet: it is asked for, and the grant starts the recording.
        a.tap("⏺ Начать запись")
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertFalse(Diktofon.recording)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(5, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Diktofon.recording)
        // The microphone (MediaRecorder's shadow writes nothing) fills the recorder's file.
        ReflectionHelpers.getStaticField<File>(Diktofon::class.java, "tmp").writeBytes(ByteArray(4000) { it.toByte() })
        a.tap("⏹ Остановить и сохранить")
        assertFalse(Diktofon.recording)
        val name = "Запись " + SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(java.util.Date(Diktofon.startedAt))
        assertTrue(ShadowToast.getTextOfLatestToast().contains(name))
        val rec = Diktofon.list(a).single()
        assertEquals(name, rec.name)
        assertEquals(4000, app.contentResolver.openInputStream(rec.uri)!!.use { it.readBytes().size })
        assertTrue(a.shows(name))
        // A recording shorter than 2000 bytes is dropped.
        a.tap("⏺ Начать запись"); a.tap("⏹ Остановить и сохранить")
        assertEquals("Запись слишком короткая — не сохранена.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, Diktofon.list(a).size)
        a.tap("🗑"); dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(Diktofon.list(a).isEmpty())
        assertTrue(a.shows("Пока нет записей."))
    }

    @Test fun panoramaPickedFileGoesToTheViewer() {
        val a = open(Pano360Activity::class.java, Pano360Tile)
        val file = Uri.fromFile(File(app.cacheDir, "pano.mp4"))
        for ((button, video) in listOf("🌐 Открыть видео 360°" to true, "🌐 Открыть фото 360°" to false)) {
            a.tap(button)
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(if (video) "video/*" else "image/*", pick.intent.type)
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Pano360ViewActivity::class.java.name, view.component!!.className)
            assertEquals(file, view.data)
            assertEquals(video, view.getBooleanExtra("video", !video))
        }
    }

    @Test fun cinemaPlaysThePickedFilmAndClosesWhenNoneIsPicked() {
        val a = open(CinemaActivity::class.java, CinemaTile)
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals("video/*", pick.intent.type)
        val film = Uri.fromFile(File(app.cacheDir, "film.mp4"))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(film))
        val v = shadowOf(views(a.window.decorView).filterIsInstance<VideoView>().single())
        assertEquals(film.toString(), v.videoURIString)
        v.onPreparedListener.onPrepared(android.media.MediaPlayer())
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, v.currentVideoState)
        val b = open(CinemaActivity::class.java, CinemaTile)
        val p2 = shadowOf(b).nextStartedActivityForResult
        shadowOf(b).receiveResult(p2.intent, Activity.RESULT_CANCELED, null)
        assertTrue(b.isFinishing)
    }

    @Test fun inboxHandsSharedLinkAndTextToShurik() {
        // A shared claude.ai link is remembered as Shurik's chat.
        val link = "https://claude.ai/chat/1b2c3d"
        val a = Robolectric.buildActivity(InboxActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Наш чат: $link")).setup().get()
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(link, Shurik.link(app))
        assertTrue(a.isFinishing)
        // Shared text goes to the clipboard and Shurik's chat opens in the Claude app.
        Robolectric.buildActivity(InboxActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Купить хлеба")).setup()
        assertEquals("Купить хлеба", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse(link), chat.data)
        assertEquals(Shurik.PKG, chat.`package`)
        // The rail tile opens it without anything shared: it explains itself.
        open(InboxActivity::class.java, StartInbox)
        assertEquals("📥 Шурику", shadowOf(dialog()).title)
    }

    @Test fun documentScanIsSavedAsPdf() {
        Robolectric.setupContentProvider(MediaStoreFake::class.java, "media")
        val k = open(KameraActivity::class.java, OpenKameraDoc)
        idle()
        val req = shadowOf(k).lastIntentSenderRequest
        assertEquals(3, req.requestCode)
        // The page the scan gives: a JPEG photo of a sheet.
        val jpg = File(app.cacheDir, "page.jpg")
        ImageIO.write(BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB), "jpg", jpg)
        shadowOf(k).callOnActivityResult(3, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        val d = dialog()
        assertTrue(message(d), message(d).startsWith("Сохранён: Документы → Жорик → Dokument_"))
        assertTrue(message(d).endsWith("Страниц: 1"))
        d.press(AlertDialog.BUTTON_POSITIVE)
        val send = shadowOf(k).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val saved = app.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
            .use { it.readBytes() }
        // The scanner's PDF, copied whole into Documents.
        assertTrue(File(app.cacheDir, "docscan").listFiles()!!.single().readBytes().contentEquals(saved))
    }

    @Test fun qrTileOpensLinkCopiesWifiPasswordAndSaysWhenNoCode() {
        // What the camera sees: a QR code of [text], or a blank sheet.
        fun scan(text: String?): KameraActivity {
            val m = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) }
            GmsBarcodeScanning.picture = Bitmap.createBitmap(
                IntArray(200 * 200) { if (m?.get(it % 200, it / 200) == true) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
            return open(KameraActivity::class.java, OpenKameraQr).also { idle() }
        }
        try {
            val k = scan("https://brightpages.example/news")
            dialog().press(AlertDialog.BUTTON_POSITIVE)
            val web = shadowOf(k).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals("https://brightpages.example/news", web.getStringExtra("url"))
            scan("WIFI:S:Dacha;T:WPA;P:sekret-42;;")
            assertEquals("Wi\u2011Fi: Dacha\nПароль: sekret-42", message(dialog()))
            dialog().press(AlertDialog.BUTTON_NEGATIVE)
            assertEquals("sekret-42", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
            // Turning the phone while a code is shown keeps the same screen and its answer.
            OpenKameraQr(home)
            val c = Robolectric.buildActivity(KameraActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            val shown = c.get().also { idle() }
            c.configurationChange(android.content.res.Configuration(app.resources.configuration)
                .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE })
            assertTrue(c.get() === shown && dialog().isShowing)
            assertTrue(scan(null).isFinishing)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сканер QR не запустился"))
        } finally { GmsBarcodeScanning.picture = null }
    }

    @Test fun carReminderAlarmNotifiesAndBootRearms() {
        val ins = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(java.util.Date(System.currentTimeMillis() + 20 * 86_400_000L))
        ManoToyota.save(app, ManoToyota.Car(brand = "Toyota", model = "Corolla", insurance = ins))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.data == Uri.parse("mt://r/ins14") }
        alarm.operation!!.send(); idle()
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("🚗 Toyota Corolla: Заканчивается страховка (ОСАГО)", n.extras.getString("android.title"))
        // After a reboot the alarms are gone; BOOT_COMPLETED sets them again.
        am.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)); idle()
        assertTrue(am.scheduledAlarms.any { shadowOf(it.operation).savedIntent.data == Uri.parse("mt://r/ins14") })
        ManoToyota.save(app, ManoToyota.Car(insurance = ins))   // brand and model erased: no reminders left
        assertTrue(am.scheduledAlarms.none { shadowOf(it.operation).savedIntent.data?.scheme == "mt" })
    }

    private val apk = ByteArray(3000) { (it * 7).toByte() }

    /** The update server stand-in with [apk] and a version file saying [code]. */
    private fun server(code: Int, name: String): UpdateServer {
        val root = File(app.cacheDir, "srv").apply { mkdirs() }
        File(root, "Lyalya.apk").writeBytes(apk)
        File(root, "${BuildConfig.APPLICATION_ID}.json")
            .writeText(JSONObject().put("versionCode", code).put("versionName", name).put("apk", "Lyalya.apk").toString())
        return UpdateServer(root).start().also { Updater.setServer(app, it.url) }
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue("nothing came in time", done())
    }

    @Test fun updateTileFindsNewerVersionAndSaysEqualIsCurrent() {
        fun tile(): AlertDialog {
            val before = ShadowAlertDialog.getLatestDialog()
            CheckUpdateTile(home)
            waitFor { ShadowAlertDialog.getLatestDialog() !== before }
            return dialog()
        }
        val same = server(418, "1.0.416")
        var d = try { tile() } finally { same.stop() }
        assertTrue(message(d), message(d).startsWith("У вас последняя сборка 1.0.416."))
        assertEquals("Понятно", d.getButton(AlertDialog.BUTTON_POSITIVE).text)
        val srv = server(419, "1.0.417")
        try {
            d = tile()
            assertTrue(message(d), message(d).startsWith("Есть новая сборка 1.0.417"))
            assertTrue(Updater.lastInfo(app).contains("Есть новая сборка 1.0.417"))
            // Installing: first Android asks to allow installs from Zhorik, then the installer gets the APK.
            d.press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            Updater.install(home)
            val inst = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", inst.type)
            assertEquals("content://${app.packageName}.files/cache/update/update.apk", inst.data.toString())
            assertTrue(apk.contentEquals(File(app.cacheDir, "update/update.apk").readBytes()))
        } finally { srv.stop() }
        Updater.setServer(app, "http://127.0.0.1:1/")
        assertTrue(message(tile()).startsWith("Не получилось проверить обновление"))
    }

    @Test fun homeChecksQuietlyOnResumeOverWifiAndTheNoticeInstalls() {
        val srv = server(419, "1.0.417")
        try {
            // Robolectric's network is mobile data: no download without the user's leave.
            val kids = Robolectric.buildActivity(KidsActivity::class.java).setup()
            idle()
            assertEquals("", Updater.lastInfo(app))
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            kids.pause().resume()
            val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            waitFor { nm.allNotifications.isNotEmpty() }
            val n = nm.allNotifications.single()
            assertEquals("⟳ Новая сборка 1.0.417", n.extras.getString("android.title"))
            // Back on the home within 12 hours: no second check.
            val info = Updater.lastInfo(app)
            kids.pause().resume(); Thread.sleep(200); idle()
            assertEquals(info, Updater.lastInfo(app))
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
            assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        } finally { srv.stop() }
    }
}
