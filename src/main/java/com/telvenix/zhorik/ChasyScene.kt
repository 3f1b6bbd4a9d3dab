/*
 * Renders a weather-themed clock scene as two same-sized RGB_565 bitmaps, drawn with Canvas alone,
 * for showing in turn as a two-frame animation. frames calls draw once per frame index. Draw reads
 * the local clock, picks a time-of-day bucket and paints the sky, stars, sun or moon, weather,
 * face and a dark bottom card in that order, so later layers cover earlier ones. One Paint is
 * shared by all helpers within a frame, and helpers that switch to STROKE set style back to FILL
 * afterwards. Random sources use fixed seeds, so both frames start from the same positions and
 * differ only where the frame index is tested.
 */
package com.telvenix.zhorik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.Calendar
import java.util.Random
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Сцена «Часов» под погоду: без внешних ассетов, рисуется целиком Canvas'ом
 * (небо → светило → погодные элементы → само лицо поверх). Возвращает два
 * кадра, которые отличаются звёздами, лучами солнца, осадками, молнией и бровями.
 */
object ChasyScene {

    /**
     * Produces frame 0 and frame 1 from the same inputs. Each call allocates two fresh w by h
     * bitmaps, so w and h must be positive or Bitmap.createBitmap throws.
     */
    fun frames(c: Context, n: Pogoda.Now?, k: Pogoda.Kind?, w: Int, h: Int): Pair<Bitmap, Bitmap> {
        val a = draw(n, k, w, h, 0)
        val b = draw(n, k, w, h, 1)
        return a to b
    }

    // f — номер кадра (0 или 1)
    private fun draw(n: Pogoda.Now?, k: Pogoda.Kind?, w: Int, h: Int, f: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val cal = Calendar.getInstance()
        // Hour as a fraction in local time, e.g. 14:30 gives 14.5, so the range checks below work
        // at minute resolution.
        val hr = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f
        // The weather's own day flag wins; without data, 07:00 through 20:00 inclusive counts as
        // day.
        val isDay = n?.day ?: (hr in 7f..20f)
        val tod = timeOfDay(hr, isDay)   // 0 ночь, 1 утро, 2 день, 3 вечер

        // небо
        val (top, bot) = skyColors(tod)
        // Vertical gradient from the top colour at y=0 to the bottom colour at y=h; the shader is
        // cleared right after so later plain-colour drawing is not tinted.
        p.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), top, bot, Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = null

        // Stars appear only in the night bucket and are drawn before the moon, whose opaque disc
        // covers any star underneath it.
        if (tod == 0) stars(cv, p, w, h, f)

        // светило
        val sx = w / 2f
        // Centre and radius both scale with h, so the disc stays round whatever the width.
        val sy = h * 0.22f
        val sr = h * 0.125f
        // The choice of sun or moon follows isDay alone, so the dawn and dusk buckets at night
        // still show the moon.
        if (isDay) sun(cv, p, sx, sy, sr, tod, f) else moon(cv, p, sx, sy, sr, tod)

        // погодные элементы
        weather(cv, p, k, w, h, sx, sy, sr, isDay, f)

        // лицо поверх
        face(cv, p, w, h, sx, k, isDay, f, lerp(top, bot, 0.24f))

        // затемняющая карточка в нижней части сцены
        p.shader = null
        // Translucent black rounded card, inset 6% on each side, spanning 47% to 88% of the
        // height; drawn last so it dims the lower face and weather.
        p.color = Color.argb(70, 0, 0, 0)
        cv.drawRoundRect(RectF(w * 0.06f, h * 0.47f, w - w * 0.06f, h * 0.88f), h * 0.06f, h * 0.06f, p)

