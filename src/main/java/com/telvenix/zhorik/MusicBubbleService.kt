package com.telvenix.zhorik

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.IBinder
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Музыкальный кружок поверх других окон, пока играет песня, а приложение свёрнуто:
 * плашка «⏯ название ⏭ громкость ✕» или маленькая нота у края (✕ — свернуть, нота — развернуть).
 * Перетаскивание запоминает место. Запускает и останавливает его MusicBubble.sync.
 */
class MusicBubbleService : Service() {
    private var wm: WindowManager? = null
    private var view: View? = null
    private var title: TextView? = null
    private var play: TextView? = null

    override fun onCreate() {
        super.onCreate()
        MusicBubble.service = this
        show()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        refresh()
        return START_NOT_STICKY
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun btn(t: String, size: Float, tap: () -> Unit) = TextView(this).apply {
        text = t; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        setPadding(dp(8), dp(4), dp(8), dp(4)); setOnClickListener { tap() }
    }

    private fun show() {
        val w = getSystemService(WINDOW_SERVICE) as WindowManager
        val small = MusicBubble.small(this)
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            if (small) { gravity = Gravity.TOP or Gravity.END; y = MusicBubble.posY(this@MusicBubbleService) }
            else {
                gravity = Gravity.TOP or Gravity.START
                x = MusicBubble.bubX(this@MusicBubbleService)
                y = MusicBubble.bubY(this@MusicBubbleService).let { if (it < 0) dp(120) else it }
            }
        }
        val v: View
        if (small) {
            v = btn("🎵", 24f) {}.apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xE0202028.toInt()) }
            }
            drag(v, lp, w) { resize(false) }
        } else {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val t = TextView(this).apply {
                textSize = 15f; setTextColor(Color.WHITE); maxLines = 1; maxWidth = dp(180)
                ellipsize = TextUtils.TruncateAt.END; setPadding(dp(4), 0, dp(4), 0)
            }
            v = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(6), dp(4), dp(6), dp(4))
                background = GradientDrawable().apply { cornerRadius = dp(24).toFloat(); setColor(0xE0202028.toInt()) }
                addView(btn("⏸", 22f) { Player.toggle(this@MusicBubbleService) }.also { play = it })
                addView(t)
                addView(btn("⏭", 22f) { Player.next(this@MusicBubbleService) })
                addView(VolWedge(this@MusicBubbleService, am.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()) { lv, _ ->
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, (lv * max).roundToInt(), 0)
                }, LinearLayout.LayoutParams(dp(30), dp(36)))
                addView(btn("✕", 16f) { resize(true) })
            }
            title = t
            drag(t, lp, w, null)
        }
        runCatching { w.addView(v, lp) }.onSuccess { wm = w; view = v }.onFailure { stopSelf() }
        refresh()
    }

    // Перетаскивание: сдвиг от места касания; отпустили без сдвига — tap.
    private fun drag(v: View, lp: WindowManager.LayoutParams, w: WindowManager, tap: (() -> Unit)?) {
        var dx = 0f; var dy = 0f; var sx = 0; var sy = 0; var moved = false
        v.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; sx = lp.x; sy = lp.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(e.rawX - dx) > dp(10) || abs(e.rawY - dy) > dp(10)) moved = true
                    if (moved) {
                        if (tap == null) lp.x = sx + (e.rawX - dx).toInt()
                        lp.y = sy + (e.rawY - dy).toInt()
                        runCatching { w.updateViewLayout(view, lp) }
                    }
                }
                MotionEvent.ACTION_UP -> when {
                    !moved -> tap?.invoke()
                    tap == null -> MusicBubble.saveBub(this, lp.x, lp.y)
                    else -> MusicBubble.savePos(this, lp.y)
                }
            }
            true
        }
    }

    private fun resize(small: Boolean) {
        MusicBubble.setSmall(this, small)
        view?.let { runCatching { wm?.removeView(it) } }
        view = null; title = null; play = null
        show()
    }

    /** Перерисовать по состоянию плеера. */
    fun refresh() {
        title?.text = Player.title
        play?.text = if (Player.playing) "⏸" else "▶"
    }

    override fun onDestroy() {
        view?.let { runCatching { wm?.removeView(it) } }
        view = null
        if (MusicBubble.service === this) MusicBubble.service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
