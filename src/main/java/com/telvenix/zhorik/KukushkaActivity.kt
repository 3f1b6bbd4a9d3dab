package com.telvenix.zhorik

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Кукушка на обои: выбор циферблата (встроенный или из каталога KukushkaLooks),
 * докачка его картинок и переход к установке живых обоев.
 */
class KukushkaActivity : Activity() {

    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 48, 36, 48) }
        setContentView(ScrollView(this).apply { addView(col) })
        col.addView(label("🐦 Часы с кукушкой", 26f))
        col.addView(label("Выберите часы: они станут живыми обоями, а кукушка будет куковать каждый час.", 16f))
        row("", "Обычные часы с кукушкой", null)
        val wait = label("Загружаю циферблаты…", 15f)
        col.addView(wait)
        KukushkaLooks.loadList(this) { looks ->
            if (isFinishing) return@loadList
            col.removeView(wait)
            if (looks.isEmpty()) col.addView(label("Других циферблатов пока нет: нужен интернет.", 15f))
            looks.forEach { row(it.id, it.name, KukushkaLooks.thumb(this, it.id)) }
        }
    }

    private fun label(t: String, size: Float) = TextView(this).apply {
        text = t; textSize = size; setTextColor(0xFFFFFFFF.toInt()); setPadding(0, 12, 0, 12)
    }

    // пустой id — встроенный циферблат
    private fun row(id: String, name: String, thumb: Bitmap?) {
        val mark = if (KukushkaLooks.current(this) == id) "  ✅" else ""
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 12, 0, 12)
            addView(ImageView(this@KukushkaActivity).apply {
                if (thumb != null) setImageBitmap(thumb) else setImageResource(R.drawable.kuk_base)
                scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(180, 180))
            addView(label("  $name$mark", 18f))
            setOnClickListener { pick(id) }
        })
    }

    private fun pick(id: String) {
        if (KukushkaLooks.ready(this, id)) { apply(id); return }
        Toast.makeText(this, "Скачиваю циферблат…", Toast.LENGTH_SHORT).show()
        KukushkaLooks.fetch(this, id) { ok ->
            if (ok) apply(id)
            else Toast.makeText(this, "Не получилось скачать циферблат. Проверьте интернет.", Toast.LENGTH_LONG).show()
        }
    }

    private fun apply(id: String) {
        KukushkaLooks.setCurrent(this, id)
        KukushkaWallpaper.set(this)
        finish()
    }
}