        return bmp
    }

    /**
     * Maps the timeOfDay bucket to a top and bottom sky colour; any value other than 1, 2 or 3
     * falls through to night.
     */
    private fun skyColors(tod: Int): Pair<Int, Int> = when (tod) {
        1 -> Color.rgb(58, 74, 126) to Color.rgb(233, 154, 92)     // восход: холодный верх, тёплый низ
        3 -> Color.rgb(43, 43, 94) to Color.rgb(217, 94, 60)       // закат
        2 -> Color.rgb(46, 111, 184) to Color.rgb(191, 226, 246)   // день
        else -> Color.rgb(10, 15, 40) to Color.rgb(28, 39, 82)     // ночь
    }

    /**
     * Places 46 stars in the upper 62% of the scene from a fixed seed, drawing three values per
     * star in both frames, so positions match and only brightness differs.
     */
    private fun stars(cv: Canvas, p: Paint, w: Int, h: Int, f: Int) {
        p.shader = null
        val rnd = java.util.Random(1234)
        repeat(46) { i ->
            val x = rnd.nextFloat() * w
            val y = rnd.nextFloat() * h * 0.62f
            var b = rnd.nextFloat()
            // каждая третья звезда ярче во втором кадре, остальные — в первом
            if ((if (i % 3 == 0) 1 else 0) == (if (f == 1) 1 else 0)) b = min(1f, b + 0.5f)
            // Alpha is 110 plus up to 130 from brightness; a boosted star with b=0.8 becomes
            // min(1, 1.3)=1 and gets alpha 240.
            p.color = Color.argb((110 + b * 130).toInt().coerceIn(0, 255), 255, 255, 255)
            // Every seventh star, starting with index 0, is drawn larger.
            cv.drawCircle(x, y, if (i % 7 == 0) 2.2f else 1.2f, p)
        }
    }

    /**
     * Draws the halo, then the rays, then the body, so the body covers the space inside the rays;
     * the morning and evening buckets get the warmer palette.
     */
    private fun sun(cv: Canvas, p: Paint, cx: Float, cy: Float, r: Float, tod: Int, f: Int) {
        val warm = tod == 3 || tod == 1
        val core = if (warm) Color.rgb(255, 200, 110) else Color.rgb(255, 228, 138)
        val edge = if (warm) Color.rgb(242, 138, 60) else Color.rgb(255, 176, 51)
        // The halo fades from the core colour at alpha 90 to transparent at 2.4 radii.
        p.shader = RadialGradient(cx, cy, r * 2.4f, Color.argb(90, Color.red(core), Color.green(core), Color.blue(core)),
            Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, r * 2.4f, p)
        p.shader = null
        p.color = Color.argb(120, Color.red(edge), Color.green(edge), Color.blue(edge))
        p.strokeWidth = r * 0.1f
        // Rays are π/6 (about 0.524 rad) apart; frame 1 turns them by 0.39 rad, most of one step,
        // so the rays visibly jump between frames.
        val rot = if (f == 1) 0.39f else 0f
        repeat(12) { i ->
            val aa = i * (Math.PI / 6) + rot
            // Each ray runs radially from 1.35r to 1.85r, leaving a gap outside the body.
            cv.drawLine(cx + cos(aa).toFloat() * r * 1.35f, cy + sin(aa).toFloat() * r * 1.35f,
                cx + cos(aa).toFloat() * r * 1.85f, cy + sin(aa).toFloat() * r * 1.85f, p)
        }
        // Offsetting the gradient centre up and left by a quarter radius puts the bright spot
        // off-centre on the disc.
        p.shader = RadialGradient(cx - r * 0.25f, cy - r * 0.25f, r * 1.2f, core, edge, Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, r, p)
        p.shader = null
    }

    /**
     * Draws a glow, then a phase disc built pixel by pixel in a separate bitmap, then a faint
     * outline.
     */
    private fun moon(cv: Canvas, p: Paint, cx: Float, cy: Float, r: Float, tod: Int) {
        val phase = moonPhase()
        val term = cos(2 * Math.PI * phase).toFloat()  // 1 в новолуние, -1 в полнолуние
        val waxing = phase < 0.5
        p.shader = RadialGradient(cx, cy, r * 2.2f, Color.argb(70, 220, 228, 255),
            Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cy, r * 2.2f, p)
        p.shader = null
        // Фаза = сечение эллипса. Растущая: освещено правее дуги x = term*√(1-y²).
        // Убывающая: освещено левее дуги x = -term*√(1-y²).
        val lit = Color.rgb(242, 244, 255)
        val dark = Color.rgb(42, 49, 74)
        // Pixel bounding box of the disc; the +1 in the sizes counts both end columns and both end
        // rows.
        val x0 = (cx - r).toInt(); val x1 = (cx + r).toInt()
        val y0 = (cy - r).toInt(); val y1 = (cy + r).toInt()
        val bw = x1 - x0 + 1; val bh = y1 - y0 + 1
        if (bw > 0 && bh > 0) {
            val px = IntArray(bw * bh)
            var i = 0
            var y = y0
            while (y <= y1) {
                // Normalised coordinates: the disc is where nx²+ny²≤1, and half is the disc's
                // half-width on this row.
                val ny = (y - cy) / r
                var x = x0
                while (x <= x1) {
                    val nx = (x - cx) / r
                    if (nx * nx + ny * ny <= 1f) {
                        val half = sqrt(max(0f, 1f - ny * ny))
                        // Worked cases: phase 0.25 gives term 0 and waxing, so pixels with nx>0
                        // (the right half) are lit; phase 0.5 gives term -1 and not waxing, so
                        // nx<half holds across the disc and it is full; phase 0 gives term 1 and
                        // no pixel is strictly beyond the edge, so it is dark.
                        val lit1 = if (waxing) (nx > term * half) else (nx < -term * half)
                        px[i] = if (lit1) lit else dark
                    } else px[i] = Color.TRANSPARENT
                    // i advances once per pixel in row-major order, matching the order of the copy
                    // loop below.
                    i++; x++
                }
                y++
            }
            // ARGB_8888 keeps the corners transparent, so only the round disc covers the sky.
            val bm = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            i = 0
            for (yy in 0 until bh) for (xx in 0 until bw) { bm.setPixel(xx, yy, if (px[i] == Color.TRANSPARENT) Color.TRANSPARENT else px[i]); i++ }
            cv.drawBitmap(bm, x0.toFloat(), y0.toFloat(), null)
            // The temporary bitmap is not kept, so it is freed right after drawing.
            bm.recycle()
        }
        // Faint stroke around the full disc edge, including the dark part; style goes back to FILL
        // for the drawing that follows.
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.03f; p.color = Color.argb(60, 220, 228, 255)
        cv.drawCircle(cx, cy, r, p); p.style = Paint.Style.FILL
    }

    // фаза луны 0..1 от новолуния: 0 ≈ new (тьма), 0.5 ≈ full (диск), >0.5 убывает
    private fun moonPhase(): Double {
        val ref = 947182440000L            // 2000-01-06 18:14 UTC, новолуние
        val syn = 29.530588853
        // Days since the reference, reduced modulo syn. Kotlin's % keeps the dividend's sign, so a
        // clock set before the reference gives a negative d, which the next line corrects.
        val d = ((System.currentTimeMillis() - ref) / 86_400_000.0) % syn
        // Result lies in [0, 1); e.g. 14.765 days into the cycle gives 0.5.
        return (if (d < 0) d + syn else d) / syn
    }

    // ── погода на сцене ───────────────────────────────────────────────────
    private fun weather(cv: Canvas, p: Paint, k: Pogoda.Kind?, w: Int, h: Int, cx: Float, cy: Float, r: Float, isDay: Boolean, f: Int) {
        // A null kind, or any kind not listed, adds nothing to the scene.
        when (k) {
            // A single cloud sits right of and below the disc's centre, leaving part of the disc
            // in view.
            Pogoda.Kind.PART_DAY, Pogoda.Kind.PART_NIGHT -> cloud(cv, p, cx + r * 0.9f, cy + r * 0.5f, r * 1.1f, 230)
            Pogoda.Kind.CLOUD -> { cloud(cv, p, cx - r * 0.3f, cy + r * 0.2f, r * 1.3f, 240); cloud(cv, p, cx + r * 0.8f, cy + r * 0.6f, r * 1.0f, 220) }
            Pogoda.Kind.FOG -> fog(cv, p, w, h)
            Pogoda.Kind.DRIZZLE -> { cloud(cv, p, cx, cy + r * 0.2f, r * 1.3f, 235); rain(cv, p, w, h, 14, f, 2.2f) }
            Pogoda.Kind.RAIN -> { cloud(cv, p, cx, cy + r * 0.2f, r * 1.4f, 240); rain(cv, p, w, h, 26, f, 3.2f) }   // кадр f сдвигает капли — живой дождь
            Pogoda.Kind.SHOWER -> { cloud(cv, p, cx, cy + r * 0.2f, r * 1.5f, 245); rain(cv, p, w, h, 40, f, 4.2f) }
            Pogoda.Kind.SNOW -> { cloud(cv, p, cx, cy + r * 0.2f, r * 1.4f, 240); snow(cv, p, w, h, f) }
            // The bolt appears only in frame 1, starting at the disc's lower edge, and the rain is
            // drawn over it.
            Pogoda.Kind.STORM -> { cloud(cv, p, cx, cy + r * 0.2f, r * 1.5f, 250); if (f == 1) bolt(cv, p, cx, cy + r, h); rain(cv, p, w, h, 30, f, 3.6f) }
            else -> {}
        }
    }

    /**
     * Three overlapping circles on a rounded base, then a darker band along the bottom; s scales
     * every part.
     */
    private fun cloud(cv: Canvas, p: Paint, x: Float, y: Float, s: Float, alpha: Int) {
        p.shader = null
        p.color = Color.argb(alpha, 207, 214, 224)
        cv.drawCircle(x, y, s * 0.5f, p)
        cv.drawCircle(x - s * 0.5f, y + s * 0.12f, s * 0.38f, p)
        cv.drawCircle(x + s * 0.5f, y + s * 0.12f, s * 0.4f, p)
        cv.drawRoundRect(RectF(x - s * 0.7f, y + s * 0.05f, x + s * 0.7f, y + s * 0.45f), s * 0.25f, s * 0.25f, p)
        // The band uses half the cloud's alpha, e.g. 240 becomes 120.
        p.color = Color.argb((alpha * 0.5f).toInt(), 154, 164, 180)
        cv.drawRoundRect(RectF(x - s * 0.7f, y + s * 0.30f, x + s * 0.7f, y + s * 0.48f), s * 0.2f, s * 0.2f, p)
    }

    /**
     * Fixed seed 77 puts drops at the same base spots in each frame; frame 1 moves every drop down
     * by 5% of h.
     */
    private fun rain(cv: Canvas, p: Paint, w: Int, h: Int, n: Int, f: Int, len: Float) {
        p.color = Color.argb(200, 158, 198, 240)
        p.strokeWidth = max(1.5f, w * 0.004f)
        val rnd = java.util.Random(77)
        val shift = if (f == 1) h * 0.05f else 0f
        repeat(n) {
            val x = rnd.nextFloat() * w
            var y = h * 0.45f + (rnd.nextFloat() * h * 0.5f) + shift
            // Wraps drops that pass 95% of h back to the top; with h=400 the base range is
            // 180..380, so a drop at 390 after shifting becomes 10.
            y %= (h * 0.95f)
            // Each drop slants down and left, len wide and 2.4·len tall.
            cv.drawLine(x, y, x - len, y + len * 2.4f, p)
        }
    }

    /**
     * Same placement scheme as rain, with seed 55 and a 4% shift in frame 1; every fourth flake,
     * from index 0, is larger.
     */
    private fun snow(cv: Canvas, p: Paint, w: Int, h: Int, f: Int) {
        p.shader = null
        p.color = Color.argb(235, 255, 255, 255)
        val rnd = java.util.Random(55)
        val shift = if (f == 1) h * 0.04f else 0f
        repeat(26) { i ->
            val x = rnd.nextFloat() * w
            var y = h * 0.45f + (rnd.nextFloat() * h * 0.5f) + shift
            y %= (h * 0.95f)
            cv.drawCircle(x, y, if (i % 4 == 0) 3f else 2f, p)
        }
    }

    /**
     * Four translucent bands, each 8% of h tall, starting at 30% of h and spaced 14% apart, so the
     * last one starts at 72%.
     */
    private fun fog(cv: Canvas, p: Paint, w: Int, h: Int) {
        p.shader = null
        repeat(4) { i ->
            p.color = Color.argb(60, 216, 221, 230)
            val y = h * (0.30f + 0.14f * i)
            cv.drawRoundRect(RectF(0f, y, w.toFloat(), y + h * 0.08f), h * 0.04f, h * 0.04f, p)
        }
    }

    /**
     * Filled zigzag polygon s = 22% of h tall, with its top at y and its lowest tip one s below.
     */
    private fun bolt(cv: Canvas, p: Paint, x: Float, y: Float, h: Int) {
        p.shader = null
        p.color = Color.rgb(255, 233, 102)
        p.style = Paint.Style.FILL
        val s = h * 0.22f
        val path = Path().apply {
            moveTo(x, y)
            lineTo(x - s * 0.25f, y + s * 0.5f)
            lineTo(x + s * 0.05f, y + s * 0.5f)
            lineTo(x - s * 0.15f, y + s)
            lineTo(x + s * 0.35f, y + s * 0.4f)
            lineTo(x + s * 0.05f, y + s * 0.4f)
            lineTo(x + s * 0.3f, y)
            close()
        }
        cv.drawPath(path, p)
    }

    // ── лицо ──────────────────────────────────────────────────────────────
    // Большие глаза с радужкой и бликом, брови в двух позах (при осадках
    // меняются между кадрами), улыбка.
    private fun face(cv: Canvas, p: Paint, w: Int, h: Int, cx: Float, k: Pogoda.Kind?, isDay: Boolean, f: Int, lidColor: Int) {
        // The eyes sit near the left and right edges, at 16.5% and 83.5% of the width, not around
        // the sun.
        val sy = h * 0.245f          // уровень глаз
        val eyeR = h * 0.112f        // радиус глаза
        val lx = w * 0.165f
        val rx = w * 0.835f
        // wet selects the brow pose that alternates between frames.
        val wet = k == Pogoda.Kind.DRIZZLE || k == Pogoda.Kind.RAIN || k == Pogoda.Kind.SHOWER || k == Pogoda.Kind.STORM || k == Pogoda.Kind.SNOW
        val storm = k == Pogoda.Kind.STORM || k == Pogoda.Kind.FOG
        val sleepy = !isDay
        // Each eye is drawn before its brow, so the brow strokes lie on top.
        for (ex in listOf(lx, rx)) {
            eye(cv, p, ex, sy, eyeR, cx, sleepy, lidColor)
            brow(cv, p, ex, sy, eyeR, cx, wet, storm, f)
        }
        // улыбка
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = h * 0.016f
        p.color = Color.rgb(16, 22, 34)
        // The smile starts 1.25 eye radii below eye level; its quadratic control point lies 0.6
        // radii lower, so the curve sags at the centre.
        val my = sy + eyeR * 1.25f
        val path = Path().apply {
            moveTo(cx - w * 0.085f, my)
            quadTo(cx, my + eyeR * 0.6f, cx + w * 0.085f, my)
        }
        cv.drawPath(path, p)
        // Restores FILL and BUTT on the shared paint for the card drawn afterwards.
        p.style = Paint.Style.FILL
        p.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Draws the white, iris, pupil, highlight and a soft outline, in that order.
     */
    private fun eye(cv: Canvas, p: Paint, ex: Float, ey: Float, r: Float, cx: Float, sleepy: Boolean, lid: Int) {
        p.shader = null
        p.style = Paint.Style.FILL
        // белок
        p.color = Color.rgb(250, 251, 255)
        cv.drawCircle(ex, ey, r, p)
        // радужка-зрачок — смотрит к центру экрана
        val pr = r * 0.58f
        // Each pupil shifts 0.2r toward cx, so the left eye looks right and the right eye looks
        // left.
        val lookDir = if (ex < cx) 1f else -1f
        val px = ex + lookDir * r * 0.2f
        val py = ey + r * 0.12f
        p.color = Color.rgb(122, 69, 30)          // карий
        cv.drawCircle(px, py, pr, p)
        p.color = Color.rgb(42, 22, 10)
        cv.drawCircle(px, py, pr * 0.52f, p)
        // блик
        p.color = Color.WHITE
        cv.drawCircle(px - pr * 0.32f, py - pr * 0.34f, pr * 0.30f, p)
        // контур
        p.style = Paint.Style.STROKE
        p.strokeWidth = r * 0.07f
        p.color = Color.argb(55, 20, 20, 30)
        cv.drawCircle(ex, ey, r, p)
        p.style = Paint.Style.FILL
    }

    /**
     * With precipitation, the brow switches between a raised line in frame 0 and a low line across
     * the eye in frame 1, and a vertical stroke is added at the outer edge. Otherwise it draws a
     * static thick and thin pair.
     */
    private fun brow(cv: Canvas, p: Paint, ex: Float, ey: Float, r: Float, cx: Float, wet: Boolean, storm: Boolean, f: Int) {
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.color = Color.rgb(20, 24, 32)
        // dir is -1 for the left eye, so ex + dir·r always lands on the eye's outer side.
        val dir = if (ex < cx) -1f else 1f           // наружу от центра
        if (wet) {
            // при осадках бровь меняет позу между кадрами
            val bw = r * 0.26f
            p.strokeWidth = bw
            if (f == 0) {
                cv.drawLine(ex - r * 1.0f, ey - r * 1.25f, ex + r * 1.0f, ey - r * 0.85f, p)
            } else {
                // Frame 1 lowers the line from ey-0.2r to ey+0.15r, so it runs across the eye
                // itself.
                cv.drawLine(ex - r * 1.05f, ey - r * 0.2f, ex + r * 1.05f, ey + r * 0.15f, p)
            }
            // вертикальный штрих на внешнем краю глаза
            p.strokeWidth = r * 0.1f
            val cxo = ex + dir * r * 1.0f
            cv.drawLine(cxo, ey + r * 1.0f, cxo, ey - r * 0.85f, p)
        } else {
            // бровь приподнята и наклонена (наружный край выше)
            val yb = ey - r * 1.15f
            p.strokeWidth = r * 0.3f
            cv.drawLine(ex - dir * r * 1.05f, yb + r * 0.18f, ex + dir * r * 1.05f, yb - r * 0.26f, p)
            // второй, тонкий штрих
            p.strokeWidth = r * 0.1f
            cv.drawLine(ex - dir * r * 0.45f, yb + r * 0.06f, ex + dir * r * 0.55f, yb - r * 0.16f, p)
        }
        p.style = Paint.Style.FILL
        p.strokeCap = Paint.Cap.BUTT
    }

    // ── время суток ───────────────────────────────────────────────────────
    private fun lerp(a: Int, b: Int, t: Float): Int {
        // t is clamped to 0..1 and each channel is interpolated and truncated; for the day sky at
        // t=0.24, red 46→191 gives 80, green 111→226 gives 138 and blue 184→246 gives 198, and the
        // result is opaque.
        val tt = t.coerceIn(0f, 1f)
        fun ch(x: Int, y: Int) = (x + (y - x) * tt).toInt()
        return Color.rgb(ch(Color.red(a), Color.red(b)), ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    /**
     * Order matters: at night the dawn and dusk windows are checked first; by day, hr 8.5 gives 2
     * and 18.0 gives 3. With no weather data at 06:00, isDay is false, so the result is 1 while
     * the moon is drawn.
     */
    private fun timeOfDay(hr: Float, isDay: Boolean): Int = when {
        !isDay && hr in 5f..8f -> 1     // рассвет
        !isDay && hr in 18f..21f -> 3   // закат/сумерки
        !isDay -> 0                     // ночь
        hr < 8.5f -> 1                  // утро
        hr >= 18f -> 3                  // вечер
        else -> 2                       // день
    }
}
