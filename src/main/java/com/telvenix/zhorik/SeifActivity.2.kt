package com.telvenix.zhorik

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {
    private val takeShot: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {}
    private val camPerm: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private var shotFile: File? = null
    private var leavingForWork = false
    private var awaitingOffline = false
    private var unlocked = false
    private var docsOnly = false

    /** Диалог «тайный знак»: выбрать знак, сохранить его и записать на камеру. */
    private fun setupSign(which: String = "real") {
        val names = LivenessActivity.SIGNS.keys.toList()
        val labels = LivenessActivity.SIGNS.values.toTypedArray()
        val title = if (which == "decoy") "🎭 Знак-обманка (откроет пустой сейф)" else "🙂 Тайный знак входа"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, i ->
                val code = names[i]
                // The chosen sign is saved before enrollment runs, so it is kept even if the
                // camera step is cancelled.
                getSharedPreferences("seif", Context.MODE_PRIVATE).edit()
                    .putString(if (which == "decoy") "gesture_decoy" else "gesture", code).apply()
                AlertDialog.Builder(this)
                    .setTitle("Запоминаем ваш знак")
                    .setMessage(LivenessActivity.howTo(code) +
                        "\n\nСейчас откроется камера — сделайте знак и подержите." +
                        if (which == "decoy") "\n\nВыбери знак, не похожий на настоящий." else "")
                    .setPositiveButton("Готов") { _, _ ->
                        leavingForWork = true
                        enrollSign.launch(android.content.Intent(this, LivenessActivity::class.java)
                            .putExtra("enroll", true).putExtra("which", which))
                    }
                    .setNegativeButton("Отмена", null).show()
            }
            .setNegativeButton("Закрыть", null).show()
    }

    private val dp get() = resources.displayMetrics.density
    /**
     * Converts to pixels and truncates. For example, dp(44) at density 2.75 gives 121.
     */
    private fun dp(v: Int) = (v * dp).toInt()

    private var maskRoot: FrameLayout? = null
    private var coverView: View? = null
    /** Оборачиваем весь UI сейфа в маску. */
    override fun setContentView(view: View) {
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
        root.addView(toggle, FrameLayout.LayoutParams(dp(44), dp(44),
            android.view.Gravity.TOP or android.view.Gravity.END).apply {
            topMargin = dp(8); rightMargin = dp(8) })
        maskRoot = root
        // If the cover is up when the UI is rebuilt, it is moved onto the new root. It is added
        // after the content and the toggle, so it stays on top and the rebuilt screen is not
        // revealed.
        coverView?.let { c ->
            (c.parent as? android.view.ViewGroup)?.removeView(c)
            root.addView(c, FrameLayout.LayoutParams(-1, -1)) }
        super.setContentView(root)
    }

    /** Спрятать всё под обложку. */
    private fun showCover() {
        val root = maskRoot ?: return
        // A second cover is never stacked. Tapping again while hidden does nothing.
        if (coverView != null) return
        coverView = SeifMask.buildCover(this) { hideCover() }
        root.addView(coverView, FrameLayout.LayoutParams(-1, -1))
    }
    private fun hideCover() {
        coverView?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
        coverView = null
    }

    /** Диалог выбора маскировки. */
    private fun chooseIcon() {
        val labels = SeifMask.ICONS.map { it.second }.toTypedArray()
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
        leavingForWork = false
        // Если ждали офлайн-проверку и сейф ещё не открыт — продолжаем вход.
        if (awaitingOffline && !unlocked) { awaitingOffline = false; gateOffline() }
    }

    override fun onStop() {
        super.onStop()
        // Ушли с экрана — закрываем сейф.
        // Исключения: ушли по делу в другое окно (leavingForWork) или просто
        // повернули экран (isChangingConfigurations).
        if (unlocked && !leavingForWork && !isChangingConfigurations) {
            unlocked = false
            // Decoy mode is reset on lock, so the next unlock does not start in the decoy vault.
            Seif.setDecoy(false); decoyEdit = false
            finish()
        }
    }

    // ── Верификация ─────────────────────────────────────────────────────────
    private val liveness = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) { unlocked = true; showList() }
    }

    /**
     * Defaults to on when the setting has never been saved.
     */
    private fun livenessOn() = getSharedPreferences("seif", Context.MODE_PRIVATE).getBoolean("liveness", true)

    private fun afterCredential() {
        // Режим только документов, проверка выключена или знак не записан — сразу в сейф.
        if (docsOnly || !livenessOn() || !LivenessActivity.enrolled(this)) { unlocked = true; showList() }
        else liveness.launch(Intent(this, LivenessActivity::class.java))
    }

    // ── Локальная фото-галерея (только внутри сейфа) ────────────────────────
    private var decoyEdit = false
    private val enrollSign = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    private fun openFile(fo: JSONObject) {
        val bytes = Seif.getImage(this, fo.optString("id")) ?: run {
            Toast.makeText(this, "Файл не найден", Toast.LENGTH_LONG).show(); return }
        runCatching {
            // в cache/photos, откуда файлы раздаются через FileProvider
            val dir = java.io.File(cacheDir, "photos").apply { mkdirs() }
            // Any character that is not a letter, digit, dot, underscore, space or hyphen becomes
            // "_", so slashes cannot leave the photos folder. For example, "a/b:c.pdf" becomes
            // "a_b_c.pdf". A blank result falls back to "document".
            val raw = fo.optString("name").replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").ifBlank { "document" }
            // clearOpened deletes only files with this prefix, so other files in cache/photos are
            // kept.
            val f = java.io.File(dir, "seif_open_" + raw)   // префикс, чтобы потом почистить только наше
            f.writeBytes(bytes)
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the failure toast is shown.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "$packageName.files", f)
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, fo.optString("mime", "*/*"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            leavingForWork = true
            startActivity(Intent.createChooser(view, "Открыть документ"))
        }.onFailure { Toast.makeText(this, "Нет приложения, чтобы открыть этот файл", Toast.LENGTH_LONG).show() }
    }

    /** Удаляем копии, открытые в других приложениях (seif_open_*), при закрытии экрана. */
    private fun clearOpened() { runCatching {
        // listFiles returns null when the folder does not exist. The safe call then skips
        // deletion.
        java.io.File(cacheDir, "photos").listFiles()
            ?.filter { it.name.startsWith("seif_open_") }?.forEach { it.delete() }
    } }
    override fun onDestroy() { clearOpened(); super.onDestroy() }

    private fun removeFile(entryId: String, fid: String) {
        AlertDialog.Builder(this).setTitle("Убрать этот файл?")
            .setPositiveButton("Убрать") { _, _ ->
                val entry = find(entryId) ?: return@setPositiveButton
                val files = entry.optJSONArray("files") ?: return@setPositiveButton
                // Every file with a matching id is dropped. The entry is saved before the stored
                // image is deleted.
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
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, this only asks for it. The user has to tap again to take the
            // photo.
            leavingForWork = true; camPerm.launch(Manifest.permission.CAMERA); return }
        val dir = java.io.File(cacheDir, "photos").apply { mkdirs() }
        // The old shot is deleted first, so a cancelled capture does not leave the previous
        // picture behind under the same name.
        val f = java.io.File(dir, "seif_shot.jpg").also { it.delete() }; shotFile = f
        val uri = androidx.core.content.FileProvider.getUriForFile(this, "$packageName.files", f)
        leavingForWork = true
        runCatching { takeShot.launch(uri) }
            .onFailure { Toast.makeText(this, "Камера недоступна", Toast.LENGTH_LONG).show() }
    }

    companion object

}
