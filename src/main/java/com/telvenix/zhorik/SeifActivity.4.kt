package com.telvenix.zhorik

import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SeifActivity : AppCompatActivity() {

    companion object

    // Ставится перед уходом в пикер файлов.
    private var leavingForWork = false

    // ---- резерв по частям: каждая часть сохраняется отдельным файлом, по одной за раз ----
    private var pendingShares: List<ByteArray>? = null
    private var shareIdx = 0
    private val openBackup: ActivityResultLauncher<String>
    private val saveShare = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri -> onShareSaved(uri) }
    private fun onShareSaved(uri: Uri?) {
        val arr = pendingShares
        // A null uri (picker cancelled) still advances shareIdx, so that part is skipped rather
        // than retried. Write errors are swallowed too, and the chain goes on.
        if (uri != null && arr != null) runCatching { contentResolver.openOutputStream(uri)?.use { it.write(arr[shareIdx]) } }
        shareIdx++
        if (arr != null && shareIdx < arr.size) {
            leavingForWork = true
            // shareIdx is already the zero-based index of the next part, so +1 gives its number:
            // after part 1 is saved, shareIdx is 1 and the file is "sejf-chast-2.sfs".
            saveShare.launch("sejf-chast-${shareIdx + 1}.sfs")
        } else {
            // Cleared once every part has had its turn, or when there were none.
            pendingShares = null
            AlertDialog.Builder(this)
                .setTitle("3 части готовы")
                .setMessage("Разложи их в РАЗНЫЕ места: одну оставь в телефоне, вторую — на бумаге/флешке в домашнем сейфе, третью — у доверенного человека или в банковской ячейке. Любые ДВЕ восстановят сейф, одна — бесполезна.")
                .setPositiveButton("Понятно", null).show()
        }
    }
    private fun doSplit() {
        runCatching {
            // Parts must be stored and the index reset before launch, because onShareSaved reads
            // both when the picker returns.
            pendingShares = Seif.exportShares(this).toList(); shareIdx = 0
            leavingForWork = true
            saveShare.launch("sejf-chast-1.sfs")
        }.onFailure { Toast.makeText(this, "Не удалось разделить резерв.", Toast.LENGTH_LONG).show() }
    }

    // ---- канон хранения самого ценного --------------------------------------
    private fun securityTips() {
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
        // Width 0 with weight 1 makes the two buttons share the row equally. The cast assumes btn
        // gives LinearLayout params.
        br.addView(btn("🪪 Документ") { addDoc() }.apply { (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0; marginEnd = d(6) } })
        br.addView(btn("🏷 Карта") { addDoc(preType = "Скидочная карта") }.apply { (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 } })
        box.addView(br)

        val arr = Seif.load(this)
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The vault also holds other kinds of entries, and this screen lists only "doc" ones.
            if (o.optString("kind") != "doc") continue
            n++
            val id = o.optString("id")
            val dt = o.optString("dtype").ifBlank { "Документ" }
            // The separator is added only when a number exists, so a blank number leaves just the
            // type.
            val num = o.optString("number").let { if (it.isBlank()) "" else " · $it" }
            val ttl = o.optString("title").ifBlank { "Без названия" }
            box.addView(card("🪪  " + ttl, "$dt$num") { showEntry(id) })
        }
        // n counts only doc entries, so a vault holding only other kinds still shows the empty
        // hint.
        if (n == 0) box.addView(p("Пока пусто. Добавьте первый документ или карту кнопками выше."))
        box.addView(space(10))
        box.addView(btn("💾 Резерв документов (файл)") { doExportDocs() })
        box.addView(btn("📂 Восстановить из резерва") {
            // Any MIME type is accepted here.
            leavingForWork = true; openBackup.launch("*/*")
        })
        setContentView(scroll(box))
    }
}
