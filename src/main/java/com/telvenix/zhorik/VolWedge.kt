package com.telvenix.zhorik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/**
 * Регулятор громкости в виде треугольника: заливка по уровню, верхняя сторона —
 * полная громкость, нижняя вершина — тишина. Тащишь ВВЕРХ — прибавляет, ВНИЗ —
 * убавляет; onChange получает уровень и признак того, что палец отпущен.
 */
class VolWedge(c: Context, var level: Float, val onChange: (Float, Boolean) -> Unit) : View(c) {
    private val fill  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE0B04A.toInt() }
    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
    private val edge  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAAFFFFFF.toInt(); style = Paint.Style.STROKE; strokeWidth = 3f; strokeJoin = Paint.Join.ROUND
    }

    private fun trianglePath(): Path {
        // The 6 px inset keeps the 3 px stroke inside the view bounds.
        val w = width.toFloat(); val h = height.toFloat(); val p = Path()
        p.moveTo(w / 2f, h - 6f)   // вершина (тихо)
        p.lineTo(6f, 6f)           // лев. верх (макс.)
        p.lineTo(w - 6f, 6f)       // прав. верх
        p.close(); return p
    }

    override fun onDraw(cv: Canvas) {
        val p = trianglePath(); cv.drawPath(p, empty)
        cv.save(); cv.clipPath(p)
        // Fill starts at height*(1-level) and is clipped to the triangle; with height 200 and
        // level 0.25 it starts at y=150.
        cv.drawRect(0f, height * (1f - level), width.toFloat(), height.toFloat(), fill)
        cv.restore(); cv.drawPath(p, edge)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Every touch event, including the first press, sets the level: top edge gives 1, bottom
        // gives 0, points outside are clamped.
        level = (1f - e.y / height).coerceIn(0f, 1f); invalidate()
        // The second argument is true only on ACTION_UP; the parent is told not to take over the
        // drag.
        onChange(level, e.actionMasked == MotionEvent.ACTION_UP); parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }
}
