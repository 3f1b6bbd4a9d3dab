/*
 * Draws an animated weather backdrop for the current kind value and lets the phone's tilt and taps
 * on the screen affect it. Assigning kind or resizing the view runs setup, which rebuilds the
 * clouds, raindrops, flakes and stars from a fixed-seed generator. start registers the
 * accelerometer and begins a redraw loop in which each onDraw advances every particle by the
 * elapsed time and then schedules the next frame while running is true. stop ends that loop and
 * the sensor updates. Accelerometer readings go into tiltX and tiltY, and onDraw shifts the sun,
 * clouds, stars, rain and snow by those values. Touches add rings, sparks or a lightning bolt that
 * later frames draw and age.
 */
package com.telvenix.zhorik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.View
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Живое небо — круглые облака (через blur-градиент), звёзды с миганием,
 * дождь/снег, солнечные лучи, луна, молнии. Контент следует наклону
 * телефона, при касании: гроза — молния, дождь — рябь в луже,
 * остальное — искры.
 */
class SkyView(c: Context) : View(c), SensorEventListener {

    /**
     * Each assignment, even of the same value, goes through setup and discards all live particles,
     * touch rings and sparks.
     */
    var kind: Pogoda.Kind = Pogoda.Kind.CLOUD
        set(v) { field = v; setup() }

    /**
     * The fixed seed gives the same sequence of positions each time the view is created.
     */
    private val rnd = Random(7)
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Time of the previous frame. onDraw uses it to get the frame delta, and start resets it.
     */
    private var t0 = System.nanoTime()
    /**
     * Start point for the oscillations: star twinkle, sun pulse, ray rotation, snow sway and fog
     * drift.
     */
    private val tStart = System.nanoTime()

    /**
     * depth lies in 0.4..1.2 and sets scale, speed, opacity and parallax together, so deeper
     * clouds are bigger, faster and move more with tilt.
     */
    private class Cloud(var x: Float, val y: Float, val s: Float, val speed: Float, val depth: Float, val dark: Boolean)
    private class Drop(var x: Float, var y: Float, val len: Float, val v: Float)
    private class Flake(var x: Float, var y: Float, val r: Float, val v: Float, val ph: Float)
    /**
     * A ring whose age is negative is waiting to appear. It is skipped until age passes zero and
     * is removed after 1.1.
     */
    private class Ring(val x: Float, val y: Float, var age: Float)
    private class Spark(var x: Float, var y: Float, val vx: Float, val vy: Float, var age: Float)

    private val clouds = ArrayList<Cloud>()
    private val drops = ArrayList<Drop>()
    private val flakes = ArrayList<Flake>()
    private val rings = ArrayList<Ring>()
    private val sparks = ArrayList<Spark>()
    /**
     * Seconds until the next automatic strike in STORM. setup does not reset it.
     */
    private var nextBolt = 3f
    private var bolt: Path? = null
    /**
     * Brightness of the current bolt, from 1 down to 0. onDraw skips the bolt and the screen flash
     * once it reaches zero.
     */
    private var flash = 0f
    private var stars = FloatArray(0)      // x,y,phase triples

    private var tiltX = 0f
    private var tiltY = 0f
    private var running = false

    private fun night() =
        kind == Pogoda.Kind.MOON || kind == Pogoda.Kind.PART_NIGHT
    private fun rainy() =
        kind == Pogoda.Kind.RAIN || kind == Pogoda.Kind.SHOWER ||
            kind == Pogoda.Kind.DRIZZLE || kind == Pogoda.Kind.STORM

