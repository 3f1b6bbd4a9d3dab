package com.telvenix.zhorik

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * «Этот телефон потерян» (Lost.show): надпись хозяина о вознаграждении, звонок хозяину,
 * по команде «сирена» — громкая сирена 60 секунд.
 */
class LostActivity : AppCompatActivity() {

    private val main = Handler(Looper.getMainLooper())
    private val quiet = Runnable { SosNoise.stop() }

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

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(48, 96, 48, 64); setBackgroundColor(Color.parseColor("#1A1C24"))
        }
        root.addView(TextView(this).apply {
            text = "📱 Этот телефон потерян"
            textSize = 32f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = Lost.reward(this@LostActivity).ifBlank { "Пожалуйста, верните его хозяину" }
            textSize = 22f; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, 32, 0, 32)
        })
        fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
            text = label; textSize = 20f; isAllCaps = false; setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 160).apply { topMargin = 18 }
        })
        val owner = Lost.owner(this)
        if (owner.isNotBlank()) button("📞 Позвонить хозяину $owner") {
            SosNoise.stop()
            runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$owner"))) }
        }
        button("Закрыть") { finish() }
        setContentView(root)
        siren()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        siren()
    }

    private fun siren() {
        if (!intent.getBooleanExtra("siren", false)) return
        SosNoise.start(this)
        main.removeCallbacks(quiet)
        main.postDelayed(quiet, 60_000)
    }

    override fun onDestroy() {
        if (isFinishing) {
            main.removeCallbacks(quiet)
            SosNoise.stop()
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(77)
        }
        super.onDestroy()
    }
}
