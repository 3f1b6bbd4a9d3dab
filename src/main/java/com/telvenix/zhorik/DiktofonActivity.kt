package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 🎙 Диктофон: запись/стоп, уровень и время записи, список записей (слушать, отправить, удалить). */
class DiktofonActivity : Activity() {

    private lateinit var btn: TextView
    private lateinit var time: TextView
    private lateinit var meter: ProgressBar
    private lateinit var list: LinearLayout
    private val ui = Handler(Looper.getMainLooper())

    // Пока идёт запись — 10 раз в секунду уровень и время.
    private val tick = object : Runnable {
        override fun run() {
            if (!Diktofon.recording) return
            meter.progress = (Diktofon.level() * 100).toInt()
            val s = (System.currentTimeMillis() - Diktofon.startedAt) / 1000
            time.text = "%d:%02d".format(s / 60, s % 60)
            ui.postDelayed(this, 100)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 48, 36, 48) }
        col.addView(label("🎙 Диктофон", 28f, 0xFFFFFFFF.toInt()))
        time = label("0:00", 40f, 0xFFFFD27A.toInt()).apply { gravity = Gravity.CENTER }
        col.addView(time)
        meter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        col.addView(meter)
        btn = pill("") { toggle() }
        col.addView(btn)
        col.addView(label("Записи (Музыка → Recordings/Zhorik):", 18f, 0xFFFFFFFF.toInt()))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(list)
        setContentView(ScrollView(this).apply { addView(col) })
        render()
    }

    override fun onResume() { super.onResume(); render() }

    override fun onDestroy() {
        ui.removeCallbacks(tick)
        // Окно закрыли во время записи — запись не теряем.
        if (isFinishing && Diktofon.recording) Diktofon.stop(this)
        super.onDestroy()
    }

    private fun toggle() {
        if (Diktofon.recording) {
            val name = Diktofon.stop(this)
            toast(name?.let { "Сохранено: $it" } ?: "Запись слишком короткая — не сохранена.")
        } else {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5)
                return
            }
            if (!Diktofon.start(this)) toast("Микрофон занят или недоступен.")
        }
        render()
    }

    override fun onRequestPermissionsResult(rc: Int, p: Array<out String>, r: IntArray) {
        super.onRequestPermissionsResult(rc, p, r)
        if (rc != 5) return
        if (r.isNotEmpty() && r[0] == PackageManager.PERMISSION_GRANTED) toggle()
        else toast("Разрешите Жорику микрофон — без этого записать нельзя.")
    }

    private fun render() {
        val on = Diktofon.recording
        btn.text = if (on) "⏹ Остановить и сохранить" else "⏺ Начать запись"
        ui.removeCallbacks(tick)
        if (on) ui.post(tick) else { meter.progress = 0; time.text = "0:00" }
        list.removeAllViews()
        val recs = Diktofon.list(this)
        if (recs.isEmpty()) list.addView(label("Пока нет записей."))
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        recs.forEach { r ->
            val len = if (r.sec > 0) " · %d:%02d".format(r.sec / 60, r.sec % 60) else ""
            list.addView(label("${r.name}\n${fmt.format(Date(r.at))}$len", 16f, 0xFFFFFFFF.toInt()))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(pill("▶") {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(r.uri, "audio/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onFailure { toast("Нет проигрывателя для записи.") }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(pill("📤") { Diktofon.share(this, r) }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(pill("🗑") {
                AlertDialog.Builder(this).setMessage("Удалить «${r.name}»?")
                    .setPositiveButton("Удалить") { _, _ ->
                        if (!Diktofon.delete(this, r)) toast("Не получилось удалить.")
                        render()
                    }
                    .setNegativeButton("Отмена", null).show()
            }, LinearLayout.LayoutParams(0, -2, 1f))
            list.addView(row)
        }
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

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
