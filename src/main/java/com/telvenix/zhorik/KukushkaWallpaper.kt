/*
 * Draws an animated cuckoo-clock live wallpaper. The engine composes a full-screen background
 * bitmap (a blurred field plus the clock frame with faded edges) only when the size, lock state or
 * selected look changes. It then redraws on the main looper about every 66 ms, stamping that
 * background and painting hands, eyes, blinks and, in the fallback skin, a swinging pendulum. Two
 * skins coexist: a look decoded from files through KukushkaLooks, whose geometry is in 1200-unit
 * coordinates, and bundled drawables, whose geometry is in fractions of the clock square. build()
 * sets side, left and top, which every drawing helper reads, so it must run before drawing. A
 * short tap on the dial opens AlarmOpenActivity, and the companion's set() asks the system to
 * apply this wallpaper.
 */
package com.telvenix.zhorik

import android.app.KeyguardManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import java.util.Calendar
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class KukushkaWallpaper : WallpaperService() {

    /**
     * Each call returns a new engine, and each engine keeps its own bitmaps, timers and gaze
     * state.
     */
    override fun onCreateEngine(): WallpaperService.Engine = E()

    inner class E : WallpaperService.Engine() {

        // Frame callbacks are posted here, so drawing runs on the main thread alongside the engine
        // callbacks that change the same fields.
        private val handler = Handler(Looper.getMainLooper())
        private var visible = false

        // The fallback bitmaps are decoded together on the first build() call, which is detected
        // by img being null.
        private var img: Bitmap? = null    // кадр часов (запасной, если мастера нет)
        private var pend: Bitmap? = null   // маятник (запасной)
        private var lidL: Bitmap? = null; private var lidR: Bitmap? = null
        private var eyeL: Bitmap? = null; private var eyeR: Bitmap? = null
        private var iris: Bitmap? = null
        // текущий шаблон: мастер кадра часов из файлов
        private var lBase: Bitmap? = null; private val lEye = arrayOfNulls<Bitmap>(2); private val lIris = arrayOfNulls<Bitmap>(2)
        // Non-null only when the look's base frame decoded. draw0 chooses the skin on this, and
        // the tap zone uses it for its centre.
        private var lk: KukushkaLooks.Look? = null
        // This is assigned before decoding, so a look that fails to load is not retried on every
        // frame until the id changes.
        private var lookId: String? = null
        // loadLook recycles and nulls this on a look change, and draw0 then rebuilds it before
        // stamping.
        private var bg: Bitmap? = null     // фон растянутый под экран, готовый
        private var lockedNow = false

        // These are placeholder sizes until onSurfaceChanged supplies the real ones.
        private var width = 1080
        private var height = 2400
        // The clock square in pixels (side length and top-left corner), written by build() and
        // read by every coordinate conversion.
        private var side = 0f
        private var left = 0f
        private var top = 0f

        // --- координаты в долях стороны квадрата циферблата ---
        private val dialCX = 0.500f   // центр циферблата
        private val dialCY = 0.420f
        private val pivX = 0.49625f   // ось маятника
        private val pivY = 0.79875f

        // Fallback-skin rectangles in fractions of side, mapped to pixels through toScreen.
        private val PEND = RectF(0.43750f, 0.78750f, 0.55625f, 1.02500f)
        private val LID_L = RectF(0.3925f, 0.199375f, 0.4875f, 0.285625f)
        private val LID_R = RectF(0.518125f, 0.19875f, 0.6225f, 0.285625f)
        private val EYE_L = RectF(0.37f, 0.19666667f, 0.48833334f, 0.28666666f)
        private val EYE_R = RectF(0.505f, 0.19666667f, 0.62833333f, 0.29f)
        private val IRIS_L = PointF(0.44375f, 0.24458334f)
        private val IRIS_R = PointF(0.5570833f, 0.24375f)
        // Half of the fallback iris width as a fraction of side. At side 1080 the iris is about 76
        // px across.
        private val IRIS_HALF = 0.035416666f

        // paint для стрелок шаблона
        private val lhand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
            setShadowLayer(4f, 1f, 2f, 0x88000000.toInt())
        }
        private val lcap = Paint(Paint.ANTI_ALIAS_FLAG)

        private val rnd = Random()
        // стрелки — золотые
        private val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF1D27A.toInt(); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
            setShadowLayer(4f, 1f, 2f, 0xAA000000.toInt())
        }
        // красная — только секундная
        private val red = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFC0392B.toInt(); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
            setShadowLayer(3f, 1f, 1f, 0x88000000.toInt())
        }
        private val cap = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9B45A.toInt() }
        // Filtered paint for scaling the eye whites into their boxes.
        private val fp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // зрачок и веко рисуются только поверх уже нарисованного белка
        private val atop = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }
        // The colour is set from the look on each blink. SRC_ATOP keeps the filled lid inside the
        // white's opaque pixels.
        private val lid = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) }

        // моргание/взгляд
        private var nextBlink = 0L
        private var blinkUntil = 0L
        private var nextLook = 0L
        private var targetX = 0f; private var targetY = 0f
        // These values step toward targetX and targetY on each frame instead of jumping.
        private var lookX = 0f; private var lookY = 0f  // сглаженный взгляд

        // Returns at once while the current id is unchanged. Otherwise it recycles the previous
        // look's five bitmaps and decodes the new set. lk is set only if no decode threw and the
        // base frame is non-null. A missing eye or iris bitmap just makes lookEye skip that eye.
        private fun loadLook() {
            val id = KukushkaLooks.current(applicationContext)
            if (id == lookId) return   // этот же шаблон уже в обоях — не перечитываем
            lookId = id
            listOf(lBase, lEye[0], lEye[1], lIris[0], lIris[1]).forEach { it?.recycle() }
            lBase = null; lEye[0] = null; lEye[1] = null; lIris[0] = null; lIris[1] = null
            lk = null
            // Asks for the look only when ready() reports it available, otherwise the fallback
            // skin is used.
            val ok = if (KukushkaLooks.ready(applicationContext, id)) KukushkaLooks.look(applicationContext, id) else null
            if (ok != null) try {
                fun b(n: String) = BitmapFactory.decodeFile(KukushkaLooks.file(applicationContext, n).path)
                lBase = b(ok.id + ".webp")
                // Index 0 takes the file with the "el"/"il" suffix and index 1 the one with
                // "er"/"ir", matching the index lookEye passes in.
                lEye[0] = b(ok.id + "el.webp"); lEye[1] = b(ok.id + "er.webp")
                lIris[0] = b(ok.id + "il.webp"); lIris[1] = b(ok.id + "ir.webp")
                if (lBase != null) lk = ok
            } catch (_: Throwable) {}
            // Reached only on an id change, so the background is recomposed around the new base
            // frame on the next draw.
            bg?.recycle(); bg = null   // пересобрать фон уже под нового мастера
        }

        private fun res(r: Int) = BitmapFactory.decodeResource(resources, r)

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            // Without this, onTouchEvent receives no taps.
            setTouchEventsEnabled(true)
            Kukushka.schedule(applicationContext)
        }
        override fun onVisibilityChanged(v: Boolean) {
            visible = v
            // Any pending frame is cleared before restarting, so at most one frame loop is ever
            // queued.
            handler.removeCallbacks(frameRunner)
            if (v) {
                // Previews from the picker are excluded, so markActive and seen run only for the
                // installed wallpaper.
                if (!isPreview) {
                    // обои явно выбраны и видны
                    WallRestore.markActive(applicationContext, KukushkaWallpaper::class.java)
                    Kukushka.seen(applicationContext)
                }
                // Draws immediately, and frameRunner then reposts itself while visible stays true.
                try { frameRunner.run() } catch (_: Throwable) {}
            }
        }
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Zero-sized surfaces are ignored and keep the previous dimensions.
            if (width <= 0 || height <= 0) return
            this.width = width; this.height = height
            try { build(); draw() } catch (_: Throwable) {}
        }
        override fun onSurfaceDestroyed(holder: SurfaceHolder) { visible = false; handler.removeCallbacks(frameRunner) }
        // Drops every pending callback first, so no frame can touch the bitmaps after they are
        // recycled.
        override fun onDestroy() {
            handler.removeCallbacksAndMessages(null)
            listOf(bg, img, pend, lidL, lidR, eyeL, eyeR, iris, lBase, lEye[0], lEye[1], lIris[0], lIris[1]).forEach { it?.recycle() }
        }

        // тап по циферблату = открыть будильник
        override fun onTouchEvent(e: MotionEvent) {
            when (e.actionMasked) {
                // Records where and when the touch began, for the tap test on ACTION_UP.
                MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; downT = e.eventTime }
                MotionEvent.ACTION_UP -> {
                    // A tap must last under 400 ms and move less than 24 dp on each axis. At
                    // density 2.75 the slop is 66 px.
                    val slop = 24 * resources.displayMetrics.density
                    if (e.eventTime - downT < 400 && abs(e.x - downX) < slop && abs(e.y - downY) < slop) {
                        // The look's dial centre and radius are in 1200 units. The fallback uses
                        // dial fractions and a radius of 0.14 of side, which is about 151 px at
                        // side 1080.
                        val cxp = left + (lk?.dx?.div(1200f) ?: dialCX) * side
                        val cyp = top + (lk?.dy?.div(1200f) ?: dialCY) * side
                        val r = (lk?.r?.div(1200f) ?: 0.14f) * side   // радиус зоны тапа
                        // Compares squared distances, so no square root is needed.
                        if ((e.x - cxp) * (e.x - cxp) + (e.y - cyp) * (e.y - cyp) < r * r) {
                            try { startActivity(Intent(this@KukushkaWallpaper, AlarmOpenActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
                        }
                    }
                }
            }
        }
        private var downX = 0f; private var downY = 0f; private var downT = 0L

        private fun build() {
            if (width <= 0 || height <= 0) return
            // Decodes the bundled drawables only once per engine.
            if (img == null) {
                img = res(R.drawable.kuk_wall_base)
                pend = res(R.drawable.kuk_wall_pend)
                lidL = res(R.drawable.kuk_lid_l); lidR = res(R.drawable.kuk_lid_r)
                eyeL = res(R.drawable.kuk_eye_l); eyeR = res(R.drawable.kuk_eye_r)
                iris = res(R.drawable.kuk_iris)
            }
            // Prefers the look's base frame. Without any base it leaves the geometry and
            // background untouched.
            val base = lBase ?: img ?: return   // кадр мастера, иначе запасной
            // на экране блокировки кадр ниже
            val curToInt = if (lockedNow) 0.30f else 0.06f
            side = min(width.toFloat(), height * (1f - curToInt)); left = (width - side) / 2f; top = height * curToInt

            // склеиваем экранный фон один раз: растянутое размытое поле + кадр с растворёнными краями
            bg?.recycle()
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            // размытие: ужимаем до 6×6 и растягиваем обратно, берём нижнюю половину
            val s24 = Bitmap.createScaledBitmap(base, 24, 24, true)
            val s6 = Bitmap.createScaledBitmap(s24, 6, 6, true)
            val s96 = Bitmap.createScaledBitmap(s6, 96, 96, true)
            c.drawBitmap(s96, Rect(0, 48, 96, 96), RectF(0f, 0f, width.toFloat(), height.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
            // A translucent black wash darkens the blurred field under the clock.
            c.drawColor(0x33000000)
            s24.recycle(); s6.recycle(); s96.recycle()

            // --- кадр часов в отдельном слое, края растворяем маской DST_IN ---
            val dst = RectF(left, top, left + side, top + side)
            val layerRect = RectF(left, top, left + side, top + side)
            // The offscreen layer makes the DST_IN masks below fade only the clock frame, not the
            // blurred field beneath it.
            val watchLayer = c.saveLayer(layerRect, null)
            c.drawBitmap(base, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
            val edgePct = 0.04f
            val edgeWPct = 0.06f
            val dm = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
            // низ: последние 4% стороны уходят в прозрачность
            dm.shader = LinearGradient(0f, top + side * (1f - edgePct), 0f, top + side, 0xFF000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
            c.drawRect(left, top + side * (1f - edgePct), left + side, top + side, dm)
            // бока — по 6% стороны, если кадр уже экрана
            if (side < width - 2) {
                val fw = side * edgeWPct
                dm.shader = LinearGradient(left, 0f, left + fw, 0f, 0x00000000, 0xFF000000.toInt(), Shader.TileMode.CLAMP)
                c.drawRect(left, top, left + fw, top + side, dm)
                dm.shader = LinearGradient(left + side - fw, 0f, left + side, 0f, 0xFF000000.toInt(), 0x00000000, Shader.TileMode.CLAMP)
                c.drawRect(left + side - fw, top, left + side, top + side, dm)
            }
            // Restoring composites the masked frame onto the blurred field.
            c.restoreToCount(watchLayer)
            bg = b
        }

        // доли квадрата часов —> экранные координаты
        private fun toScreen(r: RectF) = RectF(
            left + r.left * side, top + r.top * side,
            left + r.right * side, top + r.bottom * side
        )

        // стрелка из центра под углом ang, с хвостом tail
        private fun hand(c: Canvas, cx: Float, cy: Float, ang: Double, len: Float, tail: Float, p: Paint) {
            // Angle 0 points up and increases clockwise, because dy is negative cosine. For ang =
            // π/2, dx = 1 and dy = 0, so the hand points to 3 o'clock, with its tail reaching the
            // same way behind the centre.
            val dx = sin(ang).toFloat(); val dy = -cos(ang).toFloat()
            c.drawLine(cx - dx * tail, cy - dy * tail, cx + dx * len, cy + dy * len, p)
        }

        // белок + зрачок поверх него (SRC_ATOP)
        private fun eye(c: Canvas, white: Bitmap?, box: RectF, ctr: PointF) {
            // Does nothing if either the white or the iris bitmap is missing.
            white ?: return; val iris = iris ?: return
            val w = toScreen(box)
            // The layer is bounded to the eye box, so SRC_ATOP clips the iris to the white's shape
            // only.
            val mark = c.saveLayer(w, null)
            c.drawBitmap(white, null, w, fp)
            // Gaze is applied in 1200ths of side. At side 1080, lookX = 16 shifts the iris by 14.4
            // px.
            val ix = left + (ctr.x + lookX / 1200f) * side
            val iy = top + (ctr.y + lookY / 1200f) * side
            val half = IRIS_HALF * side
            c.drawBitmap(iris, null, RectF(ix - half, iy - half, ix + half, iy + half), atop)
            c.restoreToCount(mark)
        }

        // глаз шаблона: белок, поверх него зрачок или веко
        private fun lookEye(c: Canvas, lk: KukushkaLooks.Look, n: Int, blink: Boolean) {
            // Box and iris values are in 1200 units, and k converts them to pixels.
            val e = lk.eyes.getOrNull(n) ?: return
            val ew = lEye[n] ?: return; val iw = lIris[n] ?: return
            val k = side / 1200f
            val w = RectF(left + e.box[0] * k, top + e.box[1] * k, left + e.box[2] * k, top + e.box[3] * k)
            val layer = c.saveLayer(w, null)
            c.drawBitmap(ew, null, w, fp)
            if (blink) {
                c.drawRect(w, lid.apply { color = e.lid })   // веко в цвет кожи в прорези
            } else {
                // lookX/16 and lookY/4 normalize the gaze ranges to about ±1, then scale by the
                // look's mx and my. With lookX = 16 and mx = 10 the iris shifts 10 units.
                // iris[0..1] is the top-left corner and iris[2] is the size.
                val ix = (e.iris[0] + lookX / 16f * lk.mx) * k
                val iy = (e.iris[1] + lookY / 4f * lk.my) * k
                val s = e.iris[2] * k
                c.drawBitmap(iw, null, RectF(left + ix, top + iy, left + ix + s, top + iy + s), atop)
            }
            c.restoreToCount(layer)
        }

        // Any failure querying the keyguard counts as unlocked.
        private fun isLocked(): Boolean = runCatching {
            (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        }.getOrDefault(false)

        private val frameRunner = object : Runnable {
            override fun run() {
                draw()
                // Rescheduling stops by itself once visible turns false.
                if (visible) handler.postDelayed(this, 66)   // ~15 кадров/с
            }
        }

        // отрисовать кадр, ошибки глотаем
        fun draw() = try { draw0() } catch (_: Throwable) {}

        private fun draw0() {
            // The order matters. A lock change rebuilds, loadLook may drop bg, and the null check
            // then rebuilds, so the stamped background always matches the current state.
            val holder = surfaceHolder ?: return
            // заблокированы / разблокированы — перекладываем фон
            val nowLocked = isLocked()
            if (nowLocked != lockedNow) { lockedNow = nowLocked; build() }
            loadLook()   // подхватить сменившийся шаблон
            // фон сброшен — собрать заново
            if (bg == null) build()
            // Tries a hardware canvas first, then a software one. It skips the frame if neither
            // can be locked.
            val c = runCatching { holder.lockHardwareCanvas() }.getOrNull()
                ?: runCatching { holder.lockCanvas() }.getOrNull()
                ?: return
            try {
                bg?.let { c.drawBitmap(it, 0f, 0f, null) }

                val now = System.currentTimeMillis()
                val lk = lk
                if (lk == null) {
                    // маятник — только в запасном скине: качание ±7° с периодом 1.2 с
                    pend?.let {
                        val px = left + pivX * side; val py = top + pivY * side
                        // now % 1200 traces one full sine period per 1.2 s. At 300 ms into the
                        // cycle the swing is +7°.
                        val swing = 7.0 * sin(2 * PI * (now % 1200) / 1200.0)
                        c.save(); c.rotate(swing.toFloat(), px, py)
                        c.drawBitmap(it, null, toScreen(PEND), Paint(Paint.FILTER_BITMAP_FLAG))
                        c.restore()
                    }
                }

                // Fractional seconds feed the minutes, and minutes feed the hours, so the hands
                // move continuously. At 3:30:00, h = 3.5 and the hour angle is 105°.
                val cal = Calendar.getInstance()
                val s = cal.get(Calendar.SECOND) + cal.get(Calendar.MILLISECOND) / 1000.0
                val m = cal.get(Calendar.MINUTE) + s / 60.0
                val h = (cal.get(Calendar.HOUR) + m / 60.0)   // HOUR = 12-часовой, скейл 30°
                // стрелки: у мастера своя ось, у запасного — центр циферблата
                val cx: Float; val cy: Float; val r: Float
                if (lk != null) {
                    cx = left + lk.dx / 1200f * side; cy = top + lk.dy / 1200f * side
                    r = lk.r / 1200f * side
                    lhand.color = lk.hands; lcap.color = lk.hands   // под скин стрелок
                    lhand.strokeWidth = r * 0.075f
                    hand(c, cx, cy, 2 * PI * h / 12, r * 0.44f, r * 0.08f, lhand)
                    lhand.strokeWidth = r * 0.048f
                    hand(c, cx, cy, 2 * PI * m / 60, r * 0.64f, r * 0.10f, lhand)
                    red.strokeWidth = r * 0.02f
                    hand(c, cx, cy, 2 * PI * s / 60, r * 0.70f, r * 0.14f, red)
                    c.drawCircle(cx, cy, r * 0.085f, lcap)
                    // red switches to FILL just for the centre dot. The next line restores STROKE
                    // because the same paint draws the second hand on the next frame.
                    red.style = Paint.Style.FILL; c.drawCircle(cx, cy, r * 0.035f, red)
                    red.style = Paint.Style.STROKE
                } else {
                    cx = left + dialCX * side; cy = top + dialCY * side
                    gold.strokeWidth = side * 0.012f
                    hand(c, cx, cy, 2 * PI * h / 12, side * 0.072f, side * 0.012f, gold)
                    gold.strokeWidth = side * 0.0075f
                    hand(c, cx, cy, 2 * PI * m / 60, side * 0.104f, side * 0.014f, gold)
                    red.strokeWidth = side * 0.003f  // секундная — тонкая
                    hand(c, cx, cy, 2 * PI * s / 60, side * 0.112f, side * 0.020f, red)
                    c.drawCircle(cx, cy, side * 0.011f, cap)
                }

                // куранты: пока поёт — глаза вверх и короткое моргание на каждое откукование
                if (Kukushka.singCalls > 0 && now - Kukushka.singFrom < Kukushka.singCalls * 800L) {
                    targetX = 0f; targetY = -4f
                    if ((now - Kukushka.singFrom) % 800L in 380L..520L) blinkUntil = now + 40L
                } else if (now >= nextLook) {
                    // Cases 0 and 1 look straight ahead. The other five cases pick sideways, up,
                    // down or free gaze targets within ±16 horizontally and ±4 vertically.
                    when (rnd.nextInt(7)) {
                        0, 1 -> { targetX = 0f; targetY = 0f }            // прямо — 2/7
                        2 -> { targetX = -16f; targetY = rnd.nextInt(7) - 3f }
                        3 -> { targetX = 16f; targetY = rnd.nextInt(7) - 3f }
                        4 -> {   // поднять глаза
                            targetX = (rnd.nextInt(25) - 12).toFloat(); targetY = -4f
                        }
                        5 -> {   // опустить глаза
                            targetX = (rnd.nextInt(25) - 12).toFloat(); targetY = 4f
                        }
                        else -> { targetX = (rnd.nextInt(33) - 16).toFloat(); targetY = (rnd.nextInt(9) - 4).toFloat() }
                    }
                    // The next gaze change comes 1.2 to just under 4.0 s later.
                    nextLook = now + 1200L + rnd.nextInt(2800)
                }
                // Each frame covers 30% of the remaining distance. From 0 toward 16, lookX goes
                // 4.8, then 8.16, then 10.7.
                lookX += (targetX - lookX) * 0.3f
                lookY += (targetY - lookY) * 0.3f

                if (lk == null) {
                    // глаза + зрачки — только в запасном скине
                    eye(c, eyeL, EYE_L, IRIS_L)
                    eye(c, eyeR, EYE_R, IRIS_R)
                }

                // моргание: первое через 2500, дальше через 3000+rnd(4000)
                if (nextBlink == 0L) nextBlink = now + 2500L
                // Each blink lasts 160 ms. The next one is scheduled 3.0 to just under 7.0 s
                // later.
                if (now >= nextBlink) { blinkUntil = now + 160L; nextBlink = now + 3000L + rnd.nextInt(4000) }
                if (lk != null) {
                    // lookEye draws either the iris or the filled lid. In the fallback skin the
                    // irises are already drawn, and the lid bitmaps only cover them during a
                    // blink.
                    for (i in 0..1) lookEye(c, lk, i, now < blinkUntil)   // lid — заливкой, без картинки
                } else if (now < blinkUntil) {
                    val p = Paint(Paint.FILTER_BITMAP_FLAG)
                    lidL?.let { c.drawBitmap(it, null, toScreen(LID_L), p) }
                    lidR?.let { c.drawBitmap(it, null, toScreen(LID_R), p) }
                }
            } finally {
                // Posting in finally releases the locked canvas even when drawing throws.
                try { holder.unlockCanvasAndPost(c) } catch (_: Throwable) {}
            }
        }
    }

    companion object {
        /**
         * Opens the system preview for this component. If starting that activity throws, it falls
         * back to the general live-wallpaper chooser, and a failure there is ignored.
         */
        fun set(c: android.content.Context) {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(c, KukushkaWallpaper::class.java))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val opened = runCatching { c.startActivity(intent) }.isSuccess
            // не открылось — общий список живых обоев
            if (!opened) runCatching {
                c.startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
