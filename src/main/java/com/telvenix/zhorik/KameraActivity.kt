/*
 * Runs a short-lived camera screen that picks one of four flows from the "m" extra, drives a
 * system or Google Play services UI, reports the outcome by toast or dialog, and finishes itself.
 * Photo and video first create an empty MediaStore row, pass its URI to the system camera, and on
 * return keep or delete that row; `out` carries the URI between launch and onActivityResult.
 * Document scans return on request code 3 and are copied into a PDF under Documents. From there
 * they can be shared, or their first page is described through Brain.askPhoto with both sides
 * logged to ChatStore. The companion maps a spoken phrase to a mode and starts this screen.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Камера. Режимы:
 *  • photo — штатная камера, снимок сохраняется в галерею.
 *  • video — штатная камера записи.
 *  • qr    — сканер QR от Google.
 *  • doc   — сканер документов, результат сохраняется в PDF.
 * Голос: «камера» / «QR-код» / «сними видео».
 */
class KameraActivity : Activity() {

    /**
     * URI of the MediaStore row the camera was told to write into; null when no capture is pending
     * or the insert failed.
     */
    private var out: android.net.Uri? = null
    /**
     * Mode waiting on the camera permission request: true for video, false for photo. It is not
     * saved in the state bundle, so after recreation it is null and the grant is treated as a
     * refusal.
     */
    private var pendingVideo: Boolean? = null

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // A turn of the screen does not recreate this screen (configChanges in the manifest). After
        // recreation from the background only `out` is restored and the camera is not relaunched.
        // The pending result still arrives in onActivityResult and uses this `out`.
        if (s != null) { out = s.getParcelable("out"); return }   // восстановились после бэкграунда
        // Any unknown or missing mode, "photo" included, falls through to a photo capture.
        when (intent.getStringExtra("m")) {
            "qr" -> scan(); "video" -> shoot(true); "doc" -> doc(); else -> shoot(false)
        }
    }

    /**
     * `out` survives recreation after process death so onActivityResult can still delete the
     * empty row on cancel.
     */
    override fun onSaveInstanceState(s: Bundle) { super.onSaveInstanceState(s); out?.let { s.putParcelable("out", it) } }

    override fun onRequestPermissionsResult(rc: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(rc, p, r)
        // 9 is the request code used in shoot; results for other codes are ignored here.
        if (rc != 9) return
        val video = pendingVideo
        pendingVideo = null
        // The shot is retried only when the first result is a grant and the pending mode is still
        // known; every other case ends the screen.
        if (r.isNotEmpty() && r[0] == PackageManager.PERMISSION_GRANTED && video != null) {
            shoot(video)
            return
        }
        toast("Разрешите Жорику камеру — без этого телефон её не даёт.")
        finish()
    }

    private fun shoot(video: Boolean) {
        // Without the permission, the mode is parked in pendingVideo and the flow resumes from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingVideo = video
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 9)
            return
        }
        // The millisecond timestamp keeps display names apart between captures, for example
        // Zhorik_IMG_<millis>.jpg.
        val v = if (video)
            ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, "Zhorik_VID_${System.currentTimeMillis()}.mp4")
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // RELATIVE_PATH is set only on API 29 and above; older versions keep MediaStore's
                // default location.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Жорик")
            } else
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "Zhorik_IMG_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Жорик")
            }
        val tab = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A failed insert gives null rather than an exception, and the camera is then launched
        // without a target.
        val uri = runCatching { contentResolver.insert(tab, v) }.getOrNull()
        out = uri
        val cam = Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        // putExtra and the write grant are chained inside the if, so both are applied only when a
        // row exists.
        if (uri != null) cam.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Request code 1 means photo and 2 means video; onActivityResult uses 2 to pick the video
        // message.
        try { startActivityForResult(cam, if (video) 2 else 1) }
        catch (e: Exception) {
            // The empty row is removed when the camera app cannot start, so no blank entry stays
            // in the gallery.
            if (uri != null) runCatching { contentResolver.delete(uri, null, null) }
            toast(
                if (e is SecurityException) "Разрешите Жорику камеру в настройках."
                else "Не нашёл камеру на телефоне."
            )
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(req: Int, result: Int, data: Intent?) {
        super.onActivityResult(req, result, data)
        // Code 3 is the document scanner; every other code is handled as a photo or video capture
        // against `out`.
        if (req == 3) {
            val scan = GmsDocumentScanningResult.fromActivityResultIntent(data)
            if (result == RESULT_OK && scan != null) saveDoc(scan) else finish()
            return
        }
        val uri = out
        // RESULT_OK with a null `out` means the camera ran but the row was never created, so the
        // message reports a failure to save.
        if (result == RESULT_OK) {
            toast(
                if (uri == null) "Не получилось сохранить в галерею."
                else if (req == 2) "🎥 Видео сохранено: Галерея → Жорик"
                else "📷 Фото сохранено: Галерея → Жорик"
            )
        } else uri?.let { runCatching { contentResolver.delete(it, null, null) } }
        finish()
    }

    private fun doc() {
        // JPEG output is requested alongside the PDF because the per-page images feed the "Что в
        // нём?" button, while the PDF is what gets saved. Scans are capped at 30 pages and may be
        // imported from the gallery.
        val opts = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(30)
            .setResultFormats(
                GmsDocumentScannerOptions.RESULT_FORMAT_JPEG,
                GmsDocumentScannerOptions.RESULT_FORMAT_PDF
            )
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()
        // Getting the intent can fail when Play services are missing, which is handled by the
        // failure listener. A failure to launch the returned intent is caught separately by the
        // runCatching.
        GmsDocumentScanning.getClient(opts).getStartScanIntent(this)
            .addOnSuccessListener { sender ->
                val relaunched = runCatching {
                    @Suppress("DEPRECATION")
                    startIntentSenderForResult(sender, 3, null, 0, 0, 0)
                }
                if (relaunched.isFailure) {
                    toast("Сканер документов не запустился.")
                    finish()
                }
            }
            .addOnFailureListener {
                toast("Сканер документов не запустился: ${it.message ?: "нет сервисов Google"}")
                finish()
            }
    }

    private fun saveDoc(result: GmsDocumentScanningResult) {
        val pdf = result.pdf
        // Both formats were requested, but a result without a PDF is treated as a failed scan.
        if (pdf == null) {
            toast("Документ не получился.")
            finish()
            return
        }
        // The name has minute resolution, so two scans saved in the same minute request the same
        // display name.
        val name = "Dokument_" + SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US)
            .format(Date()) + ".pdf"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOCUMENTS}/Жорик")
            }
        }
        val savedUri = if (Build.VERSION.SDK_INT >= 29)
            MediaStore.Files.getContentUri("external") else MediaStore.Files.getContentUri("external")
        val target = runCatching { contentResolver.insert(savedUri, values) }.getOrNull()
        // `saved` is true only if the row exists and the whole copy from the scanner's PDF
        // completes. A null stream fails through `!!` and is folded into false by runCatching.
        val saved = target != null && runCatching {
            contentResolver.openInputStream(pdf.uri).use { input ->
                contentResolver.openOutputStream(target).use { output ->
                    input!!.copyTo(output!!)
                }
            }
            true
        }.getOrDefault(false)

        val firstPage = result.pages?.firstOrNull()?.imageUri
        // The page list is preferred for the count, and the PDF's own page count is used when the
        // list is null.
        val pages = result.pages?.size ?: pdf.pageCount
        // With a failed save, sharing falls back to the scanner's own PDF URI inside the send
        // button.
        val shareUri = if (saved) target else null
        val message = buildString {
            append(
                if (saved) "Сохранён: Документы → Жорик → $name"
                else "Не получилось сохранить в «Документы», но им можно поделиться."
            )
            append("\nСтраниц: $pages")
        }
        // Every button and cancellation closes the screen, except "Что в нём?" when a first-page
        // image exists, which moves on to read.
        AlertDialog.Builder(this)
            .setTitle("📄 Документ готов")
            .setMessage(message)
            .setPositiveButton("Отправить") { _, _ ->
                val send = Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, shareUri ?: pdf.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A chooser failure is swallowed, and the screen closes either way.
                runCatching {
                    startActivity(Intent.createChooser(send, "Куда отправить документ?"))
                }
                finish()
            }
            .setNeutralButton("Что в нём?") { _, _ ->
                val page = firstPage
                // Without a first-page image there is nothing to describe, so the button just
                // closes.
                if (page != null) read(page) else finish()
            }
            .setNegativeButton("Готово") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun read(uri: android.net.Uri) {
        // Any failure, including a null bitmap from decodeStream (turned into an exception),
        // yields null and ends with a toast.
        val b64 = runCatching {
            val bm = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                ?: throw Exception()
            // This scales the longest side to 1600 px. A 4000×3000 page gives k = 0.4 and becomes
            // 1600×1200, while a 1200×800 page gives k ≈ 1.33 and is sent unscaled.
            val k = 1600f / maxOf(bm.width, bm.height)
            val small = if (k < 1f) Bitmap.createScaledBitmap(bm, (bm.width * k).toInt(), (bm.height * k).toInt(), true) else bm
            ByteArrayOutputStream().also {
                small.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        }.getOrNull()
        if (b64 == null) {
            toast("Не получилось прочитать страницу.")
            finish()
            return
        }
        toast("Читаю документ…")
        // The question goes into ChatStore before the call, so the chat shows it even if the
        // answer fails.
        ChatStore.add("me", "📄 Что в этом документе?")
        Brain.askPhoto(
            this,
            b64,
            "Это отсканированный документ. Скажи, что это за документ, и коротко " +
                "перескажи главное: кто, что, суммы, даты, сроки. Если есть на что " +
                "обратить внимание — предупреди."
        ) { result ->
            val text = result.getOrElse {
                it.message ?: "Не получилось прочитать документ."
            }
            // A failed Result is stored under "err" with its message, and a successful one under
            // "bot"; the same text fills the dialog.
            ChatStore.add(if (result.isSuccess) "bot" else "err", text)
            AlertDialog.Builder(this)
                .setTitle("📄 Что в документе")
                .setMessage(text)
                .setPositiveButton("Готово") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    private fun scan() {
        // Системный диалог сканера, без своей камеры.
        GmsBarcodeScanning.getClient(this)
            .startScan()
            .addOnSuccessListener { show(it) }
            .addOnCanceledListener { finish() }
            .addOnFailureListener {
                toast("Сканер QR не запустился: ${it.message ?: "нет сервисов Google"}")
                finish()
            }
    }

    private fun show(b: Barcode) {
        // The raw value is preferred, then the display value, then an empty string.
        val raw = b.rawValue ?: b.displayValue ?: ""
        val url = b.url?.url ?: if (raw.startsWith("http://") || raw.startsWith("https://")) raw else null
        val wifi = b.wifi
        // Wi-Fi codes show the network name and password, with "—" when there is no password.
        val pretty = if (wifi != null)
            "Wi\u2011Fi: ${wifi.ssid}\nПароль: ${wifi.password ?: "—"}" else raw
        val d = AlertDialog.Builder(this)
            .setTitle("🔳 QR-код")
            .setMessage(pretty)
            .setNegativeButton("Скопировать") { _, _ ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // For Wi-Fi the password alone is copied; for any other code the raw text is
                // copied.
                cm.setPrimaryClip(ClipData.newPlainText("QR", wifi?.password ?: raw))
                toast("Скопировано")
                finish()
            }
            .setNeutralButton("Ещё код") { _, _ -> scan() }
            .setOnCancelListener { finish() }
        if (url != null) d.setPositiveButton("Открыть") { _, _ ->
            runCatching { WebActivity.open(this, url) }
            finish()
        } else d.setPositiveButton("Готово") { _, _ -> finish() }
        d.show()
    }

    private fun toast(text: String) {
        // The application context is used so the toast still shows after this activity has
        // finished.
        Toast.makeText(applicationContext, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Mode values passed to open; they must match the strings onCreate checks.
         */
        const val PHOTO = "photo"; const val VIDEO = "video"; const val QR = "qr"; const val DOC = "doc"
        /**
         * The lookarounds require whole words: "чек" matches on its own but not inside "человек",
         * while \p{L}* accepts case endings such as "договора".
         */
        private val DOC_CMD = Regex(
            "(?<!\\p{L})(документ\\p{L}*|бумаг\\p{L}*|договор\\p{L}*|чек|квитанци\\p{L}*|счёт|счет|" +
                "страниц\\p{L}*|паспорт\\p{L}*|справк\\p{L}*)(?!\\p{L})"
        )
        /**
         * This pattern has no word boundaries, so "скан" also matches inside "отсканируй".
         */
        private val SCAN_WORD = Regex("скан|сфотографируй|сфоткай|сними")
        private val QR_CMD = Regex(
            "(?<!\\p{L})(qr|кью ?ар|куар|qr-код|штрих-?код|сканер|отсканируй|сканируй|прочитай код)(?!\\p{L})"
        )
        /**
         * Only the forms "камера" and "камеру" match. "Видеокамера" is skipped because the letter
         * before "камер" fails the lookbehind.
         */
        private val PHOTO_CMD = Regex(
            "(?<!\\p{L})(открой камеру|включи камеру|камер[ау]|сфотографируй|сделай фото|сфоткай)(?!\\p{L})"
        )
        private val VIDEO_CMD = Regex(
            "(?<!\\p{L})(сними видео|запиши видео|включи видео|видеокамер\\p{L}*)(?!\\p{L})"
        )

        fun voice(t: String): String? {
            val s = t.lowercase()
            return when {
                // Order decides ties. "отсканируй документ" matches both DOC and QR
                // ("отсканируй"), and DOC wins because it is checked first. "сними чек" is DOC,
                // while "сними видео" has no document word and falls through to VIDEO.
                DOC_CMD.containsMatchIn(s) && SCAN_WORD.containsMatchIn(s) -> DOC
                QR_CMD.containsMatchIn(s) -> QR
                VIDEO_CMD.containsMatchIn(s) -> VIDEO
                // Photo is checked last, so "включи видео" or "видеокамера" never open the photo
                // mode.
                PHOTO_CMD.containsMatchIn(s) -> PHOTO
                else -> null
            }
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
         */
        fun open(c: Context, mode: String) =
            c.startActivity(Intent(c, KameraActivity::class.java).putExtra("m", mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
