/*
 * Chooses a weather effect and paints it in layers over and around a face on a Canvas. now() turns
 * a weather reading, or a running demo step set by nextDemo(), into an effect plus a night flag,
 * and draw() renders that pair each frame using face geometry in units of side. draw() rebuilds
 * its particles only when the canvas size changes, tints the background, and adds stars and glows
 * at night. It also keeps a pool of drops stuck to the face that wipers sweep off, then adds
 * falling rain or snow and storm flashes. The Paint and the particle lists are shared between
 * calls, so each step leaves state behind for the next.
 */
package com.telvenix.zhorik

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.Calendar
import java.util.Random
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Погода вокруг лица + ручной демо-режим.
class NikolaWeather {

    enum class Fx { SUN, CLEAR_NIGHT, CLOUD, FOG, DRIZZLE, RAIN, SHOWER, STORM, SNOW }

    /**
     * Shared by every drawing step; each gradient step sets shader back to null so later solid
     * fills don't reuse the previous gradient.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    // ── Демо-режим ──
    private val DEMO = listOf(Fx.SUN, Fx.CLOUD, Fx.RAIN, Fx.SHOWER,
                              Fx.SNOW, Fx.STORM, Fx.FOG, Fx.CLEAR_NIGHT)
    /**
     * Starts at -1 so the first nextDemo() call lands on index 0.
     */
    private var demoI = -1
    var demo: Fx? = null
    var demoUntil = 0L
    var demoNight = false

    fun nextDemo(): String {
        // Cycles through DEMO.size + 1 slots; the extra slot (index 8) turns the demo off and
        // returns an empty label.
        demoI = (demoI + 1) % (DEMO.size + 1)
        if (demoI == DEMO.size) { demo = null; demoNight = false; demoUntil = 0; return "" }
        // Night is forced for CLEAR_NIGHT and for odd indices other than SUN, so CLOUD (1), SHOWER
        // (3) and STORM (5) run as night while RAIN (2) runs as day.
        demo = DEMO[demoI]; demoNight = demo == Fx.CLEAR_NIGHT || (demoI % 2 == 1 && demo != Fx.SUN)
        // Each demo step lasts 20 seconds, after which now() falls back to real weather.
        demoUntil = System.currentTimeMillis() + 20_000
        return label(demo!!, demoNight)
    }
    /**
     * The night suffix is skipped for CLEAR_NIGHT, whose text already says night.
     */
    fun label(f: Fx, night: Boolean) = when (f) {
        Fx.SUN -> "☀ Солнце"; Fx.CLEAR_NIGHT -> "🌙 Ясная ночь"
        Fx.CLOUD -> "☁ Пасмурно"; Fx.FOG -> "🌫 Туман"
        Fx.DRIZZLE -> "🌦 Морось"; Fx.RAIN -> "🌧 Дождь"
        Fx.SHOWER -> "🌧 Ливень"; Fx.STORM -> "⛈ Гроза"
        Fx.SNOW -> "❄ Снег" } + (if (night && f != Fx.CLEAR_NIGHT) " · ночь" else "")

    fun now(n: Pogoda.Now?): Pair<Fx, Boolean> {
        // An active demo wins until demoUntil passes; after that demo is cleared so it isn't
        // checked again.
        demo?.let { if (System.currentTimeMillis() < demoUntil) return it to demoNight }
        demo = null
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Trusts the reading's day flag only if n.at is under three hours old; otherwise day means
        // 07:00–18:59 local time.
        val day = if (n != null && System.currentTimeMillis() - n.at < 3 * 3600_000L) n.day
                  else (h in 7..18)
        // Without a reading the effect is just sun by day or clear night.
        n ?: return (if (day) Fx.SUN else Fx.CLEAR_NIGHT) to !day
        // Codes not listed fall back to CLOUD; only codes 0 and 1 depend on day.
        val f = when (n.code) {
            0, 1 -> if (day) Fx.SUN else Fx.CLEAR_NIGHT
            2, 3 -> Fx.CLOUD
            45, 48 -> Fx.FOG
            51, 53, 55, 56, 57 -> Fx.DRIZZLE
            61, 63, 66 -> Fx.RAIN
            65, 67, 80, 81, 82 -> Fx.SHOWER
            71, 73, 75, 77, 85, 86 -> Fx.SNOW
            95, 96, 99 -> Fx.STORM
            else -> Fx.CLOUD
        }
        // The second value is true at night.
        return f to !day
    }

