package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Погода и часы: живое небо под текущую погоду, сейчас, по часам на сутки и на неделю.
 * Город можно выбрать поиском или смотреть там, где телефон.
 */
class WeatherActivity : Activity() {

    private lateinit var sky: SkyView
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sky = SkyView(this)
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 60, 40, 60) }
        setContentView(FrameLayout(this).apply {
            addView(sky, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(ScrollView(this@WeatherActivity).apply { addView(col) })
        })
        show()
        load(Pogoda.stale(this))
    }

    override fun onResume() { super.onResume(); sky.start() }
    override fun onPause() { sky.stop(); super.onPause() }

    // в сеть — только из фона
    private fun load(go: Boolean) {
        if (!go) return
        val app = applicationContext
        Thread {
            runCatching { Pogoda.fetch(app) }
            runOnUiThread { if (!isFinishing) show() }
        }.start()
    }

    private fun label(t: String, size: Float) = TextView(this).apply {
        text = t; textSize = size; setTextColor(0xFFFFFFFF.toInt()); setShadowLayer(6f, 0f, 2f, 0xFF000000.toInt())
        setPadding(0, 6, 0, 6)
    }

    private fun icon(code: Int, day: Boolean, px: Int) = ImageView(this).apply {
        setImageResource(Pogoda.icons(Pogoda.kind(code, day))[0])
        layoutParams = LinearLayout.LayoutParams(px, px)
    }

    private fun show() {
        col.removeAllViews()
        val now = Pogoda.cached(this)
        val fixed = Pogoda.fixed(this)
        if (now == null) {
            col.addView(label("Погода загружается… Если долго нет — проверьте интернет.", 18f))
        } else {
            sky.kind = Pogoda.kind(now.code, now.day)
            col.addView(label((if (fixed != null) "📌 " else "📍 ") + now.place, 18f))
            col.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(now.code, now.day, 160))
                addView(label("  ${now.temp}°", 56f))
            })
            col.addView(label(Pogoda.text(now.code) + ", " + Pogoda.deg(now.temp), 20f))
            col.addView(label("Ощущается как " + Pogoda.deg(now.feels), 16f))
            col.addView(label("Влажность ${now.hum}%, ветер ${"%.1f".format(Locale.US, now.wind)} м/с", 16f))
            col.addView(label("Днём до ${Pogoda.deg(now.hi)}, ночью ${Pogoda.deg(now.lo)}", 16f))

            // по часам на сутки
            val row = LinearLayout(this)
            Pogoda.hours(this).forEach { h ->
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(14, 8, 14, 8)
                    addView(label(h.time, 13f))
                    addView(icon(h.code, h.day, 72))
                    addView(label("${h.temp}°", 15f))
                    if (h.rain > 0) addView(label("☂${h.rain}%", 12f))
                })
            }
            col.addView(HorizontalScrollView(this).apply { addView(row) })

            // на неделю
            Pogoda.days(this).forEach { d ->
                val name = runCatching {
                    LocalDate.parse(d.date).dayOfWeek.getDisplayName(TextStyle.FULL, Locale("ru"))
                }.getOrDefault(d.date)
                col.addView(LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(icon(d.code, true, 72))
                    addView(label("  $name: ${Pogoda.text(d.code).lowercase(Locale.ROOT)}, ${d.hi}°/${d.lo}°" +
                        (if (d.rain > 0) ", ☂${d.rain}%" else ""), 16f))
                })
            }
        }
        col.addView(Button(this).apply { text = "🔍 Погода в другом городе"; setOnClickListener { ask() } })
        if (fixed != null) col.addView(Button(this).apply {
            text = "📍 Там, где я сейчас"
            setOnClickListener { Pogoda.setAuto(this@WeatherActivity); show(); load(true) }
        })
    }

    private fun ask() {
        val input = EditText(this).apply { hint = "Название города" }
        AlertDialog.Builder(this)
            .setTitle("Какой город?")
            .setView(input)
            .setPositiveButton("Найти") { _, _ -> find(input.text.toString().trim()) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun find(q: String) {
        Thread {
            val found = Pogoda.search(q)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (found.isEmpty()) {
                    Toast.makeText(this, "Не нашёл город «$q».", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                AlertDialog.Builder(this)
                    .setTitle("Выберите место")
                    .setItems(found.map { it.third }.toTypedArray<CharSequence>()) { _, i ->
                        val (lat, lon, name) = found[i]
                        Pogoda.setFixed(this, lat, lon, name)
                        show(); load(true)
                    }
                    .setNegativeButton("Отмена", null)
                    .show()
            }
        }.start()
    }
}