    /**
     * Top, middle and bottom colours of the vertical sky gradient. The moon crescent also reuses
     * the top colour to cut its shadow disc.
     */
    private fun skyColors(): IntArray = when (kind) {
        Pogoda.Kind.SUN -> intArrayOf(0xFF1565C0.toInt(), 0xFF42A5F5.toInt(), 0xFF9AD8FF.toInt())
        Pogoda.Kind.PART_DAY -> intArrayOf(0xFF1E5FA8.toInt(), 0xFF4F94D4.toInt(), 0xFFA9CCEB.toInt())
        Pogoda.Kind.MOON, Pogoda.Kind.PART_NIGHT -> intArrayOf(0xFF050B1F.toInt(), 0xFF0F1E44.toInt(), 0xFF27406E.toInt())
        Pogoda.Kind.STORM -> intArrayOf(0xFF140F22.toInt(), 0xFF2A2440.toInt(), 0xFF46405E.toInt())
        Pogoda.Kind.RAIN, Pogoda.Kind.SHOWER -> intArrayOf(0xFF1D2834.toInt(), 0xFF33424F.toInt(), 0xFF55687A.toInt())
        Pogoda.Kind.DRIZZLE -> intArrayOf(0xFF2E3D4C.toInt(), 0xFF4A5D6F.toInt(), 0xFF7A8C9D.toInt())
        Pogoda.Kind.SNOW -> intArrayOf(0xFF4B6382.toInt(), 0xFF7F99B5.toInt(), 0xFFC9D7E5.toInt())
        Pogoda.Kind.FOG -> intArrayOf(0xFF59636E.toInt(), 0xFF8A949E.toInt(), 0xFFB9C1C8.toInt())
        Pogoda.Kind.CLOUD -> intArrayOf(0xFF3A4A5C.toInt(), 0xFF60738A.toInt(), 0xFF98A8BA.toInt())
    }

    /** Облако из цепочки кругов с размытым радиальным градиентом. */
    private fun makeCloud(dark: Boolean): Bitmap {
        // The bitmap is 420 wide, and onDraw repeats that width to work out the scaled cloud width
        // for wrapping.
        val w = 420
        val h = 220
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val pp = Paint(Paint.ANTI_ALIAS_FLAG)
        pp.maskFilter = BlurMaskFilter(18f, BlurMaskFilter.Blur.NORMAL)
        val blobs = arrayOf(
            floatArrayOf(110f, 130f, 62f), floatArrayOf(190f, 95f, 82f),
            floatArrayOf(280f, 115f, 70f), floatArrayOf(340f, 145f, 50f),
            floatArrayOf(200f, 150f, 70f), floatArrayOf(80f, 160f, 45f),
        )
        for (b in blobs) {
            val cx = b[0]; val cy = b[1]; val r = b[2]
            // The gradient centre is shifted up and left of each circle, so each puff has a lit
            // upper-left side.
            pp.shader = RadialGradient(
                cx - r * 0.3f, cy - r * 0.4f, r * 1.4f,
                if (dark) intArrayOf(0xF0B8C0CA.toInt(), 0xE07A8592.toInt(), 0xC04A5360.toInt())
                else intArrayOf(0xFFFFFFFF.toInt(), 0xF5E8EDF2.toInt(), 0xE0AEB9C6.toInt()),
                null, Shader.TileMode.CLAMP
            )
            c.drawCircle(cx, cy, r, pp)
        }
        return bmp
    }

    private var cloudBmp: Bitmap? = null
    private var darkBmp: Bitmap? = null

