/*
 * Hosts the vault screen: it lets a user in only after the device-lock check, an activation code
 * checked by SeifUnlock, an optional offline-only rule and an optional camera sign check. It then
 * lists password and document records kept as JSON through Seif, and lets the user attach photos
 * and files to them, view, edit and delete them. Every screen is built in code and goes through
 * the overridden setContentView, which adds a hide button and any active cover. Pickers, the
 * camera and settings are reached through activity-result launchers, and each trip sets
 * leavingForWork first so onStop does not lock and finish the activity while the user is away.
 * Records are re-read with find and written back with Seif.update after each change, and attachTo
 * names the record that a pending picker or camera result belongs to.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key for the documents-only mode. Its value is the same literal that
         * onCreate reads from the launching intent, so changing one without the other would make
         * onCreate always see false.
         */
        const val EXTRA_DOCS = "docs_only"

        /** Кнопка «Сохранить и выбрать файл» ([SeifAddDocClick]): тип приходит из диалога. */
        internal fun saveDoc(title: EditText, type: Ref.ObjectRef<String>, existing: JSONObject?,
                             number: EditText, expiry: EditText, notes: EditText, activity: SeifActivity,
                             shootAfter: Boolean, pickAfterSave: Boolean) =
            activity.saveDoc(title, type.element, existing, number, expiry, notes, shootAfter, pickAfterSave)
    }
    /**
     * Set to true only after every entry gate passes, or directly in documents-only mode on a
     * device without a screen lock. showList draws nothing while it is false, and onStop resets it
     * before finishing.
     */
    private var unlocked = false
    /**
     * Id of the record that the next camera, gallery or file-picker result is attached to. It is
     * set just before each launch, because those callbacks carry no record id of their own.
     */
    private var attachTo: String? = null
    /**
     * True while the user has been sent to airplane-mode settings from the offline gate; onResume
     * uses it to run gateOffline once more on return.
     */
    private var awaitingOffline = false
    /**
     * The cover view currently shown over the vault, or null. It is kept across setContentView
     * calls so that a screen drawn again stays hidden.
     */
    private var coverView: View? = null
    /**
     * True while the user edits the decoy store from the real vault. It drives the banner and back
     * button at the top of showList and is cleared when onStop locks the vault.
     */
    private var decoyEdit = false
    /**
     * Makes afterOpenChecks run at most once per activity instance; the flag is not saved, so a
     * recreated activity checks again.
     */
    private var deviceChecked = false
    /** Показывать только документы. */
    private var docsOnly = false
    /** Владелец временно уходит к редактору внешнего файла (экспорт/импорт). */
    internal var leavingForWork = false
    /**
     * The FrameLayout built by the latest setContentView. showCover adds the cover to it and does
     * nothing while it is null.
     */
    private var maskRoot: FrameLayout? = null
    // ---- резерв по частям: каждая часть сохраняется отдельным файлом, по одной за раз ----
    private var pendingShares: List<ByteArray>? = null
    /**
     * Index into pendingShares of the part that the next save dialog writes; onShareSaved advances
     * it after each result.
     */
    private var shareIdx = 0

    /**
     * Result of the system lock-screen confirmation. Success moves on to afterCredential, and any
     * other result, including pressing back, closes the activity.
     */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) afterCredential() else finish()
    }

    // Коды ответа: -1 = подтверждён, 2 = камера недоступна → вход по паролю,
    // 3 = вход в ложный сейф, всё прочее = закрыть сейф.
    private val liveness = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            // Every branch that opens the vault sets unlocked before calling showList, because
            // showList returns at once while unlocked is false.
            RESULT_OK -> { Seif.setDecoy(false); unlocked = true; showList() }
            // Code 2 opens the real vault the same way success does, but adds a warning that the
            // camera check was skipped.
            2 -> {
                Seif.setDecoy(false); unlocked = true
                Toast.makeText(this,
                    "Камера недоступна — вошли по паролю. «Живую» защиту проверьте позже.",
                    Toast.LENGTH_LONG).show()
                showList()
            }
            3 -> { Seif.setDecoy(true); unlocked = true; showList() }   // ложный сейф
            else -> finish()
        }
    }

    /**
     * A null uri (picker cancelled) skips the save and its message. The list is drawn again in
     * both cases.
     */
    private val pickCover = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            Toast.makeText(this,
                if (SeifMask.saveCover(this, uri)) "Картинка-маска сохранена." else "Не удалось взять эту картинку.",
                Toast.LENGTH_LONG).show()
        }
        showList()
    }

    /**
     * The enrollment result decides only whether the message shows. The list is drawn again in
     * every case so the sign buttons show their new labels.
     */
    private val enrollSign = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, "Тайный знак запомнен. Теперь вход — по нему.", Toast.LENGTH_LONG).show()
        }
        showList()
    }

    /**
     * Gallery result with several images. Without attachTo, or with an empty selection, nothing is
     * changed and no screen is drawn again.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val id = attachTo ?: return@registerForActivityResult
        if (uris.isEmpty()) return@registerForActivityResult
        var added = 0
        uris.forEach { uri ->
            runCatching {
                // Each image is read whole into memory. A uri that yields no stream is skipped
                // without being counted, and an exception for one uri is swallowed so the other
                // images are still added.
                val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@forEach
                // shrink downsizes and re-encodes the image before it is stored, so the stored
                // bytes are shrink's JPEG unless shrink falls back to the raw input.
                val fid = Seif.putImage(this, shrink(raw))
                // The record is re-read for each image, so every append works on the array written
                // by the one before. The returned image id goes into imgs, the record is written
                // back, and added counts only images whose record was found.
                find(id)?.let { j -> val a = j.optJSONArray("imgs") ?: org.json.JSONArray(); a.put(fid); j.put("imgs", a); Seif.update(this, id, j); added++ }
            }
        }
        // A message appears only for a positive count; a selection where every image failed shows
        // nothing.
        if (added > 0) Toast.makeText(this, "Добавлено фото: $added", Toast.LENGTH_SHORT).show()
        showEntry(id)
    }

    // любой файл (PDF/скан/DOCX…) → шифруется как есть
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = attachTo ?: return@registerForActivityResult
        // Picker cancelled: only the record screen is drawn again.
        if (uri == null) { showEntry(id); return@registerForActivityResult }
        runCatching {
            // Fallbacks for when the provider reports no name or size. The generic name stays, and
            // a size of -1 makes the first limit check below pass.
            var name = "документ"; var size = -1L
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni) ?: name
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0) size = c.getLong(si)
                }
            }
            // The limit is 25 * 1024 * 1024 = 26,214,400 bytes. This check uses the size the
            // provider reports, so large files are refused before they are read.
            if (size > 25L * 1024 * 1024) {
                Toast.makeText(this, "Файл больше 25 МБ — выберите поменьше или разделите", Toast.LENGTH_LONG).show()
                return@runCatching
            }
            val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            // A second check on the bytes actually read. It covers providers that report no size
            // (size stayed -1) or a wrong one.
            if (raw.size > 25 * 1024 * 1024) { Toast.makeText(this, "Файл больше 25 МБ", Toast.LENGTH_LONG).show(); return@runCatching }
            val fid = Seif.putImage(this, raw)   // шифрует любые байты
            find(id)?.let { j ->
                val a = j.optJSONArray("files") ?: org.json.JSONArray()
                a.put(JSONObject().put("id", fid).put("name", name).put("size", raw.size)
                    .put("mime", contentResolver.getType(uri) ?: "*/*"))
                j.put("files", a); Seif.update(this, id, j)
                Toast.makeText(this, "Файл добавлен и зашифрован: $name", Toast.LENGTH_SHORT).show()
            }
        }.onFailure { Toast.makeText(this, "Не удалось добавить файл", Toast.LENGTH_LONG).show() }
        // Runs after success, refusal and failure alike, so the user always ends up back on the
        // record.
        showEntry(id)
    }

    private var shotFile: File? = null
    /**
     * Camera result. shotFile is taken and cleared first, so a later result cannot reuse the same
     * path.
     */
    private val takeShot = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shotFile; shotFile = null
        val id = attachTo
        // The photo is stored only when the camera reported success, the target record is known
        // and the file really exists.
        if (ok && f != null && id != null && f.exists()) {
            runCatching {
                val fid = Seif.putImage(this, shrink(f.readBytes()))
                find(id)?.let { j -> val a = j.optJSONArray("imgs") ?: org.json.JSONArray(); a.put(fid); j.put("imgs", a); Seif.update(this, id, j); Toast.makeText(this, "Фото добавлено", Toast.LENGTH_SHORT).show() }
            }
        }
        // The camera output in the cache is deleted whether or not it was stored.
        f?.delete()
        id?.let { showEntry(it) }
    }

    /**
     * Permission answer. If granted, shoot runs again and now passes its permission check; if
     * denied, attachTo stays set and nothing is drawn again.
     */
    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
        if (g) shoot()
        else Toast.makeText(this, "Нужно разрешение на камеру", Toast.LENGTH_LONG).show()
    }

    /**
     * Package-visible so the bytes can be filled in before saveBackup is launched; within this
     * class the value is only read and cleared.
     */
    internal var exportData: ByteArray? = null
    /**
     * The pending bytes are taken and cleared on every result. A cancelled dialog (null uri)
     * therefore throws them away, and a new export has to prepare them again.
     */
    internal val saveBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val data = exportData; exportData = null
        if (uri != null && data != null) {
            runCatching { contentResolver.openOutputStream(uri)?.use { it.write(data) }
                Toast.makeText(this, "Резерв сохранён. Положи его в своё облако или на флешку.", Toast.LENGTH_LONG).show()
            }.onFailure { Toast.makeText(this, "Не удалось сохранить файл.", Toast.LENGTH_LONG).show() }
        }
    }
    /**
     * Restore from a backup file: the whole file is read first, then the password is asked for,
     * and the import outcome decides the message. A null uri does nothing.
     */
    private val openBackup = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            // Read errors are swallowed silently, and a uri that yields no stream never asks for a
            // password.
            contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { raw ->
                askText("Пароль от резерва", "", secret = true, done = { pass ->
                    when (val r = Seif.importBackup(this@SeifActivity, raw, pass)) {
                        is Seif.ImportResult.Ok -> { Toast.makeText(this, "Восстановлено записей: ${r.count}", Toast.LENGTH_LONG).show(); showList() }
                        // The Duress result gets its own message and still draws the list again;
                        // only WrongPass leaves the current screen unchanged.
                        Seif.ImportResult.Duress -> { Toast.makeText(this, "Это были цифры для случая угрозы — с них сейф не вскрывается.", Toast.LENGTH_LONG).show(); showList() }
                        Seif.ImportResult.WrongPass -> Toast.makeText(this, "Неверный пароль или файл повреждён.", Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }
    // ── «Два осколка»: восстановление по любым 2 из 3 частей ─────────────
    private var combineA: ByteArray? = null

    /**
     * Every save-as result, including a cancelled one, goes to onShareSaved, which writes the
     * current part and launches the save for the next one.
     */
    private val saveShare = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        onShareSaved(uri)
    }
    /**
     * First step of the two-part restore: the first file is kept in combineA, and the second
     * picker opens at once.
     */
    private val pickShareA = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            combineA = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // выбор второй части снова уводит в чужое приложение
            leavingForWork = true
            // leavingForWork must be set again here, because onResume cleared it when the first
            // picker returned.
            pickShareB.launch("*/*")
        }
    }
    /**
     * combineA is cleared before any check, so cancelling the second pick drops the first part and
     * the user has to start over.
     */
    private val pickShareB = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val a = combineA; combineA = null
        uri ?: return@registerForActivityResult; a ?: return@registerForActivityResult
        runCatching {
            val b = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            // Any exception from reading or from importShares goes to onFailure and is reported as
            // parts that do not match.
            val n = Seif.importShares(this, a, b)
            Toast.makeText(this, "Восстановлено записей: $n", Toast.LENGTH_LONG).show()
            showList()
        }.onFailure {
            Toast.makeText(this, "Эти две части не подошли. Нужны любые 2 из 3 от одного сейфа.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Document types offered in addDoc's type picker. showBig looks for parts of some of these
     * names (loyalty, discount, club, travel pass, student) to decide whether to draw a barcode.
     */
    private val TYPES = arrayOf("Паспорт", "Загранпаспорт", "ID-карта", "Водительские права",
        "Техпаспорт авто", "Страховка", "Медкарта / полис", "Банковская карта",
        "Карта лояльности", "Скидочная карта", "Клубная карта", "Проездной",
        "Студенческий", "Справка", "Визитка", "Другое")

    /** Диалог «тайный знак»: выбрать знак, сохранить его и записать на камеру. */
    private fun setupSign(which: String = "real") {
        // Keys and values come from the same map in the same iteration order, so label i always
        // matches code names[i].
        val names = LivenessActivity.SIGNS.keys.toList()
        val labels = LivenessActivity.SIGNS.values.toTypedArray()
        val title = if (which == "decoy") "🎭 Знак-обманка (откроет пустой сейф)" else "🙂 Тайный знак входа"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, i ->
                val code = names[i]
                // The chosen code is written to preferences before the camera opens. It therefore
                // stays saved even if the user cancels the next dialog or the enrollment.
                getSharedPreferences("seif", Context.MODE_PRIVATE).edit()
                    .putString(if (which == "decoy") "gesture_decoy" else "gesture", code).apply()
                AlertDialog.Builder(this)
                    .setTitle("Запоминаем ваш знак")
                    .setMessage(LivenessActivity.howTo(code) +
                        "\n\nСейчас откроется камера — сделайте знак и подержите." +
                        if (which == "decoy") "\n\nВыбери знак, не похожий на настоящий." else "")
                    .setPositiveButton("Готов") { _, _ ->
                        leavingForWork = true
                        // leavingForWork keeps onStop from locking the vault while the enrollment
                        // screen is in front. The enroll and which extras go with the launch, and
                        // enrollSign handles the result.
                        enrollSign.launch(android.content.Intent(this, LivenessActivity::class.java)
                            .putExtra("enroll", true).putExtra("which", which))
                    }
                    .setNegativeButton("Отмена", null).show()
            }
            .setNegativeButton("Закрыть", null).show()
    }

    /**
     * Screen density, read each time it is used. For example, dp(44) on a 2.75-density screen
     * gives (44 * 2.75).toInt() = 121 pixels.
     */
    private val dp get() = resources.displayMetrics.density
    private fun dp(v: Int) = (v * dp).toInt()

    /** Оборачиваем весь UI сейфа в маску. */
    override fun setContentView(view: View) {
        // Every screen of this activity passes through this override, so each one gets the hide
        // button and, if one is showing, the cover on top.
        val root = FrameLayout(this)
        root.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Маленькая кнопка «спрятать экран» в углу
        val toggle = TextView(this).apply {
            text = "🙈"; textSize = 20f
            gravity = android.view.Gravity.CENTER
            val bg = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(android.graphics.Color.parseColor("#33000000")) }
            background = bg
            contentDescription = "Спрятать экран"
            setOnClickListener { showCover() }
        }
        // A 44 dp round button pinned to the top-end corner with 8 dp margins. It is added after
        // the content, so it draws above it.
        root.addView(toggle, FrameLayout.LayoutParams(dp(44), dp(44),
            android.view.Gravity.TOP or android.view.Gravity.END).apply {
            topMargin = dp(8); rightMargin = dp(8) })
        maskRoot = root
        // A cover shown before the redraw is moved from the old root into the new one. It is added
        // last, so it stays above both the content and the button.
        coverView?.let { c ->
            (c.parent as? android.view.ViewGroup)?.removeView(c)
            root.addView(c, FrameLayout.LayoutParams(-1, -1)) }
        super.setContentView(root)
    }

    /** Спрятать всё под обложку. */
    private fun showCover() {
        // Nothing happens before the first setContentView or while a cover is already showing, so
        // repeated taps never stack covers.
        val root = maskRoot ?: return
        if (coverView != null) return
        // The lambda passed to buildCover is hideCover, so the cover itself triggers its own
        // removal.
        coverView = SeifMask.buildCover(this) { hideCover() }
        root.addView(coverView, FrameLayout.LayoutParams(-1, -1))
    }
    /**
     * Removes the cover from whatever parent holds it and clears the reference, so the next
     * showCover can build a new one.
     */
    private fun hideCover() {
        coverView?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        coverView = null
    }

    /** Диалог выбора маскировки. */
    private fun chooseIcon() {
        val labels = SeifMask.ICONS.map { it.second }.toTypedArray()
        // indexOfFirst gives -1 when the current icon is not in ICONS, and coerceAtLeast(0) then
        // preselects the first entry.
        val cur = SeifMask.ICONS.indexOfFirst { it.first == SeifMask.currentIcon(this) }
        AlertDialog.Builder(this)
            .setTitle("🎭 Значок и название на экране телефона")
            .setSingleChoiceItems(labels, cur.coerceAtLeast(0)) { d, i ->
                runCatching { SeifMask.setIcon(this, SeifMask.ICONS[i].first) }
                    .onSuccess { Toast.makeText(this,
                        "Готово: на экране телефона теперь «${labels[i]}». Значок сменится через пару секунд.",
                        Toast.LENGTH_LONG).show() }
                    .onFailure { Toast.makeText(this, "Не получилось сменить значок.", Toast.LENGTH_LONG).show() }
                d.dismiss()
            }
            .setNegativeButton("Закрыть", null).show()
    }

    // ── Наружу / авто-замок ─────────────────────────────────────────────────
    override fun onResume() {
        super.onResume()
        // Each return to the foreground clears this flag, so every trip outside must set it again
        // just before the launch, as the callers here do.
        leavingForWork = false
        // Если ждали офлайн-проверку и сейф ещё не открыт — продолжаем вход.
        if (awaitingOffline && !unlocked) { awaitingOffline = false; gateOffline() }
    }

    /**
     * Closes an open vault when the screen stops. Callers that show external screens set
     * leavingForWork first; otherwise opening a picker or the camera would lock and finish the
     * activity. A configuration change is also excluded from locking.
     */
    override fun onStop() {
        super.onStop()
        // Ушли с экрана — закрываем сейф.
        // Исключения: ушли по делу в другое окно (leavingForWork) или просто
        // повернули экран (isChangingConfigurations).
        if (unlocked && !leavingForWork && !isChangingConfigurations) {
            unlocked = false
            Seif.setDecoy(false); decoyEdit = false
            finish()
        }
    }

    // ── Верификация ─────────────────────────────────────────────────────────

    private fun livenessOn() = getSharedPreferences("seif", Context.MODE_PRIVATE).getBoolean("liveness", true)

    /**
     * Runs after the device credential is confirmed, or when none is needed. The camera sign check
     * is skipped in documents-only mode, when its switch is off (it defaults to on) or when no
     * sign is enrolled; otherwise the liveness result decides what opens.
     */
    private fun afterCredential() {
        // Режим только документов, проверка выключена или знак не записан — сразу в сейф.
        if (docsOnly || !livenessOn() || !LivenessActivity.enrolled(this)) { unlocked = true; showList() }
        else liveness.launch(Intent(this, LivenessActivity::class.java))
    }

    // ── Локальная фото-галерея (только внутри сейфа) ────────────────────────

    private fun openFile(fo: JSONObject) {
        // If the stored bytes are missing, the method stops here with a message and writes no
        // file.
        val bytes = Seif.getImage(this, fo.optString("id")) ?: run {
            Toast.makeText(this, "Файл не найден", Toast.LENGTH_LONG).show(); return }
        runCatching {
            // в cache/photos, откуда файлы раздаются через FileProvider
            val dir = java.io.File(cacheDir, "photos").apply { mkdirs() }
            // Characters other than letters, digits, dot, underscore, space and hyphen become
            // underscores, so "скан/1?.pdf" becomes "скан_1_.pdf". A blank result becomes
            // document.
            val raw = fo.optString("name").replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").ifBlank { "document" }
            val f = java.io.File(dir, "seif_open_" + raw)   // префикс, чтобы потом почистить только наше
            f.writeBytes(bytes)
            // The authority must match a FileProvider declared for the package, and the file must
            // lie under a path that provider exposes. getUriForFile throws otherwise, and the
            // error goes to onFailure.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.files", f)
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, fo.optString("mime", "*/*"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant lets the chosen viewer open the content uri, and leavingForWork keeps
            // the vault open while that app is in front.
            leavingForWork = true
            startActivity(Intent.createChooser(view, "Открыть документ"))
        }.onFailure { Toast.makeText(this, "Нет приложения, чтобы открыть этот файл", Toast.LENGTH_LONG).show() }
    }

    /** Удаляем копии, открытые в других приложениях (seif_open_*), при закрытии экрана. */
    private fun clearOpened() { runCatching {
        // Deletes only files with the seif_open_ prefix, so seif_shot.jpg and any other file in
        // photos stay. Errors are ignored.
        java.io.File(cacheDir, "photos").listFiles()
            ?.filter { it.name.startsWith("seif_open_") }?.forEach { it.delete() }
    } }
    /**
     * Copies handed to other apps are removed when the activity is destroyed, not when it stops.
     */
    override fun onDestroy() { clearOpened(); super.onDestroy() }

    /**
     * Asks for confirmation, then rebuilds the files array without the entries whose id equals
     * fid, writes the record back and deletes the stored bytes. If the record is gone by then,
     * nothing changes.
     */
    private fun removeFile(entryId: String, fid: String) {
        AlertDialog.Builder(this).setTitle("Убрать этот файл?")
            .setPositiveButton("Убрать") { _, _ ->
                val entry = find(entryId) ?: return@setPositiveButton
                val files = entry.optJSONArray("files") ?: return@setPositiveButton
                val kept = JSONArray(); for (i in 0 until files.length())
                    if (files.getJSONObject(i).optString("id") != fid) kept.put(files.getJSONObject(i))
                entry.put("files", kept)
                Seif.update(this, entryId, entry)
                Seif.deleteImage(this, fid)
                showEntry(entryId)
            }.setNegativeButton("Отмена", null).show()
    }

    /** Снять свежее фото прямо в сейфе. */
    private fun shoot() {
        // Without camera permission, the request is made and this call ends; after a grant,
        // camPerm calls shoot again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            leavingForWork = true; camPerm.launch(Manifest.permission.CAMERA); return }
        val dir = java.io.File(cacheDir, "photos").apply { mkdirs() }
        // The same file name is reused for every shot, and any earlier file is deleted first.
        // shotFile records the path for the takeShot callback.
        val f = java.io.File(dir, "seif_shot.jpg").also { it.delete() }; shotFile = f
        val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", f)
        // Launch failures, such as having no camera app, are caught and reported instead of
        // crashing.
        leavingForWork = true
        runCatching { takeShot.launch(uri) }
            .onFailure { Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show() }
    }

    /** Поворачивает фото на 90° и сохраняет его заново (JPEG). */
    private fun rotateImage(entryId: String, imgId: String) {
        // Missing bytes, or bytes that do not decode, leave the image unchanged.
        val bytes = Seif.getImage(this, imgId)
        runCatching {
            if (bytes == null) return
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            // postRotate(90f) turns the picture a quarter turn clockwise, and createBitmap swaps
            // the sides, so 1200×1600 becomes 1600×1200.
            val m = Matrix().apply { postRotate(90f) }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            val out = ByteArrayOutputStream()
            // Each rotation re-encodes the image at JPEG quality 90. Four rotations bring back the
            // original orientation, but not the original bytes.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out)
            Seif.replaceImage(this, imgId, out.toByteArray())
        }
        showEntry(entryId)
    }

    /** Спрашивает подтверждение и убирает фото из записи. */
    private fun removeImage(entryId: String, imgId: String) {
        // Same pattern as removeFile, but for imgs, which holds plain id strings rather than
        // objects.
        AlertDialog.Builder(this)
            .setTitle("Убрать это фото?")
            .setPositiveButton("Убрать") { _, _ ->
                val entry = find(entryId) ?: return@setPositiveButton
                val imgs = entry.optJSONArray("imgs") ?: JSONArray()
                val kept = JSONArray()
                for (i in 0 until imgs.length()) {
                    if (imgs.getString(i) != imgId) kept.put(imgs.getString(i))
                }
                entry.put("imgs", kept)
                Seif.update(this, entryId, entry)
                Seif.deleteImage(this, imgId)
                showEntry(entryId)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * The entry gates run in a fixed order: device lock, then activation (full vault only), then
     * the offline rule (full vault only), then the device credential. A gate that shows its own
     * screen returns, so the later gates run only on a new launch or after recreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // leave decoy mode
        Seif.setDecoy(false)
        // защита от скриншотов и записи экрана — внешнему миру нечего видеть
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // docs-only режим: тот же экран, но свой заголовок
        docsOnly = intent?.getBooleanExtra("docs_only", false) == true
        title = if (docsOnly) "Amice Care Tabularium" else "Amice Care Arca"

        // Depth gate 1: the phone itself must be protected (PIN/pattern/biometric).
        // Без этого полный сейф не открывается — и мы ведём пользователя ставить блокировку.
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // Without a screen lock the full vault never goes further. Documents-only mode opens
        // straight away, with no credential prompt at all.
        if (!km.isDeviceSecure) {
            if (docsOnly) {   // docs-only режим открывается и без замка
                unlocked = true
                showList()
            } else showNoLock()
            return
        }

        // Доступ к полному сейфу — только после активации кода.
        // docs-only режим бесплатен всегда.
        if (!docsOnly && !SeifUnlock.isActive(this)) {
            // Returns before any credential prompt. After a valid code, showPaywall calls recreate
            // so that onCreate starts over.
            showPaywall()
            return
        }
        // docs-only — только вход по блокировке телефона, без режима самолёта;
        // полный сейф идёт через проверку строгого режима.
        if (docsOnly) startCredential() else gateOffline()
    }

    /** Экран покупки полного сейфа + ввод кода доступа вида SEIF-XXXX-XXXX-XXXX. */
    private fun showPaywall() {
        val box = col()
        box.addView(h1("🔐 Amice Care Arca"))
        box.addView(p("Сейф с семью печатями: пароли, ключи и копии документов под замком вашего телефона. " +
            "Оплата один раз — 9,99 € (или 9,99 \$), без подписки."))
        box.addView(btn("💳 Купить доступ — 9,99 €") {
            runCatching {
                startActivity(android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://vault-shop.example/safe/")
                ))
            }
        })
        box.addView(space(12))
        box.addView(p("После оплаты вам придёт код доступа вида SEIF-XXXX-XXXX-XXXX. Введите его здесь:"))
        // The caps and no-suggestion flags affect only the keyboard; the typed text goes to
        // SeifUnlock.activate unchanged.
        val code = ed("SEIF-XXXX-XXXX-XXXX").apply {
            setSingleLine()
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        box.addView(code)
        box.addView(btn("🔓 Открыть сейф") {
            if (SeifUnlock.activate(this, code.text.toString())) {
                Toast.makeText(this, "Код принят. Спасибо!", Toast.LENGTH_SHORT).show()
                // recreate runs onCreate again, which now passes the activation check and goes on
                // to the offline and credential gates.
                recreate()
            } else {
                Toast.makeText(this, "Код не подходит. Проверьте, нет ли опечатки.", Toast.LENGTH_LONG).show()
            }
        })
        setContentView(scroll(box))
    }

    /** Ищет запись по id среди сохранённых. */
    private fun find(id: String): JSONObject? {
        // Loads the whole stored array and returns the matching object from it; callers change
        // that object and pass it back through Seif.update. If ids repeat, the first match wins,
        // and the result is null when no record has the id.
        val all = Seif.load(this)
        for (i in 0 until all.length()) {
            if (all.getJSONObject(i).optString("id") == id) return all.getJSONObject(i)
        }
        return null
    }

    /**
     * Shown instead of any credential prompt when the full vault is opened on a device without a
     * screen lock; it offers only the security settings.
     */
    private fun showNoLock() {
        val box = col()
        box.addView(h1("🔐 Amice Care Arca"))
        box.addView(p("Чтобы сейф был надёжным, на телефоне должна стоять блокировка — ПИН, узор или отпечаток. " +
            "Поставьте её в настройках телефона и вернитесь: тогда сейф будет открываться только вам."))
        box.addView(btn("⚙ Открыть настройки блокировки") {
            runCatching { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
        })
        setContentView(scroll(box))
    }

    /** Есть ли сейчас сетевое подключение (Wi-Fi/сотовая/и т.п.). */
    private fun online(): Boolean {
        // The early returns inside runCatching leave online itself, so a missing network or
        // capabilities object gives false, and so does any exception.
        return runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(false)
    }

    /** Включён ли флаг «Запретить вход без связи» (строгий, максимальный режим). */
    private fun offlineOnly(): Boolean =
        getSharedPreferences("seif", MODE_PRIVATE).getBoolean("offline", false)

    /** Режим строгий + сейчас есть сеть → заблокировать, просить в самолёт. Иначе — обычный вход. */
    private fun gateOffline() {
        // The offline rule applies only when it is switched on. With it on and a network that
        // reports internet capability, the gate dialog replaces the credential prompt.
        if (offlineOnly() && online()) showOfflineGate() else startCredential()
    }

    /** Системный запрос ПИН/узора/биометрии. */
    private fun startCredential() {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // null — блокировка экрана не задана; тогда вход продолжается сразу
        val intent = km.createConfirmDeviceCredentialIntent("Amice Care Arca", "Подтвердите, что это вы")
        if (intent != null) unlock.launch(intent) else afterCredential()
    }

    /** Строгий режим «Запретить вход без связи»: сеть видна → заблокировать вход. */
    private fun showOfflineGate() {
        // The dialog cannot be cancelled, so the user must pick one of three actions: go to
        // settings (checked again in onResume), check again now, or leave.
        AlertDialog.Builder(this)
            .setTitle("🛩 Сначала отключите интернет")
            .setMessage(
                "Чтобы войти в сейф, включите режим «в самолёте». Пока вы в сейфе без сети, " +
                "пароль невозможно украсть и открыть сейф в другом месте.\n\n" +
                "Android не разрешает приложению само выключать интернет — поэтому сейф просто " +
                "не открывается, пока сеть включена."
            )
            .setPositiveButton("Открыть режим «в самолёте»") { _, _ ->
                leavingForWork = true
                // awaitingOffline makes onResume call gateOffline once the user comes back from
                // settings.
                awaitingOffline = true
                runCatching { startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)) }
            }
            .setNeutralButton("Проверить снова") { _, _ -> awaitingOffline = false; gateOffline() }
            .setNegativeButton("Отмена") { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * Writes part shareIdx to the chosen uri, then either asks for the next file name or finishes.
     * With three parts: index 0 writes part 1 and launches part 2, index 1 writes part 2 and
     * launches part 3, index 2 writes part 3, and index 3 reaches the closing dialog.
     */
    private fun onShareSaved(uri: Uri?) {
        val arr = pendingShares
        // A null uri (picker cancelled) still advances shareIdx, so that part is skipped rather
        // than retried. A write error stops the chain and tells the user to split again.
        if (uri != null && arr != null) runCatching { contentResolver.openOutputStream(uri)?.use { it.write(arr[shareIdx]) } }.onFailure {
            pendingShares = null
            Toast.makeText(this, "Не удалось сохранить часть ${shareIdx + 1}. Разделите резерв заново.", Toast.LENGTH_LONG).show()
            return
        }
        shareIdx++
        if (arr != null && shareIdx < arr.size) {
            leavingForWork = true
            // File names count from 1, so once shareIdx becomes 1 the dialog suggests
            // sejf-chast-2.sfs.
            saveShare.launch("sejf-chast-${shareIdx + 1}.sfs")
        } else {
            // The parts are released when the chain ends, so their bytes do not stay in the
            // activity.
            pendingShares = null
            AlertDialog.Builder(this)
                .setTitle("3 части готовы")
                .setMessage("Разложи их в РАЗНЫЕ места: одну оставь в телефоне, вторую — на бумаге/флешке в домашнем сейфе, третью — у доверенного человека или в банковской ячейке. Любые ДВЕ восстановят сейф, одна — бесполезна.")
                .setPositiveButton("Понятно", null).show()
        }
    }
    private fun doSplit() {
        runCatching {
            // Any exception while building the parts is reported and nothing is launched;
            // otherwise the index starts again at 0 for the new chain.
            pendingShares = Seif.exportShares(this).toList(); shareIdx = 0
            leavingForWork = true
            saveShare.launch("sejf-chast-1.sfs")
        }.onFailure { Toast.makeText(this, "Не удалось разделить резерв.", Toast.LENGTH_LONG).show() }
    }

    // ---- канон хранения самого ценного --------------------------------------
    private fun securityTips() {
        // Shows fixed advice only; nothing is read or changed.
        AlertDialog.Builder(this)
            .setTitle("🛡 Как хранить самое важное")
            .setMessage(
                "• Главные ключи (деньги, крипта) держи не в телефоне, а на отдельном устройстве (Ledger/Trezor, аппаратный ключ) + бумажный резерв.\n\n" +
                "• Пользуйся только КЛАВИАТУРОЙ, встроенной в телефон. Сторонние клавиатуры удали — они могут красть набранное.\n\n" +
                "• Новый или сомнительный телефон: сбрось к заводским настройкам, обнови систему, проверь на root и антивирусом, и только потом ставь сейф.\n\n" +
                "• Для самого ценного — отдельный чистый телефон, почти всегда в режиме «в самолёте».\n\n" +
                "• Включи «вход только офлайн» и раздели резерв на части (2 из 3)."
            ).setPositiveButton("Понятно", null).show()
    }

    // ---- коллекция документов и карт -----------------------------------------
    private fun showDocs() {
        // Home screen of documents-only mode. It lists only records whose kind is doc and offers
        // the document backup and the shared restore.
        val box = col()

        // Герб и заголовок раздела.
        box.addView(ImageView(this).apply {
            setImageResource(R.drawable.amice_care)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(150)).apply {
                bottomMargin = d(8)
            }
        })
        box.addView(h1("🪪 Amice Care Tabularium"))
        box.addView(TextView(this).apply {
            text = "Мои документы"
            setTextColor(Color.parseColor("#8A94A6"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(0, 0, 0, d(2))
        })
        box.addView(p("Копии документов и карт (паспорт, права, ID, страховка, скидочные и клубные карты) — зашифрованы и только в этом телефоне, чтобы не носить кошелёк. Открывается по отпечатку/ПИН."))

        // Две кнопки: добавить документ или карту.
        val br = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Both buttons open the same form; the card button only preselects the discount-card type.
        br.addView(btn("🪪 Документ") { addDoc() }.apply { (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0; marginEnd = d(6) } })
        br.addView(btn("🏷 Карта") { addDoc(preselectType = "Скидочная карта") }.apply { (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 } })
        box.addView(br)

        val arr = Seif.load(this)
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Password records are skipped, and n counts only the documents shown, so the empty
            // hint also appears when the store holds nothing but passwords.
            if (o.optString("kind") != "doc") continue
            n++
            val id = o.optString("id")
            val dt = o.optString("dtype").ifBlank { "Документ" }
            // The number is added after a dot separator only when it exists. For example, a blank
            // type with number 123 gives "Документ · 123".
            val num = o.optString("number").let { if (it.isBlank()) "" else " · $it" }
            val ttl = o.optString("title").ifBlank { "Без названия" }
            box.addView(card("🪪  " + ttl, "$dt$num") { showEntry(id) })
        }
        if (n == 0) box.addView(p("Пока пусто. Добавьте первый документ или карту кнопками выше."))
        box.addView(space(10))
        box.addView(btn("💾 Резерв документов (файл)") { doExportDocs() })
        box.addView(btn("📂 Восстановить из резерва") {
            leavingForWork = true; openBackup.launch("*/*")
        })
        setContentView(scroll(box))
    }

    internal fun showList() {
        // Guards every redraw, including callbacks that arrive after onStop has locked the vault.
        if (!unlocked) return
        // Documents-only mode has its own screen and never reaches the settings below.
        if (docsOnly) { showDocs(); return }
        // Режим устройства и отработки принуждения — один раз за сессию.
        if (!deviceChecked) { deviceChecked = true; afterOpenChecks() }
        val col = col()

        // The banner appears only when the decoy store was entered from the real vault, not when a
        // decoy sign opened it. Its back button returns to the real store by clearing both flags.
        if (Seif.decoy && decoyEdit) {
            col.addView(TextView(this).apply {
                text = "🕵 Липовый сейф — легенда для чужих глаз\n" +
                    "Складывай сюда неважное: карты магазинов, старый форум, гостевой Wi-Fi, " +
                    "читательский билет. Настоящие явки и пароли здесь не держи, они в основном сейфе. " +
                    "Пустой сейф у живого человека выглядит подозрительно, а набитый мелочью — убедительно."
                setTextColor(Color.parseColor("#5A3A00"))
                setBackgroundColor(Color.parseColor("#FFF3D6"))
                textSize = 14f
                setPadding(d(12), d(10), d(12), d(10))
            })
            col.addView(btn("← Назад в настоящий сейф") { Seif.decoy = false; decoyEdit = false; showList() })
        }

        col.addView(h1("🔐 Amice Care Arca"))
        col.addView(TextView(this).apply {
            text = "Сейф с семью печатями"
            setTextColor(Color.parseColor("#8A94A6"))
            textSize = 13f
            setPadding(0, 0, 0, d(2))
        })
        col.addView(p("Пароли и ключи (Arca) и копии документов (Tabularium) — " +
            "зашифрованы и только в этом телефоне. Открывается по отпечатку/ПИН."))
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(btn("🔑 Пароль / ключ") { addPass() }.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1f; width = 0; marginEnd = d(6)
            }
        })
        buttons.addView(btn("🪪 Документ") { addDoc() }.apply {
            (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 }
        })
        col.addView(buttons)

        // Records of both kinds are listed in stored order; password entries show the login, or
        // the address when the login is blank.
        val items = Seif.load(this)
        if (items.length() == 0) {
            col.addView(p("Пока пусто. Добавьте первый пароль или документ кнопками выше."))
        }
        for (i in 0 until items.length()) {
            val e = items.getJSONObject(i)
            val eid = e.optString("id")
            val isDoc = e.optString("kind") == "doc"
            val sub = if (isDoc) {
                val dtype = e.optString("dtype").ifBlank { "Документ" }
                val num = e.optString("number").takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                dtype + num
            } else e.optString("login").ifBlank { e.optString("url") }
            val icon = if (isDoc) "🪪" else "🔑"
            col.addView(card("$icon  ${e.optString("title").ifBlank { "Без названия" }}", sub) {
                showEntry(eid)
            })
        }

        // Everything below, including the sign, offline and disguise settings, is drawn only for
        // the real store.
        if (Seif.decoy) { setContentView(scroll(col)); return }  // ложный сейф не бэкапим и не трогаем живое

        col.addView(space(10))
        col.addView(btn("💾 Сделать резерв (файл)") { doExport() })
        col.addView(btn("📂 Восстановить из файла") { leavingForWork = true; openBackup.launch("*/*") })
        col.addView(space(6))
        col.addView(btn("☁ Копия в IPFS (вечный код)") { doPin() })
        col.addView(btn("🔑 Восстановить по коду") { doPinRestore() })
        // Shown only when a previous copy left a non-blank lastCid in preferences; doPinRestore
        // pre-fills the same value.
        val last = getSharedPreferences("seif", Context.MODE_PRIVATE).getString("lastCid", "").orEmpty()
        if (last.isNotBlank()) col.addView(p("Твой последний код сейфа:\n$last"))

        col.addView(space(12))
        col.addView(TextView(this).apply {
            text = "🙂 Живой вход (защита от принуждения)"
            setTextColor(Color.parseColor("#14213D")); textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, d(6), 0, 0)
        })
        col.addView(p(
            "Двухфакторный вход — не чтобы войти быстрее, а чтобы войти правильно и безопасно. " +
            "Кроме отпечатка/ПИН сейф можно открыть только твоим тайным знаком (подмигивание, " +
            "своя улыбка, наклон головы). Посторонний знака не знает; под принуждением ты его просто " +
            "не делаешь — и сейф «не откроется»."))
        // Both values are read once per redraw. The buttons below use these snapshots, so each
        // toggle draws the list again to pick up the new state.
        val liveness = livenessOn()
        val hasSecret = LivenessActivity.enrolled(this)
        col.addView(btn(if (hasSecret) "🙂 Изменить тайный знак" else "🙂 Настроить тайный знак") {
            setupSign("real")
        })
        val hasDecoySign = LivenessActivity.decoyEnrolled(this)
        col.addView(btn(if (hasDecoySign) "🎭 Изменить знак-обманку" else "🎭 Настроить знак-обманку (ложный сейф)") {
            setupSign("decoy")
        })
        col.addView(p(
            "Знак-обманка открывает ложный сейф: показывай его под давлением, а настоящий остаётся скрытым."))
        // Почти пустой ложный сейф выдаёт себя — напоминаем, а не запрещаем.
        val decoyCount = Seif.countOf(this, true)
        // countOf(this, true) gives the decoy record count shown here; fewer than 3 records adds
        // the red warning.
        col.addView(p("Записей в ложном сейфе: $decoyCount"))
        if (decoyCount < 3) {
            col.addView(TextView(this).apply {
                text = "⚠ Пустой или почти пустой сейф выдаёт обманку: у настоящего человека там что-то " +
                    "лежит. Положи туда неважное, не явки и пароли, а так, мелочь для отвода глаз."
                setTextColor(Color.parseColor("#7A1F1F"))
                setBackgroundColor(Color.parseColor("#FDE8E8"))
                textSize = 14f
                setPadding(d(12), d(10), d(12), d(10))
            })
        }
        // Switches to the decoy store for editing. showList then draws the banner and leaves out
        // the real-vault settings.
        col.addView(btn("🕵 Липовый сейф: набей его своей легендой") {
            Seif.decoy = true; decoyEdit = true; showList()
        })
        col.addView(btn("🎲 Подбросить липовые «явки и пароли»") { seedDecoy() })
        col.addView(btn(if (liveness) "✅ Живой вход включён — выключить" else "⬜ Живой вход выключен — включить") {
            // The switch is flipped and saved first. Turning it on with no enrolled sign opens the
            // sign picker instead of drawing the list again, and the enrollSign result draws it
            // later.
            getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("liveness", !liveness).apply()
            if (!liveness && !hasSecret) {
                Toast.makeText(this, "Сначала настрой тайный знак.", Toast.LENGTH_LONG).show()
                setupSign()
            } else showList()
        })
        // Uses the snapshot taken before any toggle, so the note appears when liveness is on by
        // default but no sign exists; in that case afterCredential skips the check.
        if (liveness && !hasSecret) {
            col.addView(p("⚠ Знак ещё не настроен — пока вход без него. Нажми «Настроить тайный знак»."))
        }

        col.addView(space(12))
        val onlyOff = offlineOnly()
        col.addView(btn(if (onlyOff) "🛩 Вход только офлайн — выключить"
                        else "🛩 Вход только офлайн — включить") {
            // Takes effect on the next entry, because gateOffline runs only from onCreate,
            // onResume and the gate dialog.
            getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("offline", !onlyOff).apply()
            Toast.makeText(this, if (!onlyOff)
                "Теперь сейф не откроется, пока включён интернет."
            else "Офлайн-вход выключен.", Toast.LENGTH_LONG).show()
            showList()
        })

        col.addView(btn("🧩 Разделить резерв на части (2 из 3)") { doSplit() })
        // Starts the two-pick restore in pickShareA. leavingForWork is set here for the first
        // picker only, and pickShareA sets it again for the second.
        col.addView(btn("🧩 Собрать сейф из 2 частей") { leavingForWork = true; pickShareA.launch("*/*") })
        col.addView(btn("🛡 Как хранить самое важное") { securityTips() })

        // Поменять картинку-маску на свою или вернуть дефолтную.
        col.addView(space(12))
        col.addView(TextView(this).apply {
            text = "🙈 Спрятать сейф на виду"
            setTextColor(Color.parseColor("#14213D")); textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        col.addView(p("В любой момент нажми 🙈 в правом верхнем углу: вместо сейфа появится рабочий " +
            "калькулятор или твоя картинка. Чтобы вернуть сейф, нажми на экран и держи 2 секунды."))
        col.addView(btn("🙈 Спрятать сейчас") { showCover() })
        // Whether the cover picture file exists decides the button label and whether the reset
        // button appears.
        val hasCover = SeifMask.coverFile(this).exists()
        col.addView(btn(if (hasCover) "🖼 Сменить картинку-маску" else "🖼 Своя картинка вместо калькулятора") {
            leavingForWork = true; pickCover.launch("image/*")
        })
        if (hasCover) col.addView(btn("↩ Вернуть калькулятор вместо картинки") {
            SeifMask.removeCover(this); showList()
        })
        // The icon disguise option appears only when SeifMask.canSwitchIcon reports that it is
        // available.
        if (SeifMask.canSwitchIcon(this)) {
            col.addView(btn("🎭 Подменить значок и название на экране телефона") { chooseIcon() })
            col.addView(p("Сейф может выглядеть на экране телефона как «Калькулятор» или «Заметки»: " +
                "другое название и другая картинка."))
        }

        setContentView(scroll(col))
    }

    // заполняет ложный сейф примерами записей
    private fun seedDecoy() {
        // Seven sample records of both kinds, without ids. They are handed to DecoySeedTask
        // through Seif.inSpace(true, …) rather than added here directly.
        val seeds = listOf(
            JSONObject().put("kind", "pass").put("title", "Wi-Fi дома (гостевая сеть)").put("login", "guest").put("secret", "Gost-2024").put("notes", "для гостей"),
            JSONObject().put("kind", "pass").put("title", "Магазин одежды (личный кабинет)").put("login", "my.shop.account").put("secret", "Shop#2023x").put("url", "shop.example"),
            JSONObject().put("kind", "pass").put("title", "Старый форум").put("login", "oldforum_user").put("secret", "qwerty2019"),
            JSONObject().put("kind", "pass").put("title", "Спортзал: кабинет").put("login", "gym.member").put("secret", "Fit-4455"),
            JSONObject().put("kind", "doc").put("title", "Карта магазина").put("dtype", "Карта лояльности").put("number", "4821 3390 1157").put("notes", "скидка 5%"),
            JSONObject().put("kind", "doc").put("title", "Читательский билет").put("dtype", "Карта лояльности").put("number", "ЧБ-20418").put("expiry", "2027"),
            JSONObject().put("kind", "doc").put("title", "Абонемент в бассейн").put("dtype", "Карта лояльности").put("number", "A-77123").put("expiry", "2026")
        )
        Seif.inSpace(true, DecoySeedTask(seeds, this))
        // The message counts seeds.size, which is 7, and the list is drawn again right away.
        Toast.makeText(this, "Добавил ${seeds.size} образцов в ложный сейф. Загляни и поправь на своё.", Toast.LENGTH_LONG).show()
        showList()
    }

    /**
     * Same conversion as dp(v). Both truncate, so d(18) at density 2.625 is 47.25, which becomes
     * 47.
     */
    private fun d(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- запись: документ ----------

    private fun showEntry(id: String) {
        // A record deleted in the meantime sends the user back to the list instead of showing an
        // empty screen.
        val e = find(id) ?: run { showList(); return }
        val isDoc = e.optString("kind") == "doc"
        val r = col()
        r.addView(btn("← Назад") { showList() })
        r.addView(h1((if (isDoc) "🪪" else "🔑") + " " + e.optString("title").ifBlank { "Без названия" }))
        if (isDoc) {
            field(r, "Тип", e.optString("dtype"))
            field(r, "Номер", e.optString("number"))
            field(r, "Действует до", e.optString("expiry"))
            field(r, "Заметки", e.optString("notes"))
            // Photo ids whose bytes are missing are skipped. Bytes that fail to decode still get
            // an empty image view with its buttons.
            val imgs = e.optJSONArray("imgs") ?: JSONArray()
            for (i in 0 until imgs.length()) {
                val imgId = imgs.getString(i)
                val bytes = Seif.getImage(this, imgId) ?: continue
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                val iv = ImageView(this)
                iv.setImageBitmap(bmp)
                iv.adjustViewBounds = true
                val ip = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                ip.topMargin = d(8)
                iv.layoutParams = ip
                iv.setOnClickListener { showFull(imgId) }     // тап — на весь экран масштабировать
                r.addView(iv)

                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                // The rotate and remove buttons split the row with weight 1 each and width 0; this
                // depends on btn setting LinearLayout params.
                val rot = btn("↻ Повернуть") { rotateImage(id, imgId) }
                (rot.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0; marginEnd = d(6) }
                row.addView(rot)
                val del = btn("✖ Убрать фото") { removeImage(id, imgId) }
                (del.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 }
                row.addView(del)
                r.addView(row)
            }
            val files = e.optJSONArray("files") ?: JSONArray()
            for (i in 0 until files.length()) {
                val fo = files.getJSONObject(i)
                // Sizes round up to whole KB: 1 byte gives 1 КБ. 1,536,000 bytes gives 1500, which
                // is at least 1024, so 1500 / 1024 = 1.46 is shown as 1.5 МБ, with the decimal
                // mark taken from the locale. A missing size reads as 0 КБ.
                val kb = (fo.optLong("size") + 1023) / 1024
                val name = fo.optString("name")
                val sz = if (kb >= 1024) "%.1f МБ".format(kb / 1024f) else "$kb КБ"
                r.addView(p("📄 $name · $sz"))

                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                val open = btn("📂 Открыть") { openFile(fo) }
                (open.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0; marginEnd = d(6) }
                row.addView(open)
                val del = btn("✖ Убрать") { removeFile(id, fo.optString("id")) }
                (del.layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 }
                row.addView(del)
                r.addView(row)
            }
            // attachTo is set before shoot, so both the permission path and the camera result know
            // which record to update.
            r.addView(btn("📸 Сфотографировать документ") { attachTo = id; shoot() })
            r.addView(btn("📎 Загрузить файл (Word, PDF, любой)") {
                attachTo = id
                leavingForWork = true
                pickFile.launch("*/*")
            })
            r.addView(btn("🔍 Показать на весь экран") { showBig(id) })
            r.addView(btn("🖼 Загрузить из галереи (можно несколько)") {
                attachTo = id
                leavingForWork = true
                pickImages.launch("image/*")
            })
            // Editing reuses the creation form with the record object, so saveDoc updates that
            // object in place.
            r.addView(btn("✏ Изменить поля") { addDoc(e) })
        } else {
            field(r, "Логин / имя", e.optString("login"))
            field(r, "Адрес / сайт", e.optString("url"))
            r.addView(p("Секрет (пароль/ключ):"))
            // The secret is captured when the screen is built; the reveal toggle and the copy
            // button both use this captured value.
            val secret = e.optString("secret")
            val tv = TextView(this)
            tv.text = "••••••••"
            tv.setTextColor(Color.parseColor("#14213D"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tv.typeface = Typeface.MONOSPACE
            val shown = Ref.BooleanRef()
            r.addView(tv)
            val row = LinearLayout(this)
            // секрет скрыт точками, пока не нажмут «Показать»
            row.addView(btn("👁 Показать", RevealToggleListener(shown, tv, secret)))
            // Copies through copy, which schedules a clipboard clear after 30 seconds.
            row.addView(btn("📋 Копировать") { copy(secret) })
            r.addView(row)
            field(r, "Заметки", e.optString("notes"))
            r.addView(btn("✏ Изменить") { addPass(e) })
        }
        r.addView(space(8))
        // Deletion asks first. Seif.remove takes only the id, and the list is shown afterwards.
        r.addView(btn("🗑 Удалить") {
            AlertDialog.Builder(this)
                .setTitle("Удалить?")
                .setMessage("Эту запись и её фото нельзя будет вернуть.")
                .setPositiveButton("Удалить") { _, _ ->
                    Seif.remove(this, id)
                    showList()
                }
                .setNegativeButton("Отмена", null)
                .show()
        })
        setContentView(scroll(r))
    }

    private fun showFull(imgId: String) {
        // Does nothing when the image bytes are gone. The fullscreen black theme and the scroll
        // view let tall pictures be scrolled.
        val png = Seif.getImage(this, imgId) ?: return
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        val iv = ImageView(this).apply { setImageBitmap(bmp); adjustViewBounds = true; setBackgroundColor(Color.BLACK) }
        AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            .setView(android.widget.ScrollView(this).apply { addView(iv) })
            .setPositiveButton("Закрыть", null).show()
    }

    /** Крупный вид элемента: заголовок, тип и номер крупным шрифтом; для карт — ШК Code39;
     *  первое фото — ниже. Яркость экрана на время показа — максимальная. */
    private fun showBig(id: String) {
        // Large-print view of one record; a missing record does nothing.
        val o = find(id) ?: return
        val dt = o.optString("dtype"); val num = o.optString("number")
        val ctx = this
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setBackgroundColor(Color.WHITE); setPadding(d(16), d(24), d(16), d(24)) }
        fun text(s: String, size: Float, color: Int, bold: Boolean = false, mono: Boolean = false) {
            box.addView(TextView(ctx).apply { text = s; setTextColor(color); textSize = size; if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD); if (mono) typeface = android.graphics.Typeface.MONOSPACE; gravity = Gravity.CENTER })
        }
        // The heading falls back to the type, then to Документ.
        text(o.optString("title").ifBlank { dt.ifBlank { "Документ" } }, 22f, Color.BLACK, bold = true)
        if (dt.isNotBlank()) text(dt, 14f, Color.parseColor("#6B7589"))
        // text returns Unit, so also reaches the number's view as the last child just added and
        // gives it extra vertical padding.
        if (num.isNotBlank()) text(num, 30f, Color.BLACK, mono = true).also { box.getChildAt(box.childCount - 1).setPadding(0, d(12), 0, d(8)) }
        // Большой Code39 — если тип похож на карту и номер кодируется
        val isDoc = listOf("лояльн", "скидоч", "клубн", "проездн", "студенч").any { dt.contains(it, true) }
        // A barcode is drawn only when the type contains one of the card word stems, ignoring
        // case, and Barcode39 accepts the number. For example, Скидочная карта with number 4821
        // passes the stem test, while Паспорт never does.
        if (isDoc && num.isNotBlank() && Barcode39.canEncode(num)) {
            // The width is 92 % of the screen width (1080 px gives 993 px) and the height is 120
            // dp; a null bitmap adds nothing.
            val bw = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            Barcode39.bitmap(num, bw, d(120))?.let { bmp ->
                box.addView(ImageView(ctx).apply { setImageBitmap(bmp); setPadding(0, d(8), 0, d(8)) })
            }
        }
        // Если есть фото — покажем первое под кодом
        val imgs = o.optJSONArray("imgs") ?: org.json.JSONArray()
        // Only the first photo is shown, below the code.
        if (imgs.length() > 0) {
            val png = Seif.getImage(ctx, imgs.getString(0))
            if (png != null) {
                val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
                box.addView(ImageView(ctx).apply { setImageBitmap(bmp); adjustViewBounds = true; layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = d(12) } })
            }
        }
        val dlg = AlertDialog.Builder(ctx, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            .setView(android.widget.ScrollView(ctx).apply { addView(box); setBackgroundColor(Color.WHITE) })
            .setPositiveButton("Закрыть", null).create()
        // Brightness is raised on the dialog's window when it appears. Because it is a window
        // attribute, it ends when the dialog closes.
        dlg.setOnShowListener { dlg.window?.attributes = dlg.window?.attributes?.apply { screenBrightness = 1f } }
        dlg.show()
    }

    private fun doExportDocs() {
        // Passwords shorter than 4 characters are refused before the repeat prompt. The repeat
        // handler gets the first entry together with the activity.
        askText("Пароль для резерва документов (запомните!)", "", true) { pw ->
            if (pw.length < 4) { android.widget.Toast.makeText(this, "Пароль коротковат — хотя бы 4 знака.", android.widget.Toast.LENGTH_LONG).show(); return@askText }
            askText("Повторите пароль", "", true, SeifExportDocsPasswordCheck(pw, this))
        }
    }

    private fun addPass(existing: JSONObject? = null) {
        val ctx = this
        val lay = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(d(16), d(8), d(16), 0) }
        val tTitle = ed("Название (напр. «Почта Gmail», «Ключ Claude»)", existing?.optString("title"))
        val tLogin = ed("Логин / имя (если есть)", existing?.optString("login"))
        val tSecret = ed("Пароль или ключ", existing?.optString("secret"))
        val tUrl = ed("Адрес / сайт (если есть)", existing?.optString("url"))
        val tNotes = ed("Заметки", existing?.optString("notes"))
        listOf(tTitle, tLogin, tSecret, tUrl, tNotes).forEach { lay.addView(it) }
        AlertDialog.Builder(ctx)
            .setTitle(if (existing == null) "🔑 Новый пароль / ключ" else "✏ Изменить")
            .setView(android.widget.ScrollView(ctx).apply { addView(lay) })
            .setPositiveButton("Сохранить") { _, _ ->
                if (tTitle.text.isBlank() && tSecret.text.isBlank()) return@setPositiveButton
                // New records get a fresh id and kind pass. An existing record object is changed
                // in place and written back under its own id.
                val o = existing ?: JSONObject().put("id", Seif.newId()).put("kind", "pass")
                // Every field except the secret is trimmed, so spaces at the ends of a password or
                // key are kept. Saving is skipped when both the title and the secret are blank.
                o.put("title", tTitle.text.toString().trim()).put("login", tLogin.text.toString().trim())
                    .put("secret", tSecret.text.toString()).put("url", tUrl.text.toString().trim()).put("notes", tNotes.text.toString().trim())
                if (existing == null) Seif.add(ctx, o) else Seif.update(ctx, o.getString("id"), o)
                showList()
            }.setNegativeButton("Отмена", null).show()
    }

    // ---------- диалог создания/правки документа ----------

    private fun addDoc(existing: JSONObject? = null, preselectType: String? = null) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(16), d(8), d(16), 0)
        }
        val etTitle = ed("Название (напр. «Загранпаспорт Иван»)", existing?.optString("title"))
        // The type is kept in a Ref holder, so the picker lambda, the save buttons and
        // SeifAddDocClick all see the latest choice.
        val selectedType = Ref.ObjectRef<String>()
        // An existing non-blank dtype wins; a blank or missing one falls back to preselectType,
        // then to empty. For example, the card button with no record gives Скидочная карта, while
        // editing a record with a blank dtype and no preselect gives "" and the button reads Тип:
        // выбрать.
        selectedType.element = existing?.optString("dtype")?.ifBlank { preselectType }
            ?: preselectType ?: ""
        // The button text follows each pick, because the picker lambda updates both the holder and
        // this button's text.
        val btnType = Button(this).apply {
            text = "Тип: ${selectedType.element.ifBlank { "выбрать" }}"
            setOnClickListener {
                AlertDialog.Builder(this@SeifActivity).setItems(TYPES) { _, i ->
                    selectedType.element = TYPES[i]
                    text = "Тип: ${selectedType.element}"
                }.show()
            }
        }
        val etNumber = ed("Номер документа", existing?.optString("number"))
        val etExpiry = ed("Действует до (напр. 2030)", existing?.optString("expiry"))
        val etNotes = ed("Заметки", existing?.optString("notes"))
        form.addView(etTitle); form.addView(btnType); form.addView(etNumber)
        form.addView(etExpiry); form.addView(etNotes)

        if (existing == null) {
            form.addView(p("Нажмите «Сохранить и сфотографировать»: сразу откроется камера, "
                + "снимок уйдёт в сейф зашифрованным. Фото можно и загрузить из галереи на следующем шаге."))
        }

        // The dialog holder is handed to SeifAddDocClick while still empty; the builder's show
        // call below fills it.
        val dialog = Ref.ObjectRef<AlertDialog?>()
        if (existing == null) {
            form.addView(btn("📂 Сохранить и выбрать файл из «Мои документы»",
                SeifAddDocClick(dialog, etTitle, selectedType, existing, etNumber, etExpiry, etNotes, this)))
        }
        dialog.element = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "🪪 Новый документ" else "✏ Изменить")
            .setView(ScrollView(this).apply { addView(form) })
            .apply {
                if (existing == null) {
                    // New documents get two save actions, save then open the camera or only save;
                    // edits get a plain save.
                    setPositiveButton("📸 Сохранить и сфотографировать") { _, _ ->
                        saveDoc(etTitle, selectedType.element, existing, etNumber, etExpiry,
                            etNotes, shootAfter = true)
                    }
                    setNeutralButton("Только сохранить") { _, _ ->
                        saveDoc(etTitle, selectedType.element, existing, etNumber, etExpiry,
                            etNotes, shootAfter = false)
                    }
                } else {
                    setPositiveButton("Сохранить") { _, _ ->
                        saveDoc(etTitle, selectedType.element, existing, etNumber, etExpiry,
                            etNotes, shootAfter = false)
                    }
                }
                setNegativeButton("Отмена", null)
            }
            .show()
    }

    private fun saveDoc(title: EditText, type: String, existing: JSONObject?,
                        number: EditText, expiry: EditText, notes: EditText,
                        shootAfter: Boolean, pickAfterSave: Boolean = false) {
        // Nothing is saved when both the title and the type are blank, and the dialog still
        // closes.
        if (title.text.isBlank() && type.isBlank()) return
        // New records start with kind doc and an empty imgs array; the files array is created only
        // when the first file is attached.
        val rec = existing ?: JSONObject().put("id", Seif.newId())
            .put("kind", "doc").put("imgs", JSONArray())
        rec.put("title", title.text.toString().trim())
            .put("dtype", type)
            .put("number", number.text.toString().trim())
            .put("expiry", expiry.text.toString().trim())
            .put("notes", notes.text.toString().trim())
        // existing decides between add and update, and an edit keeps the record's id and any imgs
        // and files it already had.
        if (existing == null) Seif.add(this, rec)
        else Seif.update(this, rec.getString("id"), rec)

        // shootAfter is checked first, so if both flags are set the camera wins.
        when {
            // shoot may first ask for camera permission; camPerm then resumes the shot with
            // attachTo still set.
            shootAfter -> { attachTo = rec.getString("id"); shoot() }
            pickAfterSave -> {
                attachTo = rec.getString("id")
                showEntry(rec.getString("id"))   // открываем запись
                // showEntry runs before the picker, so the record screen sits underneath it.
                // leavingForWork is set last, right before the launch, because onResume clears it.
                leavingForWork = true
                pickFile.launch("*/*")
            }
            else -> showEntry(rec.getString("id"))
        }
    }

    // ---------- резервная выгрузка ----------

    private fun doExport() {
        // Same two-prompt pattern as doExportDocs, used for the full backup.
        askText("Пароль для резерва (запомните его!)", "", secret = true) { pw ->
            if (pw.length < 4) {
                Toast.makeText(this, "Пароль коротковат — хотя бы 4 знака.", Toast.LENGTH_LONG).show()
                return@askText
            }
            askText("Повторите пароль", "", secret = true, exportConfirm(pw, this))
        }
    }

    // Второй ввод пароля: сверка и само действие.
    private fun exportConfirm(pw: String, activity: SeifActivity): (String) -> Unit = SeifExportPasswordCheck(pw, activity)
    /**
     * Each wraps a helper class as a (String) -> Unit, so askText's done callback receives the
     * repeated entry.
     */
    private fun pinConfirm(pw: String, activity: SeifActivity): (String) -> Unit = SeifPinPasswordCheck(pw, activity)
    private fun restoreConfirm(activity: SeifActivity, cid: String): (String) -> Unit = SeifPinRestoreCheck(activity, cid)

    // ---------- закрепка в IPFS ----------

    private fun doPin() {
        // The IPFS copy needs at least 8 characters, twice the minimum for the file backup, in
        // line with the warning that the copy is public.
        askText("Пароль для IPFS-копии (длинный — она публичная!)", "", secret = true) { pw ->
            if (pw.length < 8) {
                Toast.makeText(this, "Эта копия лежит в публичной сети — "
                    + "пароль не короче 8 знаков, лучше фраза из слов.", Toast.LENGTH_LONG).show()
                return@askText
            }
            askText("Повторите пароль", "", secret = true, pinConfirm(pw, this))
        }
    }

    private fun doPinRestore() {
        val lastCid = getSharedPreferences("seif", MODE_PRIVATE)
            .getString("lastCid", "") ?: ""
        // Pre-filled with the last saved code. The entry is trimmed, and an empty one stops
        // without asking for a password.
        askText("Код сейфа (CID из IPFS)", lastCid, secret = false) { cidIn ->
            val cid = cidIn.trim()
            if (cid.isEmpty()) return@askText
            askText("Пароль от этой копии", "", secret = true, restoreConfirm(this, cid))
        }
    }

    // ---------- безопасность телефона ----------

    private fun afterOpenChecks() {
        // A failing DeviceCheck counts as no findings.
        val findings = runCatching { DeviceCheck.run(this) }.getOrElse { emptyList() }
        val prefs = getSharedPreferences("seif", MODE_PRIVATE)
        // The dialog appears the very first time, and after that only when something is found;
        // av_seen is set whenever it appears.
        val seen = prefs.getBoolean("av_seen", false)
        // первый раз или на устройстве что-то нашли — показываем; иначе тихо
        if (findings.isEmpty() && seen) return
        prefs.edit().putBoolean("av_seen", true).apply()

        val body = StringBuilder()
        if (findings.isEmpty()) {
            body.append("Явных признаков опасности не нашёл. " +
                "Для верности телефон можно разово проверить антивирусом, " +
                "а в Google Play включить «Play Защиту».")
        } else {
            body.append("⚠ Обратите внимание:\n\n")
            findings.forEach { body.append("• $it\n\n") }
            body.append("Советую проверить телефон антивирусом перед тем, " +
                "как хранить тут важное.")
        }
        val b = AlertDialog.Builder(this)
            .setTitle("🛡 Безопасность телефона")
        // The antivirus button is offered only when online; offline, the message says to install
        // one later instead.
        if (online()) {
            b.setMessage(body.toString().trim())
                .setPositiveButton("🛡 Проверить антивирусом") { _, _ -> openAntivirus() }
        } else {
            b.setMessage(body.toString().trim() +
                "\n\nАнтивирус можно поставить позже, когда будет интернет.")
        }
        b.setNegativeButton("Понятно", null).show()
    }

    /** Открываем Play Store с антивирусами. URL — константа (не из сети). */
    private fun openAntivirus() {
        // Tries the store app's market scheme first, then the web page. If neither can be opened,
        // nothing happens.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=antivirus&c=apps"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=antivirus&c=apps")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (t2: Throwable) {
                // нет ни Play, ни браузера — тихо пропускаем
            }
        }
    }

    // ---------- UI helpers ----------

    private fun col(): LinearLayout = LinearLayout(this).apply {
        // Vertical container with the vault's padding and background, used as the root of each
        // screen.
        orientation = LinearLayout.VERTICAL
        setPadding(d(18), d(16), d(18), d(28))
        setBackgroundColor(Color.parseColor("#FBF6EC"))
    }

    private fun scroll(v: View): ScrollView = ScrollView(this).apply {
        addView(v); setBackgroundColor(Color.parseColor("#FBF6EC"))
        // Touches are dropped while another window covers the view, so an overlay cannot pass taps
        // through to the buttons.
        filterTouchesWhenObscured = true
    }

    private fun h1(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.parseColor("#14213D"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, d(6))
    }

    private fun p(t: String) = TextView(this).apply {
        text = t; setTextColor(Color.parseColor("#3E4A63"))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setPadding(0, d(4), 0, d(8))
    }

    /**
     * Spacer 1 px wide whose height is given in dp.
     */
    private fun space(h: Int) = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, d(h))
    }

    private fun field(box: LinearLayout, label: String, value: String) {
        // Blank values draw nothing, so empty fields leave no stray label.
        if (value.isBlank()) return
        val l = TextView(this).apply {
            text = label; setTextColor(Color.parseColor("#8A94A6"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); setPadding(0, d(8), 0, 0)
        }
        val v = TextView(this).apply {
            text = value; setTextColor(Color.parseColor("#14213D"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        }
        box.addView(l); box.addView(v)
    }

    private fun card(title: String, sub: String?, onClick: () -> Unit): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(d(14), d(12), d(14), d(12))
        background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = d(14).toFloat()
            setStroke(d(1), Color.parseColor("#E7DFCF"))
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = d(8) }
        setOnClickListener { onClick() }
        addView(TextView(this@SeifActivity).apply {
            text = title; setTextColor(Color.parseColor("#14213D"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            setTypeface(typeface, Typeface.BOLD)
        })
        // The subtitle line is left out for null or blank text.
        if (!sub.isNullOrBlank()) addView(TextView(this@SeifActivity).apply {
            text = sub; setTextColor(Color.parseColor("#6B7589"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        })
    }

    /**
     * Buttons always carry LinearLayout params. Callers cast layoutParams to that type to set
     * weights, so a change here would break those casts.
     */
    private fun btn(t: String, onClick: (View) -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#14213D")); cornerRadius = d(12).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = d(8) }
        setOnClickListener { onClick(this) }
    }

    /**
     * A null value, such as existing?.optString on a new record, gives an empty field.
     */
    private fun ed(hint: String, value: String? = null) = EditText(this).apply {
        this.hint = hint; setText(value ?: ""); setTextColor(Color.parseColor("#14213D"))
        setHintTextColor(Color.parseColor("#9AA3B2"))
    }

    /**
     * Single-line prompt. OK passes the text untrimmed, and Cancel calls nothing.
     */
    private fun askText(title: String, value: String, secret: Boolean, done: (String) -> Unit) {
        val f = EditText(this).apply {
            setText(value); setSingleLine()
            // Secret prompts use the password input type, which hides the typed characters.
            if (secret) inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(title).setView(f)
            .setPositiveButton("OK") { _, _ -> done(f.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    /**
     * Puts the secret on the clipboard and schedules a clear on the main thread 30,000 ms later.
     */
    internal fun copy(s: String) {
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("secret", s))
        Toast.makeText(this,
            "Скопировано. Очищу буфер через 30 сек.",
            Toast.LENGTH_SHORT).show()
        // через 30 секунд очищаем буфер, если в нём всё ещё скопированное значение
        Handler(mainLooper).postDelayed({
            try {
                // Clear the clipboard if it still holds exactly this value, so anything the
                // user copied since is left alone. When the clipboard cannot be read (the app is
                // in the background), it is cleared anyway. Read errors are swallowed.
                val cur = cb.primaryClip?.getItemAt(0)?.text?.toString()
                if (cur == null || cur == s) cb.setPrimaryClip(ClipData.newPlainText("", ""))
            } catch (_: Throwable) {}
        }, 30_000)
    }

    // ---------- снимки ----------

    private fun shrink(raw: ByteArray): ByteArray {
        // Any failure returns the original bytes, so a non-image or damaged file is stored
        // unchanged.
        return try {
            // 1) дешёвый замер размера без загрузки пикселей
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no
            // bitmap is returned.
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // The sample doubles until both sides fit within 1600 px. For 4000×3000, a sample of 2
            // gives 2000×1500, still too wide, and 4 gives 1000×750, which fits. An undecodable
            // image leaves the bounds at -1, so the sample stays 1.
            while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // Decodes with that sample; a null bitmap returns the original bytes.
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts) ?: return raw
            // 2) поворот по EXIF (фото в книжном положении не «лежит»)
            val deg = try {
                // rotationDegrees turns the EXIF orientation tag into 0, 90, 180 or 270; a read
                // error counts as 0.
                ExifInterface(ByteArrayInputStream(raw)).rotationDegrees
            } catch (_: Throwable) { 0 }
            // The pixels are turned by that angle. The re-encoded JPEG carries no EXIF
            // orientation, so viewers do not rotate it a second time.
            val oriented = if (deg != 0) Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(deg.toFloat()) }, true) else bmp
            val out = ByteArrayOutputStream()
            // Encodes at JPEG quality 85 even when the input was PNG, so every stored photo is a
            // JPEG and any transparency is lost.
            oriented.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        } catch (t: Throwable) { raw }
    }
}
