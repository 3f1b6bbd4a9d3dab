package com.telvenix.zhorik

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Телефон родителя: большой экран по SMS от Ляли-защитницы (ParentAlert.fromSms).
 * Сигнал звучит, пока не нажать «Я вижу»; demo — только экран, без звука.
 */
class ParentAlertActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        val kind = runCatching { ParentAlert.Kind.valueOf(intent.getStringExtra("kind") ?: "") }
            .getOrDefault(ParentAlert.Kind.URGENT)
        val from = intent.getStringExtra("from").orEmpty()
        val body = intent.getStringExtra("body").orEmpty()
        shown = this
        // Без звука (аудио недоступно) экран всё равно показывается.
        if (!intent.getBooleanExtra("demo", false)) runCatching { ParentAlert.play(this, kind) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 64, 48, 64)
        }
        root.addView(TextView(this).apply {
            text = Tr.s(when (kind) {
                ParentAlert.Kind.URGENT -> "🚨 Ребёнку нужна помощь!"
                ParentAlert.Kind.CARE -> "💗 Ребёнку очень плохо — позвоните"
                ParentAlert.Kind.TALK -> "🌸 Ребёнок хочет поговорить"
                ParentAlert.Kind.CANCEL -> "🌸 Отбой тревоги"
                ParentAlert.Kind.TEST -> "🟢 Учебная тревога"
            })
            textSize = 30f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = body; textSize = 19f; setTextColor(Color.WHITE); setPadding(0, 24, 0, 24)
        })
        fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
            text = label; textSize = 20f; isAllCaps = false; setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160).apply { topMargin = 18 }
        })
        button(Tr.s("✅ Я вижу")) { seen() }
        if (from.isNotBlank()) button(Tr.s("📞 Позвонить")) {
            seen(); runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$from"))) }
        }
        Regex("https://maps\\.google\\.com/\\S+").find(body)?.let { m ->
            button(Tr.s("🗺 Где он")) { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(m.value))) } }
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(when (kind) {
                ParentAlert.Kind.URGENT -> "#C62828"; ParentAlert.Kind.CARE -> "#5B4B8A"
                ParentAlert.Kind.TEST -> "#1F7A4D"; else -> "#C2185B"
            }))
            addView(root)
        })
    }

    /** «Я вижу»: звук и вибрация стихают, уведомление 93 убирается. */
    private fun seen() {
        ParentAlert.stop()
        ParentAlert.stopVibrate(this)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(93)
        finish()
    }

    // Следующее SMS открывает новый экран раньше, чем закрывается этот: его сигнал не глушим.
    override fun onDestroy() {
        if (shown === this) { shown = null; ParentAlert.stop(); ParentAlert.stopVibrate(this) }
        super.onDestroy()
    }

    companion object { private var shown: ParentAlertActivity? = null }
}
