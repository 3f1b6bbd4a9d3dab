package com.telvenix.zhorik

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

// This file shows part of the class SeifActivity: the screens that display a stored item,
// export the documents with a password, and add or edit a password entry.
// Members used here but declared elsewhere in the class:
//   private fun d(v: Int): Int
//   private fun find(id: String): JSONObject?
//   fun showList()
//   private fun ed(hint: String, value: String?): EditText
//   private fun askText(title: String, value: String, secret: Boolean, done: (String) -> Unit)
class SeifActivity : AppCompatActivity() {

    private fun showFull(imgId: String) {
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
        val o = find(id) ?: return
        val dt = o.optString("dtype"); val num = o.optString("number")
        val ctx = this
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setBackgroundColor(Color.WHITE); setPadding(d(16), d(24), d(16), d(24)) }
        fun text(s: String, size: Float, color: Int, bold: Boolean = false, mono: Boolean = false) {
            box.addView(TextView(ctx).apply { text = s; setTextColor(color); textSize = size; if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD); if (mono) typeface = android.graphics.Typeface.MONOSPACE; gravity = Gravity.CENTER })
        }
        text(o.optString("title").ifBlank { dt.ifBlank { "Документ" } }, 22f, Color.BLACK, bold = true)
        if (dt.isNotBlank()) text(dt, 14f, Color.parseColor("#6B7589"))
        // text() returns Unit, so the padding goes onto the last added child, which is the number
        // view.
        if (num.isNotBlank()) text(num, 30f, Color.BLACK, mono = true).also { box.getChildAt(box.childCount - 1).setPadding(0, d(12), 0, d(8)) }
        // Большой Code39 — если тип похож на карту и номер кодируется
        val isDoc = listOf("лояльн", "скидоч", "клубн", "проездн", "студенч").any { dt.contains(it, true) }
        if (isDoc && num.isNotBlank() && Barcode39.canEncode(num)) {
            // The barcode is 92% of the screen width and 120 dp tall. A null bitmap adds nothing.
            val bw = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            Barcode39.bitmap(num, bw, d(120))?.let { bmp ->
                box.addView(ImageView(ctx).apply { setImageBitmap(bmp); setPadding(0, d(8), 0, d(8)) })
            }
        }
        // Если есть фото — покажем первое под кодом
        val imgs = o.optJSONArray("imgs") ?: org.json.JSONArray()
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
        // The brightness is set on the dialog's own window once it is shown, so full brightness
        // lasts only while this dialog is open and the activity's window keeps its setting.
        dlg.setOnShowListener { dlg.window?.attributes = dlg.window?.attributes?.apply { screenBrightness = 1f } }
        dlg.show()
    }

    private fun doExportDocs() {
        askText("Пароль для резерва документов (запомните!)", "", true) { pw ->
            if (pw.length < 4) { android.widget.Toast.makeText(this, "Пароль коротковат — хотя бы 4 знака.", android.widget.Toast.LENGTH_LONG).show(); return@askText }
            askText("Повторите пароль", "", true) { pw2 ->
                if (pw2 != pw) { android.widget.Toast.makeText(this, "Пароли не совпали.", android.widget.Toast.LENGTH_LONG).show(); return@askText }
                // Only items of kind "doc" are exported, so password entries are never included.
                val docs = Seif.list(this).filter { it.optString("kind") == "doc" }
                // Total byte size of every stored image attached to the exported documents. Images
                // that can't be read count as 0, and documents without "imgs" add nothing.
                val artSpace = docs.sumOf { o -> o.optJSONArray("imgs")?.let { a -> (0 until a.length()).sumOf { Seif.getImage(this, a.getString(it))?.size ?: 0 } } ?: 0 }
                val archive = SeifBackup.pack(docs, artSpace, pw)
                when (exportSeifVeil(this, archive)) {
                    VeilResult.EXPORTED, VeilResult.SHARED -> android.widget.Toast.makeText(this, "Документы разлетелись мошками. Пароль храните отдельно от устройства.", android.widget.Toast.LENGTH_LONG).show()
                    // Cancelling shows no message.
                    VeilResult.CANCELLED -> {}
                }
            }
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
                // When editing, the existing object is changed in place and keeps its id and kind.
                // A new entry gets a fresh id and kind "pass".
                val o = existing ?: JSONObject().put("id", Seif.newId()).put("kind", "pass")
                o.put("title", tTitle.text.toString().trim()).put("login", tLogin.text.toString().trim())
                    .put("secret", tSecret.text.toString()).put("url", tUrl.text.toString().trim()).put("notes", tNotes.text.toString().trim())
                if (existing == null) Seif.add(ctx, o) else Seif.update(ctx, o.getString("id"), o)
                showList()
            }.setNegativeButton("Отмена", null).show()
    }
}
