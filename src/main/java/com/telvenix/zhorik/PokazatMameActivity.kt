/*
 * Takes one image, from a share intent or from the gallery picker, and helps a child show it to
 * their parents. It first sends the parent numbers from Zashchita a warning text through
 * Sos.sendAll. It then opens a send screen with the image addressed to them, preferring the
 * default SMS app and otherwise a chooser. send finishes the activity on every path.
 */
package com.telvenix.zhorik

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * «Покажи маме» — принимает картинку (через «Поделиться» или выбор из галереи),
 * предупреждает родителей сообщением и открывает отправку картинки на их номера.
 */
class PokazatMameActivity : ComponentActivity() {

    /**
     * A null uri means the picker was cancelled, so the activity closes without sending anything.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) send(uri) else finish()
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Only ACTION_SEND supplies an image here. API 33 and above use the typed
        // getParcelableExtra, and older versions use the deprecated one.
        val uri = if (intent?.action == Intent.ACTION_SEND) {
            if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        } else null

        // Without a shared image the gallery picker opens. If it cannot be launched, the activity
        // finishes.
        if (uri != null) send(uri) else {
            // при восстановлении после поворота/минимизации pick повторно не запускаем.
            if (s == null) runCatching { pick.launch("image/*") }.onFailure { finish() }
        }
    }

    private fun send(u: Uri) {
        val par = Zashchita.parents(this)
        if (par.isEmpty()) {
            Toast.makeText(this, Tr.s(
                "Сначала мама или папа должны настроить Лялю-защитницу и вписать свои номера."),
                Toast.LENGTH_LONG).show()
            finish(); return
        }
        val nm = Zashchita.child(this).ifBlank { Tr.s("Ваш ребёнок") }
        // Сначала предупреждаем родителей текстовым сообщением.
        runCatching { Sos.sendAll(applicationContext,
            (if (Lang.isRu(this)) "🌸 " else "🌸💬 ") +
            Tr.f("Ляля: {0} хочет показать вам обидное или страшное сообщение. Посмотрите картинку, которую сейчас пришлёт, и поговорите с ребёнком.", nm), to = par) }

        val body = Tr.s("Мама, папа, посмотрите, что мне пишут. (Ляля-защитница)")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = contentResolver.getType(u) ?: "image/*"
            putExtra(Intent.EXTRA_STREAM, u)
            // Numbers are joined with semicolons, so [111, 222] becomes "111;222".
            putExtra("address", par.joinToString(";"))
            putExtra("sms_body", body)
            putExtra(Intent.EXTRA_TEXT, body)
            // Lets the receiving app read the content uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Сначала пробуем SMS-приложение по умолчанию.
        val smsPkg = Telephony.Sms.getDefaultSmsPackage(this)
        // Only a copy of intent is bound to the SMS package, so the original stays unbound for the
        // chooser. If the SMS app fails to start, the chooser is tried next.
        if (smsPkg != null && runCatching { startActivity(Intent(intent).setPackage(smsPkg)) }.isSuccess) {
            Toast.makeText(this, Tr.s(
                "Нажми «Отправить» — и мама увидит. Ты молодец, что рассказал(а)."), Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Иначе — общий выбор приложения для отправки.
        runCatching { startActivity(Intent.createChooser(intent, Tr.s("Отправить маме / папе"))) }
        Toast.makeText(this, Tr.s(
            "Нажми «Отправить» — и мама увидит. Ты молодец, что рассказал(а)."), Toast.LENGTH_LONG).show()
        finish()
    }
}
