package com.telvenix.zhorik

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Экран тревоги SOS (Sos.loud): «attack» — сирена уже звучит, «disaster» — беда без сирены.
 * 10 секунд на отмену, потом SMS с местом всем близким и звонок первому.
 */
class SosAlarmActivity : AppCompatActivity() {

    private lateinit var why: TextView
    private lateinit var info: TextView
    private var timer: CountDownTimer? = null
    private var sent = false

    private val disaster get() = intent?.getStringExtra("mode") == "disaster"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        up = true
        supportActionBar?.hide()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 64, 48, 64)
        }
        root.addView(TextView(this).apply {
            text = if (disaster) "⚠️ Беда — зову на помощь" else "🆘 Тревога SOS"
            textSize = 30f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        })
        why = TextView(this).apply { textSize = 15f; setTextColor(Color.WHITE); setPadding(0, 12, 0, 0) }
        info = TextView(this).apply { textSize = 20f; setTextColor(Color.WHITE); setPadding(0, 24, 0, 24) }
        root.addView(why); root.addView(info)
        fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
            text = label; textSize = 20f; isAllCaps = false; setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160).apply { topMargin = 18 }
        })
        button("✋ Отмена — всё в порядке") { cancel() }
        button("✉ Отправить SMS близким сейчас") { send() }
        Sos.contacts(this).firstOrNull()?.let { n -> button("📞 Позвонить близкому") { call(n) } }
        button("📞 Набрать 112") { dial("112") }
        button("📻 Рация Zello") { Toast.makeText(this, Zello.open(this), Toast.LENGTH_LONG).show() }
        if (Battery.on(this)) {
            Battery.apply(this)
            button("🔋 Включить экономию батареи") { Battery.openSaver(this) }
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(if (disaster) "#E65100" else "#B71C1C")); addView(root)
        })
        // Беда — без сирены, только вибрация.
        if (disaster) runCatching {
            (getSystemService(VIBRATOR_SERVICE) as Vibrator)
                .vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400, 800, 400, 800), -1))
        }
        showWhy()
        timer = object : CountDownTimer(10_000, 1_000) {
            override fun onTick(ms: Long) {
                info.text = "SMS близким с местом через ${ms / 1000 + 1} с.\nЕсли всё в порядке — нажмите «Отмена»."
            }
            override fun onFinish() {
                send()
                Sos.contacts(this@SosAlarmActivity).firstOrNull()?.let { call(it) }
            }
        }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showWhy()
    }

    private fun showWhy() {
        why.text = intent?.getStringExtra("why").orEmpty().let { if (it.isBlank()) "" else "Почему: $it" }
    }

    private fun send() {
        if (sent) return
        sent = true
        timer?.cancel()
        if (disaster) Sos.sendDisasterSms(this) else Sos.sendLoudSms(this)
        info.text = if (disaster) "SMS с местом ушло близким. Место ещё раз — через 3 и 10 минут."
            else "SMS с местом ушло близким."
    }

    private fun cancel() {
        timer?.cancel()
        Sos.markCancelled(this)
        SosNoise.stop()
        Sos.cancelUpdates()
        finish()
    }

    private fun call(n: String) {
        val direct = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        runCatching {
            startActivity(Intent(if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:$n")))
        }.onFailure { dial(n) }
    }

    private fun dial(n: String) {
        runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$n"))) }
    }

    override fun onDestroy() {
        timer?.cancel()
        up = false
        super.onDestroy()
    }

    companion object {
        /** Экран открыт: Sos.loud не шлёт SMS сам и не глушит сирену через 3 минуты. */
        @Volatile var up = false
    }
}