    private fun setup() {
        // setup can run before layout, when width and height are still 0. Clamping to 1 keeps the
        // positions finite until onSizeChanged calls setup again.
        val W = width.toFloat().coerceAtLeast(1f)
        val H = height.toFloat().coerceAtLeast(1f)
        // Both cloud bitmaps are built only on the first call and shared by every later setup.
        if (cloudBmp == null) { cloudBmp = makeCloud(false); darkBmp = makeCloud(true) }
        clouds.clear(); drops.clear(); flakes.clear(); rings.clear(); sparks.clear()

        val nClouds = when (kind) {
            Pogoda.Kind.SUN, Pogoda.Kind.MOON -> 1
            Pogoda.Kind.PART_DAY, Pogoda.Kind.PART_NIGHT -> 3
            Pogoda.Kind.FOG -> 4
            else -> 6
        }
        repeat(nClouds) {
            val depth = 0.4f + rnd.nextFloat() * 0.8f
            // Scale grows with depth and view width. With W = 900, depth 0.4 gives 0.88 and depth
            // 1.2 gives 1.44.
            val s = (0.6f + 0.7f * depth) * W / 900f
            clouds.add(
                Cloud(
                    rnd.nextFloat() * W,
                    H * (0.04f + rnd.nextFloat() * 0.32f),
                    s,
                    (6f + 14f * depth),
                    depth,
                    rainy() || kind == Pogoda.Kind.CLOUD && it % 2 == 0
                )
            )
        }
        // The list is drawn in order, so sorting by depth puts the larger, more opaque clouds on
        // top.
        clouds.sortBy { it.depth }

        val nDrops = when (kind) {
            Pogoda.Kind.STORM -> 220
            Pogoda.Kind.RAIN -> 160
            Pogoda.Kind.SHOWER -> 260
            Pogoda.Kind.DRIZZLE -> 90
            else -> 0
        }
        repeat(nDrops) {
            drops.add(Drop(rnd.nextFloat() * W, rnd.nextFloat() * H, 18f + rnd.nextFloat() * 26f, 900f + rnd.nextFloat() * 700f))
        }
        if (kind == Pogoda.Kind.SNOW) repeat(140) {
            flakes.add(Flake(rnd.nextFloat() * W, rnd.nextFloat() * H, 2f + rnd.nextFloat() * 4.5f, 40f + rnd.nextFloat() * 70f, rnd.nextFloat() * 6.28f))
        }
        // 240 floats make 80 stars. Their y values are limited to the upper 55% of the height.
        stars = if (night()) FloatArray(240) { i ->
            when (i % 3) { 0 -> rnd.nextFloat() * W; 1 -> rnd.nextFloat() * H * 0.55f; else -> rnd.nextFloat() * 6.28f }
        } else FloatArray(0)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); setup() }

    fun start() {
        // Without this guard a second call would register the listener again and start a second
        // redraw chain.
        if (running) return
        running = true
        t0 = System.nanoTime()
        // If the sensor service is unavailable or registration throws, the animation still starts
        // and tilt just stays at zero.
        runCatching {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }
        // This draw starts the loop, and onDraw keeps posting the next frame for as long as
        // running is true.
        postInvalidateOnAnimation()
    }

    fun stop() {
        // The frame that is already posted still draws but schedules no successor.
        running = false
        runCatching { (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this) }
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Each reading moves the stored tilt 8% of the way toward it. From 0 with a reading of 5,
        // tiltX becomes 0.4.
        tiltX += (e.values[0] - tiltX) * 0.08f   // сглаживание наклона
        tiltY += (e.values[1] - tiltY) * 0.08f
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only the initial press reacts.
        if (e.action != MotionEvent.ACTION_DOWN) return false
        when {
            kind == Pogoda.Kind.STORM -> strike(e.x)
            rainy() -> repeat(3) {
                // The three rings start at ages 0, -0.12 and -0.24, so they appear one after
                // another around the touch point.
                rings.add(Ring(e.x + rnd.nextFloat() * 40 - 20, e.y + rnd.nextFloat() * 30 - 15, -it * 0.12f))
            }
            else -> repeat(28) {
                // The angle covers a full turn in radians and the speed is 120..380 px/s, which
                // sprays sparks in all directions.
                val a = rnd.nextFloat() * 6.28f
                val v = 120f + rnd.nextFloat() * 260f
                sparks.add(Spark(e.x, e.y, cos(a) * v, sin(a) * v, 0f))
            }
        }
        // Because even ACTION_DOWN returns false, the view does not take the gesture and gets no
        // further events from it.
        return false
    }

    private fun strike(x0: Float) {
        val H = height.toFloat()
        val pth = Path(); var x = x0; var y = 0f
        pth.moveTo(x, y)
        // Each segment moves sideways by up to ±35 and down by 30..70 until it passes 62% of the
        // height. With a height of 0 the path is just its start point.
        while (y < H * 0.62f) { x += rnd.nextFloat() * 70 - 35; y += 30 + rnd.nextFloat() * 40; pth.lineTo(x, y) }
        bolt = pth; flash = 1f
    }

    override fun onDraw(cv: Canvas) {
        val W = width.toFloat(); val H = height.toFloat()
        val now = System.nanoTime()
        // The step is clamped to 0..50 ms, so after a stall or a restart particles advance at most
        // one short step instead of jumping.
        val dt = ((now - t0) / 1e9f).coerceIn(0f, 0.05f)
        t0 = now
        val time = (now - tStart) / 1e9f

        // небо
        p.reset(); p.isAntiAlias = true
        // The shared paint was reset just above, which clears stroke, filter and alpha settings
        // left over from the previous frame.
        p.shader = LinearGradient(0f, 0f, 0f, H, skyColors(), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, W, H, p); p.shader = null

        // звёзды (мигание)
        for (i in stars.indices step 3) {
            val sx = stars[i]; val sy = stars[i + 1]; val ph = stars[i + 2]
            // The sine gives -0.1..1, and the clamp holds the faint end at 0, so alpha runs 0..230
            // and radius 1.4..2.8.
            val tw = (0.45f + 0.55f * sin(time * 2.2f + ph)).coerceAtLeast(0f)
            p.color = Color.argb((230 * tw).toInt(), 255, 250, 220)
            cv.drawCircle(sx - tiltX * 3, sy + tiltY * 2, 1.4f + tw * 1.4f, p)
        }

        // солнце / луна (контент следует наклону)
        val sunX = W * 0.78f - tiltX * 6f
        val sunY = H * 0.14f + tiltY * 4f
        if (kind == Pogoda.Kind.SUN || kind == Pogoda.Kind.PART_DAY) {
            val pulse = 1f + 0.05f * sin(time * 1.6f)
            val r = W * 0.45f * pulse
            p.shader = RadialGradient(sunX, sunY, r,
                intArrayOf(0x99FFE082.toInt(), 0x33FFB300, 0x00FFB300), floatArrayOf(0f, 0.4f, 1f), Shader.TileMode.CLAMP)
            cv.drawCircle(sunX, sunY, r, p); p.shader = null
            // лучи
            p.color = 0x55FFF3C4; p.strokeWidth = W * 0.012f; p.strokeCap = Paint.Cap.ROUND
            repeat(12) { i ->
                val a = time * 0.25f + i * 0.5236f
                val r1 = W * 0.11f; val r2 = (if (i % 2 == 0) 0.2f else 0.16f) * W * pulse
                cv.drawLine(sunX + cos(a) * r1, sunY + sin(a) * r1, sunX + cos(a) * r2, sunY + sin(a) * r2, p)
            }
            p.shader = RadialGradient(sunX - W * 0.03f, sunY - W * 0.03f, W * 0.1f,
                intArrayOf(0xFFFFFDE7.toInt(), 0xFFFFD54F.toInt(), 0xFFFF9800.toInt()), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
            cv.drawCircle(sunX, sunY, W * 0.09f, p); p.shader = null
        } else if (night()) {
            val r = W * 0.3f
            p.shader = RadialGradient(sunX, sunY, r,
                intArrayOf(0x55FFF59D, 0x00FFF59D), null, Shader.TileMode.CLAMP)
            cv.drawCircle(sunX, sunY, r, p); p.shader = null
            p.color = 0xFFFFE9A8.toInt(); cv.drawCircle(sunX, sunY, W * 0.08f, p)
            // A disc in the top sky colour, offset up and right, covers part of the moon and
            // leaves a crescent.
            p.color = skyColors()[0]; cv.drawCircle(sunX + W * 0.045f, sunY - W * 0.03f, W * 0.07f, p)
        }

        // облака (параллакс от наклона + лёгкий дрифт)
        clouds.forEach { cloud ->
            cloud.x += cloud.speed * dt
            val wpx = 420 * cloud.s
            // A cloud wraps only once it is 20% of its width past the right edge, and it comes
            // back fully hidden off the left edge.
            if (cloud.x > W + wpx * 0.2f) cloud.x = -wpx
            val bmp = if (cloud.dark) darkBmp else cloudBmp
            if (bmp != null) {
                cv.save()
                cv.translate(cloud.x - tiltX * 10f * cloud.depth, cloud.y + tiltY * 6f * cloud.depth)
                cv.scale(cloud.s, cloud.s)
                // depth 0.4 gives 190. depth 1.2 would give 270, so it is capped at 255.
                p.alpha = (150 + 100 * cloud.depth).toInt().coerceAtMost(255)
                cv.drawBitmap(bmp, 0f, 0f, p)
                // The alpha is restored so that later colour draws are not dimmed.
                cv.restore(); p.alpha = 255
            }
        }

        // туманные полосы
        if (kind == Pogoda.Kind.FOG) {
            for (i in 0 until 5) {
                val y = H * (0.35f + i * 0.12f)
                // Each band drifts at 12 + 5i px/s and wraps around every view width.
                val off = ((time * (12 + i * 5)) % W)
                p.color = Color.argb(60 + i * 10, 230, 236, 242)
                p.maskFilter = BlurMaskFilter(30f, BlurMaskFilter.Blur.NORMAL)
                cv.drawRoundRect(off - W * 0.6f, y, off + W * 0.9f, y + H * 0.05f, 40f, 40f, p)
                // The blur has to be cleared here, or every later shape in the frame would be
                // blurred too.
                p.maskFilter = null
            }
        }

        // дождь (наклон задаёт ветер) + случайные блики в лужах
        if (drops.isNotEmpty()) {
            p.strokeCap = Paint.Cap.ROUND
            // With a flat phone the slant is 0.18 px sideways per px of fall. Tilt changes it by
            // 0.02 per unit.
            val wind = tiltX * 0.02f + 0.18f
            drops.forEach { dr ->
                dr.y += dr.v * dt
                dr.x += dr.v * dt * wind
                if (dr.y > H) {
                    // About 8% of drops that land leave a ring in the bottom quarter of the
                    // screen.
                    if (rnd.nextFloat() < 0.08f) rings.add(
                        Ring(dr.x, H * (0.75f + rnd.nextFloat() * 0.25f), 0f))
                    // Respawning up to 200 px left of the screen lets the rightward slant carry
                    // drops into view.
                    dr.y = -dr.len; dr.x = rnd.nextFloat() * (W + 200f) - 200f
                }
                p.color = 0x88B3E5FC.toInt()
                p.strokeWidth = if (kind == Pogoda.Kind.DRIZZLE) 1.6f else 2.4f
                // The streak is drawn from the head back along the direction the drop travels.
                cv.drawLine(dr.x, dr.y, dr.x - dr.len * wind, dr.y - dr.len, p)
            }
        }

        // снег (ветер от наклона)
        flakes.forEach { fl ->
            fl.y += fl.v * dt
            // Each flake sways at up to 22 px/s on its own phase, and tilt adds a drift of
            // -40·tiltX px/s.
            fl.x += sin(time * 1.3f + fl.ph) * 22f * dt - tiltX * 4f * dt * 10f
            if (fl.y > H) { fl.y = -6f; fl.x = rnd.nextFloat() * W }
            p.color = 0xE6FFFFFF.toInt()
            cv.drawCircle(fl.x, fl.y, fl.r, p)
        }

        // кольца на лужах
        p.style = Paint.Style.STROKE
        // An explicit iterator allows expired rings to be removed while the list is walked.
        val it = rings.iterator()
        while (it.hasNext()) {
            val r = it.next(); r.age += dt
            if (r.age > 1.1f) { it.remove(); continue }
            if (r.age < 0) continue
            p.strokeWidth = 2f
            p.color = Color.argb((180 * (1.1f - r.age)).toInt(), 200, 235, 255)
            // An ellipse with half-axes 60·age by 18·age. At age 0.5 it is 60 wide, 18 tall and
            // has alpha 108.
            cv.drawOval(r.x - r.age * 60, r.y - r.age * 18, r.x + r.age * 60, r.y + r.age * 18, p)
        }
        p.style = Paint.Style.FILL

        // искры тапа
        val st = sparks.iterator()
        while (st.hasNext()) {
            val sp = st.next(); sp.age += dt
            // Sparks live 1 s. Over that time alpha fades from 255 and radius shrinks from 4.5 to
            // 1.
            if (sp.age > 1f) { st.remove(); continue }
            sp.x += sp.vx * dt; sp.y += sp.vy * dt
            p.color = Color.argb((255 * (1f - sp.age)).toInt(), 255, 236, 150)
            cv.drawCircle(sp.x, sp.y, 3.5f * (1f - sp.age) + 1f, p)
        }

        // молнии (периодически + по тапу)
        if (kind == Pogoda.Kind.STORM) {
            nextBolt -= dt
            // After a strike the next one comes 4 to 10 s later.
            if (nextBolt <= 0f) { strike(W * (0.2f + rnd.nextFloat() * 0.6f)); nextBolt = 4f + rnd.nextFloat() * 6f }
        }
        if (flash > 0f) {
            bolt?.let {
                p.style = Paint.Style.STROKE
                p.strokeJoin = Paint.Join.ROUND
                p.color = Color.argb((255 * flash).toInt(), 255, 253, 231)
                p.strokeWidth = 5f
                // SOLID keeps the line itself sharp and adds a blurred glow around it.
                p.maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.SOLID)
                cv.drawPath(it, p); p.maskFilter = null
                p.style = Paint.Style.FILL
            }
            p.color = Color.argb((110 * flash).toInt(), 235, 240, 255)
            cv.drawRect(0f, 0f, W, H, p)
            // The flash fades at 2.2 per second, so a strike is visible for about 0.45 s.
            flash -= dt * 2.2f
        }

        if (running) postInvalidateOnAnimation()
    }

    /**
     * Accuracy changes are ignored, but the listener interface requires this method.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
