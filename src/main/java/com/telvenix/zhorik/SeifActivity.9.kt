package com.telvenix.zhorik

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

// Document dialogs of SeifActivity: adding and saving a document entry,
// and the password prompts for export, PIN and restore.
// Members used here but declared in the other parts of this class:
//   private fun d(v: Int): Int
//   private fun shoot()
//   private fun showEntry(id: String)
//   private fun p(t: String): TextView
//   private fun btn(t: String, onClick: (View) -> Unit): Button
//   private fun ed(hint: String, value: String?): EditText
//   private fun askText(title: String, value: String, secret: Boolean, done: (String) -> Unit)
//   private fun exportConfirm(pw: String, activity: SeifActivity): (String) -> Unit
//   private fun pinConfirm(pw: String, activity: SeifActivity): (String) -> Unit
//   private fun restoreConfirm(activity: SeifActivity, cid: String): (String) -> Unit
class SeifActivity : AppCompatActivity() {

    private var attachTo: String? = null     // к какой записи довешиваем
    @JvmField internal var leavingForWork = false       // ушли к проводнику

    // Assigned when the activity is constructed.
    private val pickFile: ActivityResultLauncher<String>
    private val TYPES: Array<String>

    // ---------- диалог создания/правки документа ----------

    private fun addDoc(existing: JSONObject?, preselectType: String?) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(16), d(8), d(16), 0)
        }
        val etTitle = ed("Название (напр. «Загранпаспорт Иван»)", existing?.optString("title"))
        // optString gives "" for a missing key, so a blank stored type also falls back to
        // preselectType, and then to "".
        var selectedType = existing?.optString("dtype")?.ifBlank { preselectType }
            ?: preselectType ?: ""
        val btnType = Button(this).apply {
            text = "Тип: ${selectedType.ifBlank { "выбрать" }}"
            setOnClickListener {
                AlertDialog.Builder(this@SeifActivity).setItems(TYPES) { _, i ->
                    selectedType = TYPES[i]
                    // Inside apply, text is the button's own label, so it shows the chosen type.
                    text = "Тип: $selectedType"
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

        // Declared before the dialog is built so the file-button handler can close it. That button
        // sits inside the form, and only the dialog's own buttons dismiss it automatically.
        var dialog: AlertDialog? = null
        if (existing == null) {
            form.addView(btn("📂 Сохранить и выбрать файл из «Мои документы»") {
                dialog?.dismiss()
                saveDoc(etTitle, selectedType, existing, etNumber, etExpiry,
                    etNotes, shootAfter = false, pickAfterSave = true)
            })
        }
        dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "🪪 Новый документ" else "✏ Изменить")
            .setView(ScrollView(this).apply { addView(form) })
            .apply {
                // Only a new document gets the camera and file options. Editing offers a plain
                // save.
                if (existing == null) {
                    setPositiveButton("📸 Сохранить и сфотографировать") { _, _ ->
                        saveDoc(etTitle, selectedType, existing, etNumber, etExpiry,
                            etNotes, shootAfter = true)
                    }
                    setNeutralButton("Только сохранить") { _, _ ->
                        saveDoc(etTitle, selectedType, existing, etNumber, etExpiry,
                            etNotes, shootAfter = false)
                    }
                } else {
                    setPositiveButton("Сохранить") { _, _ ->
                        saveDoc(etTitle, selectedType, existing, etNumber, etExpiry,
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
        // With both title and type blank nothing is stored. The dialog has already closed by then,
        // so the input is dropped without a message.
        if (title.text.isBlank() && type.isBlank()) return
        // An edited record is changed in place. A new one gets a fresh id, kind "doc" and an empty
        // imgs array before the form fields are written.
        val rec = existing ?: JSONObject().put("id", Seif.newId())
            .put("kind", "doc").put("imgs", JSONArray())
        rec.put("title", title.text.toString().trim())
            .put("dtype", type)
            .put("number", number.text.toString().trim())
            .put("expiry", expiry.text.toString().trim())
            .put("notes", notes.text.toString().trim())
        if (existing == null) Seif.add(this, rec)
        else Seif.update(this, rec.getString("id"), rec)

        when {
            // attachTo is set before the camera or picker is launched, so it names the entry the
            // result belongs to.
            shootAfter -> { attachTo = rec.getString("id"); shoot() }
            pickAfterSave -> {
                attachTo = rec.getString("id")
                showEntry(rec.getString("id"))   // открываем запись
                // Set just before the picker opens, so the flag is already true when the activity
                // is left for the file chooser.
                leavingForWork = true
                pickFile.launch("*/*")
            }
            else -> showEntry(rec.getString("id"))
        }
    }

    // ---------- резервная выгрузка ----------

    private fun doExport() {
        askText("Пароль для резерва (запомните его!)", "", secret = true) { pw ->
            if (pw.length < 4) {
                Toast.makeText(this, "Пароль коротковат — хотя бы 4 знака.", Toast.LENGTH_LONG).show()
                return@askText
            }
            // The repeat prompt receives the first password through exportConfirm.
            askText("Повторите пароль", "", secret = true, exportConfirm(pw, this))
        }
    }

    // ---------- закрепка в IPFS ----------

    private fun doPin() {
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
        // The last CID is offered as the default, and "" is used when none is stored.
        val lastCid = getSharedPreferences("seif", MODE_PRIVATE)
            .getString("lastCid", "") ?: ""
        askText("Код сейфа (CID из IPFS)", lastCid, secret = false) { cidIn ->
            val cid = cidIn.trim()
            // An empty or whitespace-only CID ends the flow without a password prompt.
            if (cid.isEmpty()) return@askText
            askText("Пароль от этой копии", "", secret = true, restoreConfirm(this, cid))
        }
    }

}
