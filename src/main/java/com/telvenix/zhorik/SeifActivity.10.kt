package com.telvenix.zhorik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class SeifActivity : AppCompatActivity() {

    // ---------- безопасность телефона ----------

    private fun afterOpenChecks() {
        // A crash inside the check is treated as "nothing found".
        val findings = runCatching { DeviceCheck.run(this) }.getOrElse { emptyList() }
        val prefs = getSharedPreferences("seif", MODE_PRIVATE)
        val seen = prefs.getBoolean("av_seen", false)
        // первый раз или на устройстве что-то нашли — показываем; иначе тихо
        if (findings.isEmpty() && seen) return
        // The flag is set before the dialog is shown. After the first time, the dialog appears
        // only when the check finds something.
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
        // The Play Store button is offered only when online. Otherwise the text explains that the
        // antivirus can be installed later.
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
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=antivirus&c=apps"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            // If no app handles the market scheme, fall back to the web page for the same search.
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
        orientation = LinearLayout.VERTICAL
        setPadding(d(18), d(16), d(18), d(28))
        setBackgroundColor(Color.parseColor("#FBF6EC"))
    }

    private fun scroll(v: View): ScrollView = ScrollView(this).apply {
        addView(v); setBackgroundColor(Color.parseColor("#FBF6EC"))
        // Touches are dropped while another window covers this view, so overlaid screens can't
        // pass taps through.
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

    private fun space(h: Int) = View(this).apply {
        // The spacer is 1 px wide. Only its height in dp matters in a vertical column.
        layoutParams = LinearLayout.LayoutParams(1, d(h))
    }

    private fun field(box: LinearLayout, label: String, value: String) {
        // A blank value skips both the label and the value, so empty fields leave no gap.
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
        // The subtitle row is added only when the text is non-blank.
        if (!sub.isNullOrBlank()) addView(TextView(this@SeifActivity).apply {
            text = sub; setTextColor(Color.parseColor("#6B7589"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        })
    }

    private fun btn(t: String, onClick: (View) -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#14213D")); cornerRadius = d(12).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = d(8) }
        setOnClickListener { onClick(this) }
    }

    private fun ed(hint: String, value: String? = null) = EditText(this).apply {
        this.hint = hint; setText(value ?: ""); setTextColor(Color.parseColor("#14213D"))
        setHintTextColor(Color.parseColor("#9AA3B2"))
    }

    private fun askText(title: String, value: String, secret: Boolean, done: (String) -> Unit) {
        val f = EditText(this).apply {
            setText(value); setSingleLine()
            // In secret mode the input is masked as a password.
            if (secret) inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(title).setView(f)
            .setPositiveButton("OK") { _, _ -> done(f.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    private fun copy(s: String) {
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("secret", s))
        Toast.makeText(this,
            "Скопировано. Очищу буфер через 30 сек.",
            Toast.LENGTH_SHORT).show()
        // через 30 секунд очищаем буфер, если в нём всё ещё скопированное значение
        Handler(mainLooper).postDelayed({
            try {
                // Clear the clipboard only if it still holds exactly this value, so anything the
                // user copied since is left alone. Read errors are swallowed.
                val cur = cb.primaryClip?.getItemAt(0)?.text?.toString()
                if (cur == s) cb.setPrimaryClip(ClipData.newPlainText("", ""))
            } catch (_: Throwable) {}
        }, 30_000)
    }

    // ---------- снимки ----------

    private fun shrink(raw: ByteArray): ByteArray {
        return try {
            // 1) дешёвый замер размера без загрузки пикселей
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            var sample = 1
            // Halve the decode resolution until both sides are at most 1600. For example, a
            // 4000×3000 photo needs a sample of 4 (1000×750), because a sample of 2 still gives
            // 2000. If the bounds pass can't read the image, the sizes stay non-positive and the
            // sample stays 1.
            while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // If the full decode returns null, the input is returned untouched instead of failing.
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, opts) ?: return raw
            // 2) поворот по EXIF (фото в книжном положении не «лежит»)
            val deg = try {
                ExifInterface(ByteArrayInputStream(raw)).rotationDegrees
            } catch (_: Throwable) { 0 }
            // Only build a rotated copy when EXIF asks for a turn. A zero angle reuses the decoded
            // bitmap.
            val oriented = if (deg != 0) Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height,
                Matrix().apply { postRotate(deg.toFloat()) }, true) else bmp
            val out = ByteArrayOutputStream()
            // The result is always JPEG at quality 85, whatever the input format. The compressed
            // output carries no EXIF orientation, which is why the pixels are rotated beforehand.
            oriented.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        } catch (t: Throwable) { raw }
    }

    companion object
}