    /**
     * The same five effects that draw() treats as rainy, with drops on the face and wiper sweeps.
     */
    fun animated(f: Fx) = f in setOf(Fx.DRIZZLE, Fx.RAIN, Fx.SHOWER, Fx.STORM, Fx.SNOW)

    // ── Анимация ──
    private class Drop(var x: Float, var y: Float, var len: Float, var sp: Float)
    /**
     * ph is the sideways sway phase in radians, advanced by draw().
     */
    private class Flake(var x: Float, var y: Float, var r: Float, var sp: Float, var ph: Float)
    private val rnd = Random()
    private var falling = ArrayList<Drop>()
    private var flakes = ArrayList<Flake>()
    /**
     * Holds the size of the last setup, so particles are rebuilt only when the canvas size
     * changes.
     */
    private var sizeKey = ""
    /**
     * Time origin for the wiper phase and the star twinkle.
     */
    private val t0 = System.currentTimeMillis()
    private var flashUntil = 0L
    /**
     * Zero means the first STORM frame schedules a flash at once.
     */
    private var nextFlash = 0L

    private fun setup(w: Int, h: Int) {
        val k = "$w|$h"; if (k == sizeKey) return; sizeKey = k
        // For h = 1000 a drop is 25–55 px long and falls 18–30 px per frame before the effect's
        // speed factor.
        falling = ArrayList((0 until 140).map {
            Drop(rnd.nextFloat() * w, rnd.nextFloat() * h,
                 h * (0.025f + rnd.nextFloat() * 0.03f), h * (0.018f + rnd.nextFloat() * 0.012f)) })
        flakes = ArrayList((0 until 110).map {
            Flake(rnd.nextFloat() * w, rnd.nextFloat() * h,
                  w * (0.003f + rnd.nextFloat() * 0.006f), h * (0.0012f + rnd.nextFloat() * 0.0025f),
                  rnd.nextFloat() * 6.28f) })
        // Each star is [x, y, radius, twinkle phase], kept in the top 45% of the height.
        stars = (0 until 60).map { floatArrayOf(rnd.nextFloat() * w, rnd.nextFloat() * h * 0.45f,
                                                0.6f + rnd.nextFloat() * 1.8f, rnd.nextFloat() * 6.28f) }
        // Beads hold pixel positions from the old size, so they are dropped on resize.
        beads.clear()
    }
    private var stars: List<FloatArray> = emptyList()

    // ── Дворники ──
    class Bead(val x: Float, val y: Float, val r: Float)
    /**
     * Set by the caller; draw() sweeps beads with it only when the angle is above 1 degree.
     */
    @JvmField var browPiv: FloatArray? = null     // [leftX, leftY, rightX, rightY, length, angleDeg]
    var browsDrawn = false                      // нарисованы ли дворники на самом теле
    private val beads = ArrayList<Bead>()

    fun getBrowPiv() = browPiv
    fun setBrowPiv(pv: FloatArray?) { browPiv = pv }

    // a — абсолютный угол, f — длина дворника
    private fun wiper(c: Canvas, pv: FloatArray, a: Float, f: Float, s: Float) {
        // The tip lies f away from pivot pv[0], pv[1] in direction a (radians); only the first two
        // entries of pv are read.
        val tx = pv[0] + cos(a) * f; val ty = pv[1] + sin(a) * f
        p.strokeCap = Paint.Cap.ROUND
        p.color = 0xFF15171A.toInt(); p.strokeWidth = 0.011f * s
        c.drawLine(pv[0], pv[1], tx, ty, p)                                  // палка
        p.color = 0xFF2A2D31.toInt(); p.strokeWidth = 0.006f * s
        // The sleeve starts at 12% of the length, so the thicker rod shows near the pivot.
        val f1 = pv[0] + cos(a) * f * 0.12f; val f2 = pv[1] + sin(a) * f * 0.12f
        c.drawLine(f1, f2, tx, ty, p)                                        // рукав
        // The highlight sits 0.3% of s higher. The round cap and the last stroke width stay on the
        // shared p.
        p.color = 0x55FFFFFF; p.strokeWidth = 0.002f * s                     // блик
        c.drawLine(f1, f2 - 0.003f * s, tx, ty - 0.003f * s, p)
        p.color = 0xFF0E0F11.toInt(); c.drawCircle(pv[0], pv[1], s * 0.012f, p)
    }

