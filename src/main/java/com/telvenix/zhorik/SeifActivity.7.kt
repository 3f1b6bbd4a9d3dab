package com.telvenix.zhorik

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {

    /**
     * This order is the spinner order, and KATS[0] is the default category.
     */
    private val KATS = arrayOf("Документы", "Пароли", "Карты", "Справки", "Другое")
    private var curCat = "Документы"
    private var leavingForWork = false   // true = мы ушли к галерее или выбору файла
    private var attachTo = ""            // в какую запись добавляем фото
    private lateinit var pickImages: ActivityResultLauncher<String>
    private lateinit var pickFile: ActivityResultLauncher<String>

    /**
     * Converts dp to pixels and truncates the result. At density 2.75, d(8) is 22.
     */
    private fun d(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ---------- запись: документ ----------

    private fun showEntry(id: String) {
        // If the entry is gone, the list is shown instead of an empty screen.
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
            val imgs = e.optJSONArray("imgs") ?: JSONArray()
            for (i in 0 until imgs.length()) {
                val imgId = imgs.getString(i)
                // Images whose bytes cannot be read are skipped, and so are their rotate and
                // remove buttons.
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
                // Rounds the size up to whole KB, so 1 byte shows as 1 КБ, 1500 bytes as 2 КБ, and
                // 0 bytes as 0 КБ.
                val kb = (fo.optLong("size") + 1023) / 1024
                val name = fo.optString("name")
                // From 1024 КБ upward the size is shown in МБ with one decimal, so 1,572,864 bytes
                // becomes 1536 КБ and is shown as "1.5 МБ".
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
            // attachTo records which entry receives the new photo.
            r.addView(btn("📸 Сфотографировать документ") { attachTo = id; shoot() })
            r.addView(btn("📎 Загрузить файл (Word, PDF, любой)") {
                attachTo = id
                // Set before launching the picker, so leaving for the picker counts as expected
                // work.
                leavingForWork = true
                pickFile.launch("*/*")
            })
            r.addView(btn("🔍 Показать на весь экран") { showBig(id) })
            r.addView(btn("🖼 Загрузить из галереи (можно несколько)") {
                attachTo = id
                leavingForWork = true
                pickImages.launch("image/*")
            })
            r.addView(btn("✏ Изменить поля") { addDoc(e) })
        } else {
            field(r, "Логин / имя", e.optString("login"))
            field(r, "Адрес / сайт", e.optString("url"))
            r.addView(p("Секрет (пароль/ключ):"))
            val secret = e.optString("secret")
            val tv = TextView(this)
            tv.text = "••••••••"
            tv.setTextColor(Color.parseColor("#14213D"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tv.typeface = Typeface.MONOSPACE
            // This state belongs to the current screen, so rebuilding the entry hides the secret
            // again.
            var shown = false
            r.addView(tv)
            val row = LinearLayout(this)
            // секрет скрыт точками, пока не нажмут «Показать»
            row.addView(btn("👁 Показать") {
                shown = !shown
                tv.text = if (shown) secret else "••••••••"
            })
            row.addView(btn("📋 Копировать") { copy(secret) })
            r.addView(row)
            field(r, "Заметки", e.optString("notes"))
            r.addView(btn("✏ Изменить") { addPass(e) })
        }
        r.addView(space(8))
        r.addView(btn("🗑 Удалить") {
            AlertDialog.Builder(this)
                .setTitle("Удалить?")
                .setMessage("Эту запись и её фото нельзя будет вернуть.")
                .setPositiveButton("Удалить") { _, _ ->
                    Seif.remove(this, id)
                    // The deleted entry can no longer be shown, so the screen returns to the list.
                    showList()
                }
                .setNegativeButton("Отмена", null)
                .show()
        })
        setContentView(scroll(r))
    }

    private fun removeImage(entryId: String, imgId: String) {
        val o = find(entryId) ?: return
        val arr = o.optJSONArray("imgs") ?: org.json.JSONArray()
        val na = org.json.JSONArray()
        // Drops every occurrence of imgId and keeps the order of the rest.
        for (i in 0 until arr.length()) { val v = arr.getString(i); if (v != imgId) na.put(v) }
        o.put("imgs", na); Seif.save(this, o); showEntry(entryId)
    }

    private fun addDoc(old: JSONObject?, catArg: String? = null) {
        // catArg — принудительная категория (когда «Добавить сюда» с открытой папки)
        val r = col()
        val back = if (old != null) "← Назад в запись" else "← Назад"
        r.addView(btn(back) { if (old != null) showEntry(old.optString("id")) else showList() })
        r.addView(h1(if (old != null) "Редактировать" else "🪪 Новый документ"))
        r.addView(if (catArg != null) p("📁 Папка: " + catArg) else p("Категория:"))
        // Category priority is catArg, then the old entry's non-blank category, then curCat if it
        // is in KATS, and otherwise the first category.
        var cat = catArg ?: (old?.optString("cat")?.ifBlank { null } ?: if (KATS.contains(curCat)) curCat else KATS[0])
        if (catArg == null) {
        val sp = Spinner(this)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, KATS)
        // indexOf gives -1 for a category outside KATS, so the spinner falls back to the first
        // item.
        sp.setSelection(KATS.indexOf(cat).coerceAtLeast(0))
        sp.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(a: android.widget.AdapterView<*>?, v: View?, i: Int, id: Long) { cat = KATS[i] }
            override fun onNothingSelected(a: android.widget.AdapterView<*>?) {}
        }
        r.addView(sp)
        }
        r.addView(p("Название (как подписать документ):"))
        val etTitle = edit(old?.optString("title").orEmpty())
        r.addView(etTitle)
        r.addView(p("Тип документа:"))
        val etType = edit(old?.optString("dtype").orEmpty())
        r.addView(etType)
        r.addView(p("Номер:"))
        val etNum = edit(old?.optString("number").orEmpty())
        r.addView(etNum)
        r.addView(p("Действует до (ДД.ММ.ГГГГ):"))
        val etExp = edit(old?.optString("expiry").orEmpty())
        r.addView(etExp)
        r.addView(p("Заметки:"))
        val etNotes = edit(old?.optString("notes").orEmpty(), multi = true)
        r.addView(etNotes)
        r.addView(btn("💾 Сохранить") {
            // A new document starts with an empty imgs array, so photos can be appended to it
            // later.
            val o = old ?: JSONObject().apply { put("kind", "doc"); put("imgs", org.json.JSONArray()) }
            o.put("cat", cat)
            o.put("title", etTitle.text.toString())
            o.put("dtype", etType.text.toString())
            o.put("number", etNum.text.toString())
            o.put("expiry", etExp.text.toString())
            o.put("notes", etNotes.text.toString())
            Seif.save(this, o)
            // showEntry looks the id up again after the save. If o has no id, find fails and the
            // list is shown instead.
            showEntry(o.optString("id"))
        })
        setContentView(scroll(r))
    }

    // ---------- запись: пароль/токен ----------

    private fun addPass(existing: JSONObject?) {
        val r = col()
        r.addView(btn("← Назад") { showList() })
        r.addView(h1(if (existing != null) "Редактировать" else "🔑 Новый пароль / токен"))
        var cat = existing?.optString("cat")?.ifBlank { null } ?: curCat
        // Password entries never go into "Документы". An unknown category falls back to "Пароли".
        if (cat == "Документы" || !KATS.contains(cat)) cat = "Пароли"
        r.addView(p("Категория:"))
        val sp = Spinner(this)
        val katsP = arrayOf("Пароли", "Справки", "Другое")
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, katsP)
        // Only katsP is offered here, so a stored category outside it shows the first item.
        sp.setSelection(katsP.indexOf(cat).coerceAtLeast(0))
        sp.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(a: android.widget.AdapterView<*>?, v: View?, i: Int, id: Long) { cat = katsP[i] }
            override fun onNothingSelected(a: android.widget.AdapterView<*>?) {}
        }
        r.addView(sp)
        r.addView(p("Название (как подписать):"))
        val etTitle = edit(existing?.optString("title").orEmpty())
        r.addView(etTitle)
        r.addView(p("Логин / имя:"))
        val etLogin = edit(existing?.optString("login").orEmpty())
        r.addView(etLogin)
        r.addView(p("Адрес / сайт / номер телефона / проф:"))
        // Only new entries get currentProf() filled in. Edits keep their stored value.
        val etUrl = edit(existing?.optString("url").orEmpty()).apply { if (existing == null) setText(currentProf()) }
        r.addView(etUrl)
        r.addView(p("Сам пароль / токен / код:"))
        val etSecret = edit(existing?.optString("secret").orEmpty(), pass = true, multi = true)
        r.addView(etSecret)
        var hidden = true
        val seeBtn = btn("👁") { }
        hidden = true
        seeBtn.setOnClickListener {
            hidden = !hidden
            // Both states keep the multi-line flag, so the field's layout stays the same when the
            // secret is revealed.
            etSecret.inputType = if (hidden) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                 else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        r.addView(seeBtn)
        r.addView(p("Заметки:"))
        val etNotes = edit(existing?.optString("notes").orEmpty(), multi = true)
        r.addView(etNotes)
        r.addView(btn("💾 Сохранить") {
            val secret = etSecret.text.toString()
            val o = existing ?: JSONObject().apply { put("kind", "pass") }
            o.put("cat", cat)
            o.put("title", etTitle.text.toString())
            o.put("login", etLogin.text.toString())
            o.put("url", etUrl.text.toString())
            o.put("secret", secret)
            o.put("notes", etNotes.text.toString())
            Seif.save(this, o)
            toast("Пароль сохранён в зашифрованном сейфе")
            showEntry(o.optString("id"))
        })
        setContentView(scroll(r))
    }

    // ---------- общее ----------

    private val toasts = android.os.Handler()
    private fun toast(s: String) {
        val t = android.widget.Toast.makeText(this, s, android.widget.Toast.LENGTH_LONG)
        t.show()
        // The toast is cancelled after 25 seconds even if it is still showing.
        toasts.postDelayed({ t.cancel() }, 25_000)   // прячем через 25 сек
    }

    private val autoHide = android.os.Handler()

    // ---------- просмотр файла ----------

    private fun openFile(fo: JSONObject) {
        val bytes = Seif.getImage(this, fo.optString("id")) ?: return
        try {
            val dir = java.io.File(cacheDir, "op").apply { mkdirs() }
            // Empties the folder before writing, so it holds at most the one file currently being
            // opened.
            dir.listFiles()?.forEach { it.delete() }
            // The stored name is used as the file name, and its extension decides the MIME type
            // below.
            val f = java.io.File(dir, fo.optString("name"))
            f.writeBytes(bytes)
            // This authority string must match the FileProvider authority declared for the app, or
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.fp", f)
            val mime = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(f.extension.lowercase()) ?: "*/*"
            val open = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // Lets the receiving app read the content URI without any storage permission of
                // its own.
                flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            startActivity(android.content.Intent.createChooser(open, "Открыть файл"))
        } catch (_: Exception) {
            android.widget.Toast.makeText(this, "Нет программы для этого файла", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    private fun removeFile(entryId: String, fid: String) {
        val o = find(entryId) ?: return
        val arr = o.optJSONArray("files") ?: org.json.JSONArray()
        val na = org.json.JSONArray()
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") != fid) na.put(arr.getJSONObject(i))
        o.put("files", na)
        // The entry is saved without the file reference before its bytes are shredded.
        Seif.save(this, o)
        Seif.shred(this, fid)
        showEntry(entryId)
    }
}
