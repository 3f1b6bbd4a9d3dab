/*
 * Renders an animated clock-face live wallpaper onto the engine's surface and routes taps on its
 * regions to activities or a weather demo. All drawing funnels through draw(), which is called by
 * a minute tick, a blink timer, a ~15 fps weather frame loop, lock-state broadcasts and touch
 * handlers, all on the main-looper handler. draw0 composes a cached background, then layers
 * eyelids, brows, the NikolaWeather overlay, an optional demo caption and, when allowed, the time
 * and weather text. Each frame also rebuilds the tap rectangles that tap() tests, so hit zones
 * always match what was last drawn. onVisibilityChanged starts the tick, blink and frame loops,
 * and hiding, surface loss and destruction cancel them.
 */
package com.telvenix.zhorik

import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlin.math.abs

/**
 * Each engine from onCreateEngine is a new E with its own handler, timers, caches and tap zones.
 */
class NikolaWallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = E()

    inner class E : Engine() {
        // Every runnable here runs on the main looper, so fields and tap zones are used from one
        // thread; freshWeather's worker thread hands its result back through this handler.
        private val handler = Handler(Looper.getMainLooper())
        private var visible = false
        // Placeholder size that draw0 uses until onSurfaceChanged supplies the real surface size.
        private var width = 1080
        private var height = 2400

        // bg holds the composed background; bgKey is the idx|width|height it was built for, and an
        // empty key forces a rebuild.
        private var bg: Bitmap? = null
        private var bgKey = ""

        // 0 means open eyes with no overlay; 1 selects closed lids, and 2 and 3 select the two
        // squint sets in draw0.
        private var eyeRes = 0
        // Wall-clock time until which the frame loop may keep animating; becoming visible sets it
        // 60 s ahead and a car tap sets it 21 s ahead.
        private var animUntil: Long = 0
        private var downX = 0f
        private var downY = 0f
        private var downT = 0L
        private var lastTap = 0L
        // Rebuilt on every draw0 and read by tap(); an empty rect never contains a point.
        private val placeRect = RectF()
        private val hhRect = RectF()
        private val mmRect = RectF()
        private val carRect = RectF()

        // Decoded bitmaps keyed by resource id, shared by the eyelid and brow layers and recycled
        // in onDestroy.
        private val eyeBmp = HashMap<Int, Bitmap>()

        private val rnd = Random()
        private val wx = NikolaWeather()
        // framing is true while a frame runnable is scheduled, so kickFrames never starts a second
        // loop.
        private var pogV: Pogoda.Now? = null; private var pogAt = 0L; private var framing = false
        // Re-reads Pogoda.cached at most once every 30 s; if it throws, null is stored and pogAt
        // still advances, so the next try comes 30 s later.
        fun pog(): Pogoda.Now? {
            val now = System.currentTimeMillis(); if (now - pogAt > 30_000) { pogV = runCatching { Pogoda.cached(this@NikolaWallpaper) }.getOrNull(); pogAt = now }; return pogV
        }
        // Starts the frame loop only when visible, not already running and the current effect is
        // animated.
        fun kickFrames() { val fx = wx.now(pog()).first; if (visible && !framing && wx.animated(fx)) { framing = true; handler.post(frame) } }

        private var demoLabel = ""
        // Clears the demo caption and wx.demo, then redraws so the caption disappears.
        private val demoEnd = Runnable { demoLabel = ""; wx.demo = null; draw() }

        // Живі очі: інтервал 3–7 с; 65% — блимання (≈150 мс, інколи двічі підряд),
        // решта — примружені очі (два варіанти) на 1,3–2,2 с.
        private val blink = object : Runnable { override fun run() {
            // Skips the cycle when hidden or when the current image index has no eye set; while
            // visible it retries every 5 s.
            if (!visible || NikolaObraz.EYES.getOrNull(NikolaObraz.index(this@NikolaWallpaper)) == null) { if (visible) handler.postDelayed(this, 5000); return }
            // r is 0..99: values below 65 blink (65%), 65..82 give squint set 2 (18%), and 83..99
            // give set 3 (17%).
            val r = rnd.nextInt(100)
            if (r < 65) {                       // класичне блимання
                eyeRes = 1; draw(); handler.postDelayed({ eyeRes = 0; draw() }, 150)
                if (rnd.nextInt(4) == 0) {      // інколи — два швидких підряд
                    // With 1-in-4 odds a second blink closes at 330 ms and reopens at 460 ms,
                    // after the first one has reopened at 150 ms.
                    handler.postDelayed({ eyeRes = 1; draw(); handler.postDelayed({ eyeRes = 0; draw() }, 130) }, 330)
                }
            } else {                            // очі примружені 1,3–2,2 с
                // Squint lasts 1300..2199 ms before the eyes reopen.
                eyeRes = if (r < 83) 2 else 3; draw(); handler.postDelayed({ eyeRes = 0; draw() }, 1300 + rnd.nextInt(900).toLong())
            }
            // The next cycle starts 3000..6999 ms later.
            handler.postDelayed(this, 3000 + rnd.nextInt(4000).toLong())
        } }

        // Decodes each resource once and then reuses the cached bitmap.
        private fun eye(res: Int): Bitmap = eyeBmp.getOrPut(res) {
            BitmapFactory.decodeResource(resources, res)
        }

        private val tick = object : Runnable {
            override fun run() {
                draw()                        // годинник оновлюється завжди
                runCatching { kickFrames() }  // завести цикл погоди, якщо ще не крутиться
                // Aligns to 50 ms past the next minute; for example, at 45 000 ms into a minute
                // the delay is 15 000 + 50 = 15 050 ms.
                if (visible) handler.postDelayed(this, 60_000 - System.currentTimeMillis() % 60_000 + 50)
            }
        }

        // Lock, unlock and screen-state changes redraw after 150 ms, so showTime is re-evaluated
        // against locked().
        private val lockRx = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent?) { handler.postDelayed({ draw() }, 150) } }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
            // Without this, onTouchEvent receives nothing and only onCommand taps reach tap().
            setTouchEventsEnabled(true)
            // Registration failures are ignored; lock changes are then picked up only on the next
            // tick or other redraw.
            runCatching {
                val f = IntentFilter().apply { addAction(Intent.ACTION_USER_PRESENT); addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON) }
                registerReceiver(lockRx, f)
            }
        }

        // If the keyguard query fails, it reports unlocked, so the clock stays visible.
        private fun locked(): Boolean = runCatching {
            (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        }.getOrDefault(false)

        override fun onTouchEvent(e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downT = e.eventTime }
                MotionEvent.ACTION_UP -> {
                    // Movement tolerance is 24 dp; for example, at density 2.75 it is 66 px.
                    val slop = 24f * resources.displayMetrics.density
                    if (e.eventTime - downT < 400 && abs(e.x - downX) < slop && abs(e.y - downY) < slop) tap(e.x, e.y)
                }
            }
        }

        private fun tap(fx: Float, fy: Float) {
            // Загальний throttle проти спам-тапів.
            val now = System.currentTimeMillis(); if (now - lastTap < 700) return; lastTap = now
            // Checks are ordered, so where rects overlap, the hour, minute and place zones win
            // over carRect.
            val intent = when {
                hhRect.contains(fx, fy) -> Intent(this@NikolaWallpaper, AlarmOpenActivity::class.java)
                mmRect.contains(fx, fy) -> Intent(this@NikolaWallpaper, WeatherActivity::class.java)
                placeRect.contains(fx, fy) -> Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/" + System.currentTimeMillis()))
                // Advances the weather demo and extends animation to 21 s; removing the pending
                // demoEnd first lets repeated taps restart the 20.1 s timer.
                carRect.contains(fx, fy) -> { demoLabel = wx.nextDemo(); animUntil = System.currentTimeMillis() + 21_000; handler.removeCallbacks(demoEnd); if (demoLabel.isNotEmpty()) handler.postDelayed(demoEnd, 20_100); draw(); kickFrames(); null }
                else -> null
            }
            // Activity launch failures are ignored; NEW_TASK is needed because the caller is a
            // service context.
            runCatching { intent?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            // Clears every loop and the framing flag so a later show starts exactly one tick,
            // blink and frame chain.
            handler.removeCallbacks(tick); handler.removeCallbacks(blink); handler.removeCallbacks(frame); framing = false
            eyeRes = 0
            if (visible) {
                // Gives weather animations 60 s of running time after each show.
                animUntil = System.currentTimeMillis() + 60_000
                // Skipped in preview mode, so only the installed wallpaper calls markActive.
                if (!isPreview) WallRestore.markActive(applicationContext, NikolaWallpaper::class.java)
                // Draws at once and schedules the minute-aligned tick.
                runCatching { tick.run() }
                handler.postDelayed(blink, 2500)
                runCatching { freshWeather() }          // прив'язано до видимості
            }
        }
        private fun freshWeather() {
            // Fetches only when Pogoda.stale reports the cache stale for the given argument.
            if (!Pogoda.stale(this@NikolaWallpaper, 40)) return
            // Fetch errors are swallowed; the redraw and kickFrames are posted to the main thread
            // either way.
            Thread { runCatching { Pogoda.fetch(applicationContext) }
                handler.post { draw(); kickFrames() }
            }.start()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
            // Clearing bgKey forces draw0 to recompose the background at the new size.
            this.width = width; this.height = height; bgKey = ""; draw()
        }
        // Ends the loop and resets framing as soon as the wallpaper is hidden.
        private val frame = object : Runnable { override fun run() { if (!visible) { framing = false; return }
            draw(); val fx = runCatching { wx.now(pog()).first }.getOrDefault(NikolaWeather.Fx.SUN)
            // Reposts every 66 ms (about 15 fps) while the effect is animated and animUntil has
            // not passed; on stopping, it drops a caption whose demo has already ended.
            if (wx.animated(fx) && System.currentTimeMillis() < animUntil) { handler.postDelayed(this, 66) } else { framing = false; if (demoLabel.isNotEmpty() && wx.demo == null) { demoLabel = ""; draw() } }
        } }
        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            // Stops the loops but leaves the receiver and bitmaps for onDestroy.
            visible = false; handler.removeCallbacks(tick); handler.removeCallbacks(blink); handler.removeCallbacks(frame); framing = false
        }
        override fun onDestroy() {
            // Null removes every pending runnable, including demoEnd and the nested blink lambdas.
            handler.removeCallbacksAndMessages(null)
            eyeBmp.values.forEach { it.recycle() }; eyeBmp.clear()
            runCatching { unregisterReceiver(lockRx) }
            bg?.recycle(); bg = null
        }

        override fun onCommand(action: String?, x: Int, y: Int, z: Int, extras: Bundle?, resultRequested: Boolean): Bundle? {
            // Launcher tap commands share tap() with real touches, so the 700 ms throttle also
            // applies across both paths.
            if (action == WallpaperManager.COMMAND_TAP) tap(x.toFloat(), y.toFloat()); return null
        }

        // A failed frame is recorded in the wall_restore preferences under err as a timestamp plus
        // the first 300 characters of the exception.
        fun draw() { runCatching { draw0() }.onFailure { e -> runCatching { getSharedPreferences("wall_restore", 0).edit().putString("err", "${System.currentTimeMillis()} ${e.toString().take(300)}").apply() } } }
        private fun draw0() {
            val holder = surfaceHolder ?: return
            val idx = NikolaObraz.index(this@NikolaWallpaper)
            val gx = NikolaObraz.GX[idx]; val eyePos = NikolaObraz.EYE[idx]; val hood = NikolaObraz.HOOD[idx]

            // s is the wheel square's side, limited by both dimensions; for 1080×2400 it is
            // min(1080, 2256) = 1080.
            val s = minOf(width.toFloat(), height * 0.94f)
            // The clock is drawn only if enabled in NikolaObraz.wallClock and the keyguard is not
            // locked.
            val showTime = NikolaObraz.wallClock(this@NikolaWallpaper) && !locked()

            // Фон. Кадрування шпалер НЕ залежить від того, малюємо годинник чи ні.
            val key = "$idx|$width|$height"
            // Recomposes only when the image index or surface size changes, recycling the old
            // bitmap first.
            if (key != bgKey) {
                bg?.recycle()
                bg = ClockWidget.compose(this@NikolaWallpaper, width, height, 0f, 0f, 1f, 0.06f, s)
                bgKey = key
            }

            // Спершу апаратне полотно, інакше звичайне.
            val canvas: Canvas = runCatching { holder.lockHardwareCanvas() }.getOrNull()
                ?: runCatching { holder.lockCanvas() }.getOrNull() ?: return
            // The finally block always posts the locked canvas, even if a layer throws.
            try {
                canvas.drawColor(Color.BLACK)
                // The background is stretched to the whole surface with filtering.
                bg?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG)) }

                // Геометрія колеса; усі оверлеї від неї похідні.
                val left = (width - s) / 2f; val top = height * 0.06f
                val right = left + s; val bottom = top + s
                // For 1080×2400: left = 0, top = 144 and the wheel spans 0..1080 horizontally,
                // 144..1224 vertically; this becomes the car tap zone.
                carRect.set(left, top, right, bottom)

                // Очі: режими відрізняються лише артом повік.
                val E = NikolaObraz.EYES.getOrNull(idx)
                if (eyeRes != 0 && E != null) {
                    runCatching {
                        // Maps eyeRes to a left/right lid pair: 1 uses closed lids, 2 the first
                        // squint set, and any other value the second.
                        val (lL, lR) = when (eyeRes) { 1 -> R.drawable.nik_e_cl_l to R.drawable.nik_e_cl_r; 2 -> R.drawable.nik_e_lk_l to R.drawable.nik_e_lk_r; else -> R.drawable.nik_e_lk2_l to R.drawable.nik_e_lk2_r }
                        val ep = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // Per-set зум (EYES[4]) з множником 3, у пікселях колеса.
                        val eh = E[4] * 3f * s
                        // E[0],E[1] and E[2],E[3] are the left and right eye centres as fractions
                        // of s from the wheel's top-left.
                        for ((res, eu, ev) in listOf(Triple(lL, E[0], E[1]), Triple(lR, E[2], E[3]))) {
                            val ex = left + eu * s; val ey = top + ev * s
                            canvas.drawBitmap(eye(res), null, RectF(ex - eh, ey - eh, ex + eh, ey + eh), ep)
                        }
                    }
                }

                // Брови (тільки анімовані погодні режими): окремий шар поверх очей.
                // BROW_PIV — частки квадрата брів → точки обертання на екрані.
                wx.browsDrawn = false; wx.browPiv = null
                // These fields are reset before the brow step so they describe only this frame,
                // and they are set before wx.draw runs.
                runCatching {
                    NikolaObraz.BROWS[idx]?.let { B ->
                        val m = wx.now(pog())
                        if (wx.animated(m.first)) {
                            wx.browsDrawn = true
                            val bw = B.second[0]
                            val bu = B.second[1]; val bv = B.second[2]
                            val piv = NikolaObraz.BROW_PIV
                            val bdst = RectF(left, top, right, bottom)
                            val L = RectF(left + bu * s, top + bv * s,
                                left + (bu + bw) * s, top + (bv + bw) * s)       // базовий квадрат брів
                            // Pivots are BROW_PIV fractions of the brow square's side bw, offset
                            // by its origin bu,bv and scaled by s.
                            val xL = left + (bu + piv[0] * bw) * s; val yL = top + (bv + piv[1] * bw) * s
                            val xR = left + (bu + piv[2] * bw) * s; val yR = top + (bv + piv[3] * bw) * s
                            // Tilt grows with wx.phase; for example, a phase of 0.5 gives 31° for
                            // each brow.
                            val rmax = wx.phase(m.first) * 62f                   // кут нахилу, градуси
                            val sink = bw * s * 0.21f
                            // Layout: left pivot x,y, right pivot x,y, sink depth in pixels, and
                            // tilt in degrees.
                            wx.browPiv = floatArrayOf(xL, yL, xR, yR, sink, rmax)
                            val bp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                            // The whole-wheel B.first layer is drawn before the rotating brows.
                            canvas.drawBitmap(eye(B.first), null, bdst, bp)         // порожні лунки

                            // Сніг: під кожною бровою — світла копія, зсунута вгору.
                            val snowMove = m.first == NikolaWeather.Fx.SNOW
                            // SRC_IN keeps the brow shape but fills it with a pale colour at alpha
                            // 230.
                            val fluff = Paint(bp).apply { colorFilter = PorterDuffColorFilter(0xFFF4F8FF.toInt(), PorterDuff.Mode.SRC_IN); alpha = 230 }
                            val slide = 0.006f * bw * s
                            // Ліва брова обертається в один бік, права — в інший.
                            listOf(
                                Quad(NikolaObraz.BROW_L, xL, yL, -1f),
                                Quad(NikolaObraz.BROW_R, xR, yR, 1f)
                            ).forEach { (res, x, y, sign) ->
                                canvas.save(); canvas.rotate(sign * rmax, x, y)
                                // The pale copy is drawn first, raised by slide, so the real brow
                                // covers it except for a thin top edge.
                                if (snowMove) {
                                    canvas.translate(0f, -slide)
                                    canvas.drawBitmap(eye(res), null, L, fluff)
                                    canvas.translate(0f, slide)
                                }
                                // The rotation about each brow's own pivot is undone by restore.
                                canvas.drawBitmap(eye(res), null, L, bp)
                                canvas.restore()
                            }
                        }
                    }
                }

                // Оверлей режиму поверх готових очей.
                runCatching {
                    val nw = wx.now(pog())
                    val (fx, night) = nw
                    // Iris radius is twice the horizontal gap between the eye centres, clamped to
                    // 0.17..0.30; for example, 0.40 and 0.52 give 0.24, and 0.24 is also the
                    // default without an eye set.
                    val irisR = E?.let { ((it[2] - it[0]) * 2f).coerceIn(0.17f, 0.30f) } ?: 0.24f
                    wx.draw(canvas, width, height, fx, night, left, top, s, gx, eyePos, hood, irisR)
                }

                if (demoLabel.isNotEmpty()) {
                    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE; textSize = s * 0.045f; typeface = Typeface.DEFAULT_BOLD
                        textAlign = Paint.Align.CENTER; setShadowLayer(8f, 0f, 2f, Color.BLACK)
                    }
                    // Centred horizontally just below the wheel's bottom edge.
                    canvas.drawText("Показ: $demoLabel", width / 2f, bottom + s * 0.07f, tp)
                }
                // Зони завжди скидаються; порожні зони не ловлять дотик.
                hhRect.setEmpty(); mmRect.setEmpty(); placeRect.setEmpty()
                if (showTime) {
                    // cx is the colon's centre, taken from the image's GX fraction of s.
                    val cx = left + gx * s
                    val capY = top + NikolaObraz.clockY(idx) * s
                    val fs = NikolaObraz.digitH(idx) / 0.72f * s     // висота цифри → розмір шрифту
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE; textSize = fs; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setShadowLayer(fs * 0.12f, 0f, fs * 0.03f, Color.BLACK)
                    }
                    val now = Date()
                    val hh = SimpleDateFormat("HH", Locale.US).format(now)
                    val mm = SimpleDateFormat("mm", Locale.US).format(now)
                    val wColon = paint.measureText(":")            // зазор ВІД крапок, не від цифр
                    val wh = paint.measureText(hh); val wm = paint.measureText(mm)
                    val lift = fs * 0.36f
                    val by = capY + lift
                    // The hours end where the colon starts and the minutes start where it ends, so
                    // the colon stays centred on cx whatever the digit widths.
                    canvas.drawText(hh, cx - wColon / 2 - wh, by, paint)
                    canvas.drawText(":", cx - wColon / 2, by, paint)
                    canvas.drawText(mm, cx + wColon / 2, by, paint)
                    // Зони тапів: години — ліворуч від центру, хвилини — праворуч.
                    val hx = cx - wColon / 2 - wh
                    val pad = fs * 0.4f
                    // The hour zone runs from pad left of the hours to cx, and the minute zone
                    // from cx to pad past the minutes; both span fs above the baseline and 0.3·fs
                    // below it.
                    hhRect.set(hx - pad, by - fs, cx, by + fs * 0.3f)
                    mmRect.set(cx, by - fs, cx + wColon / 2 + wm + pad, by + fs * 0.3f)

                    // Блок погоди: температура праворуч від хвилин, опис під нею;
                    // ліворуч від годин — назва місця.
                    Pogoda.cached(this@NikolaWallpaper)?.let { wx ->
                        val tSize = fs * 0.26f
                        // Inside this block wx is the Pogoda.cached result, shadowing the
                        // NikolaWeather field.
                        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = tSize; typeface = Typeface.DEFAULT_BOLD; setShadowLayer(fs * 0.06f, 0f, 1f, Color.BLACK) }
                        val tx = cx + wColon / 2 + wm + fs * 0.25f
                        val rowY = by - lift

                        // назва місця; довга назва переноситься на два рядки біля середнього пробілу
                        val place = wx.place.ifBlank { "" }
                        // Right alignment makes the place text end at locX, left of the hours.
                        val locPaint = Paint(tp).apply { textAlign = Paint.Align.RIGHT }
                        val maxW = fs * 0.95f
                        val lines = buildList {
                            add(place)
                            if (locPaint.measureText(place) > maxW && place.contains(' ')) {
                                // Picks the space nearest the middle; for "Kryvyi Rih" (length 10)
                                // the only space, at 6, splits it into "Kryvyi" and "Rih". mid > 0
                                // rules out a split at a leading space.
                                val mid = place.indices.filter { place[it] == ' ' }.minByOrNull { abs(it - place.length / 2) } ?: -1
                                if (mid > 0) { clear(); add(place.substring(0, mid)); add(place.substring(mid + 1)) }
                            }
                            // If the widest line still exceeds maxW, the text size is scaled down
                            // so that line fits exactly.
                            if (maxOf { locPaint.measureText(it) } > maxW) {
                                locPaint.textSize = locPaint.textSize * maxW / maxOf { locPaint.measureText(it) }
                            }
                        }
                        val lineSpan = locPaint.textSize * 1.08f
                        val locX = hx - fs * 0.25f
                        // Centres the one or two lines vertically on rowY; with two lines the
                        // first is raised by half a lineSpan.
                        val locY = locPaint.textSize * 0.35f + rowY - (lines.size - 1) * lineSpan / 2
                        lines.forEachIndexed { i, ln -> canvas.drawText(ln, locX, locY + i * lineSpan, locPaint) }
                        // The place tap zone spans the widest line plus 20 px on the left up to
                        // the hours, and pad above and below rowY.
                        val locW = lines.maxOf { locPaint.measureText(it) }
                        // Зона тапу по назві місця.
                        placeRect.set(locX - locW - 20f, rowY - pad, hx, rowY + pad)
                        // числа праворуч — градуси і стан під ними
                        tp.textSize = tSize
                        // The temperature uses a larger amber copy of tp; the condition text below
                        // it keeps tp's size.
                        val opp = Paint(tp).apply { color = 0xFFF6C24A.toInt(); textSize = fs * 0.34f }
                        canvas.drawText("${wx.temp}°", tx, rowY, opp)
                        canvas.drawText(Pogoda.text(wx.code), tx, rowY + tp.textSize * 1.1f, tp)
                    }
                }
            } finally {
                // Posting failures are ignored so the finally block itself never throws.
                runCatching { holder.unlockCanvasAndPost(canvas) }
            }
        }
    }
}