    // текущая фаза дворников 0..1, период зависит от погоды
    fun phase(fx: Fx): Float {
        // Effects without wipers return 0, which means no sweep.
        val per = when (fx) { Fx.DRIZZLE -> 4.5f; Fx.RAIN -> 1.6f
                              Fx.SHOWER, Fx.STORM -> 1.1f; Fx.SNOW -> 3.2f; else -> return 0f }
        val ph = ((System.currentTimeMillis() - t0) / 1000f) % per
        val on = 1.1f
        // Each period opens with a 1.1 s sine half-wave from 0 up to 1 and back, then rests at 0.
        // For RAIN, 0.55 s gives 1 and 1.3 s gives 0. SHOWER and STORM have a period equal to 1.1
        // s, so they never rest.
        return if (ph < on) sin(ph / on * PI.toFloat()) else 0f
    }

    /**
     * gx, eye, hood and halfW are scaled by side and offset by left/top, so they are fractions of
     * side. Particle motion advances per call, so speed follows the redraw rate.
     */
    fun draw(c: Canvas, w: Int, h: Int, fx: Fx, night: Boolean,
             left: Float, top: Float, side: Float, gx: Float,
             eye: Float, hood: Float, halfW: Float) {
        setup(w, h)
        val now = System.currentTimeMillis()
        val t = (now - t0) / 1000f
        val wf = w.toFloat(); val hf = h.toFloat()

        when (fx) {
            Fx.SUN -> {
                p.shader = RadialGradient(wf * 0.88f, hf * 0.05f, wf * 0.9f,
                    intArrayOf(0x66FFE7A0, 0x22FFC060, 0x00000000),
                    floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, wf, hf, p); p.shader = null
            }
            Fx.CLOUD -> { p.color = 0x40606870; c.drawRect(0f, 0f, wf, hf, p) }
            Fx.FOG -> {
                p.shader = LinearGradient(0f, 0f, 0f, hf,
                    intArrayOf(0x66D8DDE2, 0x88C8CED4.toInt(), 0x55B0B8C0),
                    null, Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, wf, hf, p); p.shader = null
            }
            Fx.DRIZZLE, Fx.RAIN, Fx.SHOWER, Fx.STORM -> {
                p.color = if (fx == Fx.DRIZZLE) 0x40404850 else 0x60303840
                c.drawRect(0f, 0f, wf, hf, p)
            }
            Fx.SNOW -> { p.color = 0x30B8C4D0; c.drawRect(0f, 0f, wf, hf, p) }
            else -> {}
        }

        // ── Ночь: затемнение, звёзды и луна ──
        if (night) {
            // Dims everything drawn so far with translucent dark blue.
            p.color = 0x8C06102A.toInt(); c.drawRect(0f, 0f, wf, hf, p)
            if (fx == Fx.CLEAR_NIGHT || fx == Fx.SUN) {
                for (s in stars) {
                    // Alpha swings from 30 to 250 around 140 and is clamped to at least 40, so
                    // stars never vanish.
                    p.color = Color.argb((140 + 110 * sin(t * 1.7f + s[3])).toInt().coerceIn(40, 255), 255, 255, 240)
                    c.drawCircle(s[0], s[1], s[2], p)
                }
                // небольшая «луна» (не на весь экран, чтоб не давила)
                val mx = wf * 0.84f; val my = hf * 0.07f; val mr = wf * 0.16f
                p.shader = RadialGradient(mx, my, mr,
                    intArrayOf(0xFFFFF6D8.toInt(), 0x55FFF0C0, 0x00000000),
                    floatArrayOf(0f, 0.25f, 1f), Shader.TileMode.CLAMP)
                c.drawCircle(mx, my, mr, p); p.shader = null
            }
            // два мягких световых пятна на лице
            val glowY = top + (hood + 0.13f) * side
            // The glows sit 0.3 side either side of gx and 0.13 side below hood.
            for (dx in floatArrayOf(-0.3f, 0.3f)) {
                val glowX = left + (gx + dx) * side; val glowR = side * 0.13f
                p.shader = RadialGradient(glowX, glowY, glowR,
                    intArrayOf(0x99FFF4C8.toInt(), 0x33FFE8A0, 0x00000000),
                    floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
                c.drawCircle(glowX, glowY, glowR, p); p.shader = null
            }
        }

        val rainy = fx in listOf(Fx.DRIZZLE, Fx.RAIN, Fx.SHOWER, Fx.STORM, Fx.SNOW)

        // точки опоры дворников
        val browY = top + hood * side
        val gapS = hood - eye
        // Example: halfW 0.3, hood 0.35 and eye 0.3 give min(0.285, 0.15), so the arc is 0.15
        // side.
        val arc = min(halfW * 0.95f, 0.10f + gapS) * side
        // Pivots sit at 92% of the half width out from the centre, at brow level.
        val haL = floatArrayOf(left + (gx - 0.92f * halfW) * side, browY)
        val haR = floatArrayOf(left + (gx + 0.92f * halfW) * side, browY)
        val ph = phase(fx)
        // Sweep angle in radians: 0 at rest, largest when the phase is 1.
        val browAng = ph * 1.4765486f

        // добавляем капли на лицо и убираем смахнутые дворниками
        if (rainy) {
            // Beads are added per frame, and the pool is capped at 160.
            val perF = when (fx) { Fx.DRIZZLE -> 1; Fx.RAIN -> 3
                                   Fx.SHOWER, Fx.STORM -> 5; else -> 2 }
            repeat(perF) { if (beads.size < 160) {
                val u = rnd.nextFloat()
                // x spans ±95% of halfW around gx; y spans from eye − 0.06 to hood − 0.01 side.
                beads.add(Bead(left + (gx + (u * 2 - 1) * halfW * 0.95f) * side,
                               top + (eye - 0.06f + rnd.nextFloat() * (hood - eye + 0.05f)) * side,
                               (0.004f + rnd.nextFloat() * 0.006f) * side))
            } }
            val bp = browPiv
            // External pivots win only above 1 degree; otherwise the built-in phase clears beads,
            // and only while it is sweeping.
            if (bp != null && bp[5] > 1f) {
                // дворники заданы снаружи: смахивают веерную зону, которую прошли (радиус <= длины)
                val swA = Math.toRadians(bp[5].toDouble()).toFloat()
                val reach = bp[4] * 1.05f
                // Screen y points down, so the left fan opens from straight left toward down and
                // the right fan from straight right toward down. Each reaches up to swA and 105%
                // of the length.
                beads.removeAll { b ->
                    (hypot(b.x - bp[0], b.y - bp[1]) <= reach &&
                        PI.toFloat() - atan2(b.y - bp[1], b.x - bp[0]) in 0f..swA) ||
                    (hypot(b.x - bp[2], b.y - bp[3]) <= reach &&
                        atan2(b.y - bp[3], b.x - bp[2]) in 0f..swA)
                }
            } else if (ph > 0.02f) {
                // текущая фаза смахивания, тем же веером
                beads.removeAll { b ->
                    (hypot(b.x - haL[0], b.y - haL[1]) <= arc * 1.03f &&
                        -atan2(b.y - haL[1], b.x - haL[0]) in 0f..browAng) ||
                    (hypot(b.x - haR[0], b.y - haR[1]) <= arc * 1.03f &&
                        atan2(b.y - haR[1], b.x - haR[0]) + PI.toFloat() in 0f..browAng)
                }
            }
            for (b in beads) {
                // Snow beads are opaque white; rain beads are a faint disc with a brighter
                // highlight up and to the left.
                if (fx == Fx.SNOW) { p.color = 0xE6FFFFFF.toInt(); c.drawCircle(b.x, b.y, b.r * 1.1f, p) }
                else {
                    p.color = 0x55FFFFFF; c.drawCircle(b.x, b.y, b.r, p)
                    p.color = 0xAAFFFFFF.toInt()
                    c.drawCircle(b.x - b.r * 0.3f, b.y - b.r * 0.35f, b.r * 0.35f, p)
                }
            }
        } else beads.clear()

        // пока дворники не нарисованы на теле — полупрозрачный веер смахивания
        if (rainy && ph > 0.02f && !browsDrawn) {
            p.color = 0x14FFFFFF
            val a6 = Math.toDegrees(browAng.toDouble()).toFloat()
            // Arc angles are in degrees, clockwise from +x: the left fan spans −a6 to 0 and the
            // right fan 180 to 180+a6.
            c.drawArc(RectF(haL[0] - arc, haL[1] - arc, haL[0] + arc, haL[1] + arc),
                      -a6, a6, true, p)
            c.drawArc(RectF(haR[0] - arc, haR[1] - arc, haR[0] + arc, haR[1] + arc),
                      180f, a6, true, p)
        }

        when (fx) {
            Fx.DRIZZLE, Fx.RAIN, Fx.SHOWER, Fx.STORM -> {
                // Only the first count of the 140 drops move; the rest stay frozen until a heavier
                // effect uses them.
                val count = when (fx) { Fx.DRIZZLE -> 45; Fx.RAIN -> 90; else -> 140 }
                val sp = if (fx == Fx.DRIZZLE) 0.6f else if (fx == Fx.RAIN) 1.0f else 1.35f
                p.strokeWidth = max(1.5f, wf * 0.0022f)
                p.strokeCap = Paint.Cap.ROUND
                // штрихи капель
                p.color = if (night) 0x70B8C8E0 else 0x80E8F0FF.toInt()
                for (i in 0 until count) {
                    val d = falling[i]
                    // Drops drift left by 18% of their fall.
                    d.y += d.sp * sp; d.x -= d.sp * sp * 0.18f
                    // Drops respawn just above the top with x up to 1.1 w, which makes up for the
                    // leftward drift.
                    if (d.y > hf) { d.y = -d.len; d.x = rnd.nextFloat() * wf * 1.1f }
                    c.drawLine(d.x, d.y, d.x + d.len * 0.18f,
                               d.y - d.len * (if (fx == Fx.DRIZZLE) 0.5f else 1.0f), p)
                }
            }
            Fx.SNOW -> {
                p.color = 0xF0FFFFFF.toInt()
                for (f in flakes) {
                    f.y += f.sp; f.ph += 0.03f
                    f.x += sin(f.ph) * wf * 0.0012f
                    // Flakes respawn two radii above the top at a random x.
                    if (f.y > hf) { f.y = -f.r * 2; f.x = rnd.nextFloat() * wf }
                    c.drawCircle(f.x, f.y, f.r, p)
                }
                // белая шапка снега на лбу с мягким затуханием вниз — без резкого края
                p.shader = LinearGradient(0f, browY, 0f, browY + side * 0.05f,
                    intArrayOf(0xEEFFFFFF.toInt(), 0x00FFFFFF), null, Shader.TileMode.CLAMP)
                // The cap is 1.25 halfW each side of gx. It starts 0.012 side below browY, so its
                // top edge is already partly faded.
                val snW = halfW * 1.25f
                c.drawRect(left + (gx - snW) * side, browY + side * 0.012f,
                           left + (gx + snW) * side, browY + side * 0.060f, p)
                p.shader = null
            }
            else -> {}
        }
        if (fx == Fx.STORM) {
            if (now > nextFlash) {
                // A flash lasts 90–179 ms and the next comes 4–12 s later.
                flashUntil = now + 90 + rnd.nextInt(90).toLong()
                nextFlash = now + 4000 + rnd.nextInt(8000).toLong()
            }
            if (now < flashUntil) {
                p.color = 0x99FFFFFF.toInt(); c.drawRect(0f, 0f, wf, hf, p)
            }
        }
    }
}
