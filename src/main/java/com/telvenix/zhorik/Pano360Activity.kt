package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * 📷 Камера 360° / Hasselblad (моды Moto Z): снять штатной камерой или выбрать
 * панорамное фото/видео и открыть его в [Pano360ViewActivity].
 */
class Pano360Activity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        val hassel = ModsPrefs.attached(this) == "Hasselblad"
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 48, 36, 48) }
        col.addView(label(if (hassel) "📷 Камера Hasselblad" else "📷 Камера 360°", 28f, 0xFFFFFFFF.toInt()))
        col.addView(label("Пристегни мод и снимай — снимки лягут в Галерею → Жорик. " +
            "Панораму 360° открою здесь: её можно крутить пальцем и приближать."))
        col.addView(pill("📷 Снять фото") { KameraActivity.open(this, KameraActivity.PHOTO) })
        col.addView(pill("🎥 Снять видео") { KameraActivity.open(this, KameraActivity.VIDEO) })
        col.addView(pill("🌐 Открыть фото 360°") { pick(false) })
        col.addView(pill("🌐 Открыть видео 360°") { pick(true) })
        setContentView(ScrollView(this).apply { addView(col) })
    }

    private fun pick(video: Boolean) {
        val type = if (video) "video/*" else "image/*"
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type),
                if (video) 2 else 1)
        }.onFailure { Toast.makeText(this, "Не получилось открыть выбор файла.", Toast.LENGTH_LONG).show() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null || requestCode !in 1..2) return
        startActivity(Intent(this, Pano360ViewActivity::class.java).setData(uri)
            .putExtra("video", requestCode == 2).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun label(t: String, size: Float = 16f, color: Int = 0xFFBBBBCC.toInt()) =
        TextView(this).apply { text = t; textSize = size; setTextColor(color); setPadding(4, 16, 4, 4) }

    private fun pill(t: String, f: () -> Unit) =
        TextView(this).apply {
            text = t; textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
            gravity = Gravity.CENTER; setPadding(20, 22, 20, 22)
            background = GradientDrawable().apply { cornerRadius = 24f; setColor(0xFF2A2A33.toInt()) }
            setOnClickListener { f() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12 }
        }
}
