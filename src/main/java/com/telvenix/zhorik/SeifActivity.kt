package com.telvenix.zhorik

import android.provider.OpenableColumns
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_DOCS = "docs_only"
    }
    private var unlocked = false
    private var attachTo: String? = null
    private var awaitingOffline = false
    private var coverView: View? = null
    private var decoyEdit = false
    private var deviceChecked = false
    private var docsOnly = false
    internal var leavingForWork = false
    private var maskRoot: FrameLayout? = null
    private var pendingShares: List<ByteArray>? = null
    private var shareIdx = 0

    /**
     * Any result other than RESULT_OK closes the vault screen.
     */
    private val unlock = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) afterCredential() else finish()
    }

    // Коды ответа: -1 = подтверждён, 2 = камера недоступна → вход по паролю,
    // 3 = вход в ложный сейф, всё прочее = закрыть сейф.
    private val liveness = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            // The decoy flag is set on Seif before the list is drawn, so the list shows the
            // matching vault.
            RESULT_OK -> { Seif.setDecoy(false); unlocked = true; showList() }
            2 -> {
                // Code 2 opens the real vault just like RESULT_OK. Only the warning differs.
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

    private val pickCover = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            Toast.makeText(this,
                if (SeifMask.saveCover(this, uri)) "Картинка-маска сохранена." else "Не удалось взять эту картинку.",
                Toast.LENGTH_LONG).show()
        }
        // The list is redrawn even when picking was cancelled.
        showList()
    }

    private val enrollSign = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            Toast.makeText(this, "Тайный знак запомнен. Теперь вход — по нему.", Toast.LENGTH_LONG).show()
        }
        // The list is shown whatever the enrolment result was.
        showList()
    }

    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val id = attachTo ?: return@registerForActivityResult
        // An empty selection returns without redrawing the entry.
        if (uris.isEmpty()) return@registerForActivityResult
        var added = 0
        uris.forEach { uri ->
            runCatching {
                // A stream that cannot be opened skips only this picture. runCatching keeps one
                // bad file from stopping the rest.
                val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@forEach
                val fid = Seif.putImage(this, shrink(raw))
                // The "imgs" array is created on first use. Only pictures saved into an entry that
                // still exists are counted.
                find(id)?.let { j -> val a = j.optJSONArray("imgs") ?: org.json.JSONArray(); a.put(fid); j.put("imgs", a); Seif.update(this, id, j); added++ }
            }
        }
        if (added > 0) Toast.makeText(this, "Добавлено фото: $added", Toast.LENGTH_SHORT).show()
        showEntry(id)
    }

    // любой файл (PDF/скан/DOCX…) → шифруется как есть
    private val pickFile = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val id = attachTo ?: return@registerForActivityResult
        if (uri == null) { showEntry(id); return@registerForActivityResult }
        runCatching {
            // These defaults stay when the provider returns no row or lacks these columns.
            var name = "документ"; var size = -1L
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni) ?: name
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0) size = c.getLong(si)
                }
            }
            // The reported size may be missing (left at -1) or wrong, so this early check only
            // rejects files already known to be too big before they are read. The limit is 25 ×
            // 1024 × 1024 = 26,214,400 bytes.
            if (size > 25L * 1024 * 1024) {
                Toast.makeText(this, "Файл больше 25 МБ — выберите поменьше или разделите", Toast.LENGTH_LONG).show()
                return@runCatching
            }
            val raw = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            // The real limit is enforced here on the bytes actually read, which also covers
            // providers that gave no size.
            if (raw.size > 25 * 1024 * 1024) { Toast.makeText(this, "Файл больше 25 МБ", Toast.LENGTH_LONG).show(); return@runCatching }
            val fid = Seif.putImage(this, raw)   // шифрует любые байты
            find(id)?.let { j ->
                val a = j.optJSONArray("files") ?: org.json.JSONArray()
                // The stored size is the real byte count, not the size the provider reported.
                a.put(JSONObject().put("id", fid).put("name", name).put("size", raw.size)
                    .put("mime", contentResolver.getType(uri) ?: "*/*"))
                j.put("files", a); Seif.update(this, id, j)
                Toast.makeText(this, "Файл добавлен и зашифрован: $name", Toast.LENGTH_SHORT).show()
            }
        }.onFailure { Toast.makeText(this, "Не удалось добавить файл", Toast.LENGTH_LONG).show() }
        showEntry(id)
    }

    private var shotFile: File? = null
    private val takeShot = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shotFile; shotFile = null
        val id = attachTo
        // A failed or cancelled capture can report false or leave no file. Either way nothing is
        // stored.
        if (ok && f != null && id != null && f.exists()) {
            runCatching {
                val fid = Seif.putImage(this, shrink(f.readBytes()))
                find(id)?.let { j -> val a = j.optJSONArray("imgs") ?: org.json.JSONArray(); a.put(fid); j.put("imgs", a); Seif.update(this, id, j); Toast.makeText(this, "Фото добавлено", Toast.LENGTH_SHORT).show() }
            }
        }
        // The temporary camera file is deleted whether the photo was stored or not.
        f?.delete()
        id?.let { showEntry(it) }
    }

    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
        if (g) shoot()
        else Toast.makeText(this, "Нужно разрешение на камеру", Toast.LENGTH_LONG).show()
    }

    internal var exportData: ByteArray? = null
    internal val saveBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val data = exportData; exportData = null
        if (uri != null && data != null) {
            runCatching { contentResolver.openOutputStream(uri)?.use { it.write(data) }
                Toast.makeText(this, "Резерв сохранён. Положи его в своё облако или на флешку.", Toast.LENGTH_LONG).show()
            }.onFailure { Toast.makeText(this, "Не удалось сохранить файл.", Toast.LENGTH_LONG).show() }
        }
    }
    private val openBackup = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { raw ->
                askText("Пароль от резерва", "", secret = true, done = { pass ->
                    when (val r = Seif.importBackup(this@SeifActivity, raw, pass)) {
                        is Seif.ImportResult.Ok -> { Toast.makeText(this, "Восстановлено записей: ${r.count}", Toast.LENGTH_LONG).show(); showList() }
                        // Duress digits restore nothing. The list is shown unchanged.
                        Seif.ImportResult.Duress -> { Toast.makeText(this, "Это были цифры для случая угрозы — с них сейф не вскрывается.", Toast.LENGTH_LONG).show(); showList() }
                        Seif.ImportResult.WrongPass -> Toast.makeText(this, "Неверный пароль или файл повреждён.", Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }
    // ── «Два осколка»: восстановление по любым 2 из 3 частей ─────────────
    private var combineA: ByteArray? = null

    private val saveShare = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        onShareSaved(uri)
    }
    private val pickShareA = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        runCatching {
            combineA = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // выбор второй части снова уводит в чужое приложение
            leavingForWork = true
            pickShareB.launch("*/*")
        }
    }
    private val pickShareB = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val a = combineA; combineA = null
        uri ?: return@registerForActivityResult; a ?: return@registerForActivityResult
        runCatching {
            val b = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            // Parts that do not match end up in onFailure below, which shows the "did not fit"
            // message.
            val n = Seif.importShares(this, a, b)
            Toast.makeText(this, "Восстановлено записей: $n", Toast.LENGTH_LONG).show()
            showList()
        }.onFailure {
            Toast.makeText(this, "Эти две части не подошли. Нужны любые 2 из 3 от одного сейфа.", Toast.LENGTH_LONG).show()
        }
    }

    private val TYPES = arrayOf("Паспорт", "Загранпаспорт", "ID-карта", "Водительские права",
        "Техпаспорт авто", "Страховка", "Медкарта / полис", "Банковская карта",
        "Карта лояльности", "Скидочная карта", "Клубная карта", "Проездной",
        "Студенческий", "Справка", "Визитка", "Другое")
}
