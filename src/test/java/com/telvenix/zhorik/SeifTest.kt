package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.telvenix.zhorik.stub.IpfsPinStub
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SeifTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun phoneHasPin() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    /** Opens the vault as its tile does (docs_only for the "docs" tile); the phone's PIN prompt answers [pinOk]. */
    private fun open(docsOnly: Boolean, pinOk: Boolean): ActivityController<SeifActivity> {
        val ctl = Robolectric.buildActivity(SeifActivity::class.java,
            Intent(app, SeifActivity::class.java).putExtra("docs_only", docsOnly)).setup()
        val pin = shadowOf(ctl.get()).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, pin.intent.action)
        shadowOf(ctl.get()).receiveResult(pin.intent, if (pinOk) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
        return ctl
    }

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tap(a: Activity, text: String) { views(a.window.decorView).first { it is TextView && it.text.toString() == text }.performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun fields() = views(dialog().window!!.decorView).filterIsInstance<EditText>()
    private fun answer(s: String) { fields()[0].setText(s); dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /** The system picker (open or create a document) answers with [uri]. */
    private fun pick(a: Activity, uri: Uri) {
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    @Test
    fun docsTileVaultKeepsEntriesAndFileEncryptedLocksAndRestoresFromBackup() {
        val pdf = "%PDF-1.4 passport scan".toByteArray()
        val pdfUri = Uri.parse("content://picker/passport.pdf")
        shadowOf(app.contentResolver).registerInputStream(pdfUri, ByteArrayInputStream(pdf))
        var ctl = open(docsOnly = true, pinOk = true)
        var a: SeifActivity = ctl.get()
        assertTrue(texts(a).contains("Пока пусто. Добавьте первый документ или карту кнопками выше."))

        // A passport, saved with "save and pick a file": the file goes into the vault encrypted.
        tap(a, "🪪 Документ")
        fields()[0].setText("Паспорт"); fields()[1].setText("4510 123456")
        views(dialog().window!!.decorView).first { it is TextView && it.text.startsWith("📂 Сохранить и выбрать файл") }.performClick(); idle()
        ctl.pause().stop()                       // the file picker covers the vault: it stays open
        pick(a, pdfUri)
        ctl.restart().resume()
        assertTrue(texts(a).any { it.startsWith("📄 документ · 1 КБ") })
        // A discount card, saved plainly.
        tap(a, "← Назад"); tap(a, "🏷 Карта")
        fields()[0].setText("Магазин"); fields()[1].setText("CARD-77")
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        assertTrue(texts(a).contains("Скидочная карта"))

        // Nothing readable lies on the phone.
        val store = File(app.filesDir, "seif").walkTopDown().filter { it.isFile }.map { String(it.readBytes(), Charsets.ISO_8859_1) }.toList()
        assertTrue(store.size == 2 && store.none { "Паспорт" in it || "passport scan" in it })

        // Leaving the screen locks the vault.
        ctl.pause().stop()
        assertTrue(a.isFinishing)
        // Wrong PIN: the vault closes and shows nothing.
        val refused = open(docsOnly = true, pinOk = false).get()
        assertTrue(refused.isFinishing)
        assertFalse(texts(refused).any { "Паспорт" in it })
        // Right PIN: both entries are back.
        ctl = open(docsOnly = true, pinOk = true); a = ctl.get()
        assertTrue(texts(a).containsAll(listOf("🪪  Паспорт", "🪪  Магазин", "Скидочная карта · CARD-77")))

        // Backup file of the documents, under a password typed twice.
        val backup = ByteArrayOutputStream()
        val backupUri = Uri.parse("content://picker/moi-dokumenty.sfd")
        shadowOf(app.contentResolver).registerOutputStream(backupUri, backup)
        tap(a, "💾 Резерв документов (файл)")
        answer("correct horse"); answer("correct horse")
        pick(a, backupUri)
        assertTrue(backup.size() > pdf.size)

        // A new phone: no vault at all, then the backup is restored.
        ctl.pause().stop(); File(app.filesDir, "seif").deleteRecursively()
        app.getSharedPreferences("seif_key", Context.MODE_PRIVATE).edit().clear().commit()
        ctl = open(docsOnly = true, pinOk = true); a = ctl.get()
        assertFalse(texts(a).contains("🪪  Паспорт"))
        shadowOf(app.contentResolver).registerInputStream(backupUri, ByteArrayInputStream(backup.toByteArray()))
        tap(a, "📂 Восстановить из резерва")
        pick(a, backupUri)
        answer("correct horse")
        assertTrue(texts(a).containsAll(listOf("🪪  Паспорт", "🪪  Магазин", "Скидочная карта · CARD-77")))
        val passport = (0 until Seif.load(a).length()).map { Seif.load(a).getJSONObject(it) }.first { it.optString("title") == "Паспорт" }
        assertEquals("4510 123456", passport.getString("number"))
        assertEquals(String(pdf), String(Seif.getImage(a, passport.getJSONArray("files").getJSONObject(0).getString("id"))!!))
    }

    private fun entry(title: String) = JSONObject().put("id", Seif.newId()).put("kind", "pass").put("title", title).put("secret", "s-$title")

    @Test
    fun backupAndSharesRefuseWrongPasswordForeignOrSinglePart() {
        Seif.setDecoy(false)
        Seif.add(app, entry("Почта"))
        val file = Seif.exportBytes(app, "right-pass".toCharArray())
        assertTrue(Seif.importBackup(app, file, "wrong-pass") is Seif.ImportResult.WrongPass)
        assertTrue(Seif.importBackup(app, file.copyOf(file.size - 1), "right-pass") is Seif.ImportResult.WrongPass)
        assertEquals(1, (Seif.importBackup(app, file, "right-pass") as Seif.ImportResult.Ok).count)
        assertEquals(1, Seif.load(app).length())   // the same entry is replaced, not doubled

        val parts = Seif.exportShares(app)
        Seif.add(app, entry("Банк"))
        val other = Seif.exportShares(app)
        for ((i, j) in listOf(0 to 1, 0 to 2, 2 to 1)) {
            File(app.filesDir, "seif").deleteRecursively()
            assertEquals(1, Seif.importShares(app, parts[i], parts[j]))
            assertEquals("s-Почта", Seif.load(app).getJSONObject(0).getString("secret"))
        }
        for ((x, y) in listOf(parts[0] to parts[0], parts[0] to other[1])) {
            assertTrue(runCatching { Seif.importShares(app, x, y) }.isFailure)
        }
    }

    @Test
    fun paidVaultSeedsDecoyAndDecoySignOpensOnlyTheDecoy() {
        app.getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("paid", true).commit() // bought
        var ctl = open(docsOnly = false, pinOk = true)
        var a: SeifActivity = ctl.get()
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // phone check
        tap(a, "🎲 Подбросить липовые «явки и пароли»")
        assertEquals(0, Seif.countOf(a, false))
        assertTrue(texts(a).contains("Записей в ложном сейфе: 7"))
        ctl.pause().stop()

        app.getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putString("gesture_tpl", "{}").commit()
        ctl = open(docsOnly = false, pinOk = true); a = ctl.get()
        val face = shadowOf(a).nextStartedActivityForResult
        assertEquals(LivenessActivity::class.java.name, face.intent.component!!.className)
        shadowOf(a).receiveResult(face.intent, LivenessActivity.RESULT_DECOY, null); idle()
        assertTrue(texts(a).contains("🔑  Старый форум"))
        assertFalse(texts(a).contains("💾 Сделать резерв (файл)"))
    }

    /** «Копия в IPFS» pins the encrypted vault and gives its code; on a new phone «Восстановить по коду» brings the records back. */
    @Test
    fun ipfsCopyComesBackByItsCode() {
        val ipfs = IpfsPinStub()
        val sp = app.getSharedPreferences("seif", Context.MODE_PRIVATE)
        sp.edit().putBoolean("paid", true).putString("pin", ipfs.pin).putString("gateway", ipfs.gateway).commit() // bought
        Seif.setDecoy(false)
        Seif.add(app, entry("Почта")); Seif.add(app, entry("Банк"))
        fun until(ok: () -> Boolean) { repeat(1000) { if (!ok()) { Thread.sleep(10); idle() } }; assertTrue(ok()) }
        try {
            var ctl = open(docsOnly = false, pinOk = true)
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()   // phone check
            tap(ctl.get(), "☁ Копия в IPFS (вечный код)")
            answer("long pass phrase"); answer("long pass phrase")
            until { dialog().findViewById<TextView>(android.R.id.message)?.text?.startsWith("Твой «код сейфа»") == true }
            val cid = dialog().findViewById<TextView>(android.R.id.message)!!.text.split("\n\n")[1]

            ctl.pause().stop(); File(app.filesDir, "seif").deleteRecursively()     // a new phone
            app.getSharedPreferences("seif_key", Context.MODE_PRIVATE).edit().clear().commit()
            sp.edit().remove("lastCid").commit()
            ctl = open(docsOnly = false, pinOk = true)
            assertFalse(texts(ctl.get()).contains("🔑  Почта"))
            tap(ctl.get(), "🔑 Восстановить по коду")
            answer(cid); answer("long pass phrase")
            until { texts(ctl.get()).containsAll(listOf("🔑  Почта", "🔑  Банк")) }
            assertEquals("s-Банк", (0 until 2).map { Seif.load(app).getJSONObject(it) }.first { it.getString("title") == "Банк" }.getString("secret"))
        } finally { ipfs.stop() }
    }

    /** A frame of the front camera; the face detector stand-in reports the faces it holds. */
    private class Frame(val faces: List<Face>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = 4
        override fun getHeight() = 4
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = Array(3) { object : Plane() {
            override fun getRowStride() = 4
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(16)
        } }
        override fun close() {}
    }

    private fun face(smile: Float = 0.1f, left: Float = 0.9f, right: Float = 0.9f, x: Float = 0f, y: Float = 0f, z: Float = 0f) =
        Face(Rect(0, 0, 100, 100), smile, left, right, x, y, z)

    /** Runs LivenessActivity on the filmed faces; the result code, or null when it never decided. */
    private fun liveness(faces: List<Face>?, vararg extras: Pair<String, String>): Int? {
        ProcessCameraProvider.frames = faces?.map { Frame(listOf(it)) }
        FaceDetection.seen = { (it.mediaImage as Frame).faces }
        val i = Intent(app, LivenessActivity::class.java)
        extras.forEach { (k, v) -> if (k == "enroll") i.putExtra(k, true) else i.putExtra(k, v) }
        val ctl = Robolectric.buildActivity(LivenessActivity::class.java, i).setup()
        repeat(400) { if (!ctl.get().isFinishing) { Thread.sleep(5); idle() } }
        val r = if (ctl.get().isFinishing) shadowOf(ctl.get()).resultCode else null
        ctl.destroy()
        return r
    }

    @Test
    fun faceSignOpensRealOrDecoyAndNothingElse() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Android starts ML Kit with the app (its start-up provider); Robolectric does not, and an earlier test class may have.
        MlKitContext.initializeIfNeeded(app)
        val sp = app.getSharedPreferences("seif", Context.MODE_PRIVATE)
        sp.edit().putString("gesture", "smile").putString("gesture_decoy", "wink_left").commit()
        val smile = face(smile = 0.8f)
        val wink = face(right = 0.1f)     // the front camera mirrors: the user's left eye is ML Kit's right
        assertEquals(Activity.RESULT_OK, liveness(List(9) { smile }, "enroll" to "", "which" to "real"))
        assertEquals(Activity.RESULT_OK, liveness(List(9) { wink }, "enroll" to "", "which" to "decoy"))
        assertTrue(LivenessActivity.enrolled(app) && LivenessActivity.decoyEnrolled(app))

        val turns = List(2) { listOf(face(y = 30f), face(y = -30f), face(x = 20f), face(x = -20f)) }.flatten()
        assertEquals(Activity.RESULT_OK, liveness(listOf(face()) + smile + smile + turns))
        assertEquals(LivenessActivity.RESULT_DECOY, liveness(listOf(face()) + wink + wink + turns))
        assertNull(liveness(listOf(face()) + face(smile = 0.5f, z = 20f) + turns))
        assertEquals(LivenessActivity.RESULT_NO_CAMERA, liveness(null))
    }
}
