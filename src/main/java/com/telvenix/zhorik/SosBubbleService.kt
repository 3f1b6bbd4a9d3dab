/*
 * Runs a small draggable SOS button in an overlay window above other apps while a minimal ongoing
 * notification keeps the service in the foreground. onStartCommand promotes the service, then
 * either stops it, when the flag or the overlay permission is missing, or adds the button once.
 * One touch listener, with state shared between touches, tells a drag, a two-second hold and a tap
 * apart. A drag saves the new position through SosBubble, a hold raises the alarm through
 * Sos.loud, and a tap opens MainActivity. onDestroy cancels any pending hold and removes the
 * button.
 */
package com.telvenix.zhorik

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import kotlin.math.abs

/**
 * Плаваюча кнопка SOS поверх інших вікон.
 *  - тап — відкриває додаток;
 *  - утримання 2 с — тривога;
 *  - перетягування — переносить кнопку і запам'ятовує місце.
 */
class SosBubbleService : Service() {
    private var wm: WindowManager? = null
    private var view: View? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs before the check below, because a service started with startForegroundService
        // must call startForeground promptly even if it is about to stop.
        goForeground()
        if (!SosBubble.enabled(this) || !SosBubble.canDraw(this)) {
            stopSelf(); return START_NOT_STICKY
        }
        // The null check stops repeated start commands from adding a second button.
        if (view == null) show()
        return START_STICKY
    }

    private fun goForeground() {
        // Any failure here is swallowed, so the service goes on without foreground status.
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(
                "sos_bubble", "Кнопка SOS на экране",
                NotificationManager.IMPORTANCE_MIN))
            val open = PendingIntent.getActivity(this, 77,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(this, "sos_bubble")
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentTitle("Кнопка SOS готова")
                .setContentText("Удерживайте SOS 2 секунды — тревога")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true).setContentIntent(open).build()
            // From API 34 startForeground needs an explicit service type.
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(78, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(78, n)
        }
    }

    /**
     * Converts dp to pixels and truncates the result; at density 2.75, dp(46) gives 126.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun clampX(x: Int, size: Int): Int {
        val w = resources.displayMetrics.widthPixels
        // The upper bound is raised to at least the lower one, because coerceIn throws when max <
        // min. At width 1080, size 126 and density 2.75, x is kept within 11..943.
        return x.coerceIn(dp(4), (w - size - dp(4)).coerceAtLeast(dp(4)))
    }
    private fun clampY(y: Int, size: Int): Int {
        val h = resources.displayMetrics.heightPixels
        // Верхня межа — під статус-баром, нижня — з запасом від низу екрана.
        val sbId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // If the status bar dimension cannot be found, 28 dp is used for its height.
        val sbH = if (sbId > 0) resources.getDimensionPixelSize(sbId) else dp(28)
        val top = sbH + dp(8)
        // The bottom bound leaves 96 dp clear above the screen's lower edge.
        val bottom = h - size - dp(96)
        return y.coerceIn(top, bottom.coerceAtLeast(top))
    }

    private fun show() {
        val w = getSystemService(WINDOW_SERVICE) as WindowManager
        val size = dp(46)
        val btn = TextView(this)
        btn.text = "SOS"
        btn.textSize = 12f
        btn.setTextColor(Color.WHITE)
        btn.typeface = Typeface.DEFAULT_BOLD
        btn.gravity = Gravity.CENTER
        val bg = GradientDrawable()
        bg.shape = GradientDrawable.OVAL
        bg.setColor(Color.parseColor("#E11D2A"))
        bg.setStroke(dp(2), Color.WHITE)
        btn.background = bg
        btn.elevation = dp(6).toFloat()
        btn.alpha = 0.55f
        btn.contentDescription = "Кнопка SOS. Нажмите, чтобы открыть " +
                Prefs(this).name + ". Удерживайте две секунды для тревоги."

        // NOT_FOCUSABLE leaves key input to the window underneath. The overlay type needs the
        // permission that onStartCommand checked.
        val lp = WindowManager.LayoutParams(
            size, size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            // TOP|START makes x and y offsets from the top-left corner, which is what the clamp
            // functions assume.
            gravity = Gravity.TOP or Gravity.START
            // The saved position is clamped again, so a position saved on a different screen size
            // still lands on screen.
            x = clampX(SosBubble.posX(this@SosBubbleService), size)
            y = clampY(SosBubble.posY(this@SosBubbleService), size)
        }

        // Драг або тап/утримання — розрізняємо за рухом і тривалістю.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0
        var moved = false; var fired = false
        // Runs two seconds after a touch-down unless it is cancelled. Setting fired stops the
        // release from also opening the app.
        val hold = Runnable {
            fired = true
            vibrate()
            btn.alpha = 1f
            Sos.loud(this, why = "кнопку SOS на экране держали 2 секунды")
        }
        btn.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX; downY = e.rawY
                    startX = lp.x; startY = lp.y; moved = false; fired = false
                    btn.scaleX = 1.12f; btn.scaleY = 1.12f
                    main.postDelayed(hold, 2000L)
                }
                MotionEvent.ACTION_MOVE -> {
                    val ddx = e.rawX - downX; val ddy = e.rawY - downY
                    // A 10 dp slop separates a drag from a shaky finger. Once moved is set, the
                    // hold is cancelled, so a drag never raises the alarm.
                    if (!moved && (abs(ddx) > dp(10) || abs(ddy) > dp(10))) {
                        moved = true; main.removeCallbacks(hold)
                    }
                    if (moved) {
                        // The position is worked out from where the touch started plus the total
                        // offset, so rounding does not build up across moves.
                        lp.x = clampX(startX + ddx.toInt(), size)
                        lp.y = clampY(startY + ddy.toInt(), size)
                        runCatching { w.updateViewLayout(btn, lp) }
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    main.removeCallbacks(hold)
                    btn.scaleX = 1f; btn.scaleY = 1f; btn.alpha = 0.55f
                    // A drag only saves the position. After a hold that fired, nothing more
                    // happens. Only a real UP with no move and no alarm counts as a tap; a CANCEL
                    // is only a reset.
                    when {
                        moved -> SosBubble.savePos(this, lp.x, lp.y)
                        !fired && e.action == MotionEvent.ACTION_UP -> {
                            Toast.makeText(this, "Для тревоги — удерживайте SOS 2 секунды",
                                Toast.LENGTH_SHORT).show()
                            runCatching {
                                startActivity(Intent(this, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                            }
                        }
                    }
                }
            }
            // Every event is consumed, so the listener keeps receiving MOVE and UP.
            true
        }

        // wm and view are set only after the button is added; on failure the service stops itself
        // and onDestroy has nothing to remove.
        runCatching { w.addView(btn, lp) }.onSuccess {
            wm = w; this.view = btn
        }.onFailure { stopSelf() }
    }

    private fun vibrate() {
        runCatching {
            (getSystemService(VIBRATOR_SERVICE) as Vibrator)
                .vibrate(VibrationEffect.createOneShot(300L, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    override fun onDestroy() {
        // Clearing the queue stops a pending hold from raising the alarm after the service is
        // gone.
        main.removeCallbacksAndMessages(null)
        view?.let { runCatching { wm?.removeView(it) } }
        view = null
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
