/*
 * Disguises the app with a cover screen, either a stored photo or a working calculator, and by
 * switching which launcher alias is enabled. saveCover shrinks a picked image into a private JPEG
 * that buildCover later loads, and removeCover deletes it so buildCover falls back to the
 * calculator. In both cover forms a long press calls onReveal. currentIcon and setIcon read and
 * write the enabled state of the component aliases keyed in ICONS.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

/** «Маскировка» под стороннее приложение: обложка-заставка и смена значка. */
object SeifMask {
    /** Файл фото-обложки для заставки. */
    fun coverFile(c: Context): File = File(c.filesDir, "seif_cover.jpg")

    /**
     * Returns false when the URI gives no stream, the image cannot be decoded, or anything throws.
     * The first decode reads only the bounds, so the full-size bitmap is never built.
     */
    fun saveCover(c: Context, uri: Uri): Boolean = runCatching {
        val raw = c.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return false
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, opts)
        var sample = 1
        // Doubles sample until both sides fit in 1600 px. For 4000×3000 it goes 1 → 2 (2000 is
        // still too wide) → 4, so decoding yields about 1000×750.
        while (opts.outWidth / sample > 1600 || opts.outHeight / sample > 1600) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return false
        // Overwrites any earlier cover at JPEG quality 88.
        coverFile(c).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        true
    }.getOrDefault(false)

    fun removeCover(c: Context) { coverFile(c).delete() }

    /**
     * Вид обложки для заставки. С фото — просто картинка. Без — похоже на обычный
     * калькулятор.
     */
    fun buildCover(a: Activity, onReveal: () -> Unit): View {
        val d = a.resources.displayMetrics.density
        // The root is clickable so taps stop here, and filterTouchesWhenObscured drops touches
        // that arrive while another window covers it.
        val root = FrameLayout(a).apply { setBackgroundColor(Color.BLACK); isClickable = true; filterTouchesWhenObscured = true }
        // A cover file that fails to decode falls through to the calculator instead of failing.
        coverFile(a).takeIf { it.exists() }?.let { file ->
            runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()?.let { bmp ->
                root.addView(ImageView(a).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
                // Долгое нажатие вызывает onReveal.
                root.setOnLongClickListener { onReveal(); true }
                return root
            }
        }
        // Без фото — калькулятор; долгое нажатие на экран с числом вызывает onReveal.
        fun dp(v: Int) = (v * d).toInt()

        // Calculator state shared by calc and press. acc is the running result, op the pending
        // operator, cur the digits typed so far, and fresh is true after "=" so the next digit
        // starts anew.
        var acc = 0.0
        var op = ""
        var cur = ""
        var fresh = true

        val disp = TextView(a).apply {
            text = "0"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 56f)
            gravity = Gravity.END or Gravity.BOTTOM
            setPadding(dp(20), dp(40), dp(20), dp(16))
            setSingleLine()
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1.2f)
            isLongClickable = true
            setOnLongClickListener { onReveal(); true }
        }

        // Применяет отложенную операцию op к acc и текущему вводу cur.
        fun calc() {
            // With nothing typed, pressing an operator twice only replaces op. For example, acc 6
            // with op "×" and cur "7" gives 42, and division by zero yields 0.
            if (cur.isEmpty()) return
            val v = cur.toDoubleOrNull() ?: 0.0
            acc = when (op) {
                "+" -> acc + v
                "×" -> acc * v
                "÷" -> if (v != 0.0) acc / v else 0.0
                "−" -> acc - v
                else -> v
            }
            cur = ""
        }

        fun press(k: String) {
            when (k) {
                "C" -> {
                    acc = 0.0
                    op = ""
                    cur = ""
                    disp.text = "0"
                }
                "±" -> if (cur.isNotEmpty()) {
                    // The ± and % keys act only on a number being typed.
                    cur = if (cur.startsWith("-")) cur.drop(1) else "-$cur"
                    disp.text = cur
                }
                "%" -> if (cur.isNotEmpty()) {
                    // The value is divided by 100, so typing 50 then % gives cur "0.5".
                    cur = formatNumber((cur.toDoubleOrNull() ?: 0.0) / 100.0)
                    disp.text = cur
                }
                "+", "−", "×", "÷" -> {
                    calc()
                    op = k
                    // Operators evaluate left to right with no precedence. For 2 + 3 × 4, the
                    // display shows 5 after ×, then 20 after =.
                    disp.text = formatNumber(acc)
                }
                "=" -> {
                    calc()
                    op = ""
                    disp.text = formatNumber(acc)
                    cur = ""
                    // After "=", a digit clears acc through fresh. An operator instead keeps acc,
                    // because calc skips when cur is empty.
                    fresh = true
                }
                else -> {
                    if (fresh && op.isEmpty()) acc = 0.0
                    fresh = false
                    if (k == "," && cur.contains(".")) return
                    cur = if (cur == "0" && k != ",") k
                    else if (k == ",") (if (cur.isEmpty()) "0." else "$cur.")
                    else cur + k
                    // Input is cut at 14 characters, sign and point included.
                    if (cur.length > 14) cur = cur.take(14)
                    disp.text = cur.replace('.', ',')
                }
            }
        }

        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#1C1C1E"))
        }
        col.addView(disp)
        val rows = listOf(
            listOf("C", "±", "%", "÷"),
            listOf("7", "8", "9", "×"),
            listOf("4", "5", "6", "−"),
            listOf("1", "2", "3", "+"),
            listOf("0", ",", "=", ""),
        )
        for (row in rows) {
            val line = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
            }
            for (k in row) {
                val isOp = k in listOf("÷", "×", "−", "+", "=")
                val b = Button(a).apply {
                    text = k
                    isAllCaps = false
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor(if (isOp) "#FF9F0A" else if (k in listOf("C", "±", "%")) "#636366" else "#333336"))
                    }
                    // The empty key in the last row is INVISIBLE, so it still takes its slot and
                    // the row stays four columns wide.
                    visibility = if (k.isEmpty()) View.INVISIBLE else View.VISIBLE
                    setOnClickListener { press(k) }
                    layoutParams = LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
                }
                line.addView(b)
            }
            col.addView(line)
        }
        root.addView(col, FrameLayout.LayoutParams(-1, -1))
        return root
    }

    private fun formatNumber(x: Double): String {
        // Whole values under 1e12 in magnitude print as integers. Others print with up to 8
        // decimals, trailing zeros and the point stripped, so 2.5 gives "2.5" and 1/3 gives
        // "0.33333333".
        return if (x == kotlin.math.round(x) && kotlin.math.abs(x) < 1e12) x.toLong().toString()
        else "%.8f".format(java.util.Locale.US, x).trimEnd('0').trimEnd('.')
    }

    // {ключ в манифесте -> понятное название для показа}
    val ICONS = listOf(
        "IconSeif" to "Сейф с семью печатями",
        "IconCalc" to "Калькулятор",
        "IconNotes" to "Заметки",
    )

    /**
     * Icon switching is offered only when the package name is com.telvenix.seif.
     */
    fun canSwitchIcon(c: Context) = c.packageName == "com.telvenix.seif"

    /**
     * Returns the first ICONS key whose alias counts as on, falling back to IconSeif. IconSeif
     * counts in any state but disabled, including the default state; the others count only when
     * explicitly enabled.
     */
    fun currentIcon(c: Context): String {
        val pm = c.packageManager
        return ICONS.firstOrNull { (key, _) ->
            val s = pm.getComponentEnabledSetting(ComponentName(c, "com.telvenix.zhorik.$key"))
            if (key == "IconSeif") s != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }?.first ?: "IconSeif"
    }

    /**
     * Enables the alias for cls and disables every other one in ICONS, and DONT_KILL_APP keeps the
     * process running. A cls that is not in ICONS disables all of them.
     */
    fun setIcon(c: Context, cls: String) {
        val pm = c.packageManager
        ICONS.forEach { (key, _) ->
            pm.setComponentEnabledSetting(
                ComponentName(c, "com.telvenix.zhorik.$key"),
                if (key == cls) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
