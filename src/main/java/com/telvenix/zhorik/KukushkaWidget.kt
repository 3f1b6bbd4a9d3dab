package com.telvenix.zhorik

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Locale

/**
 * Маленькие часы с кукушкой: циферблат со стрелками на текущую минуту, маятник качается сам.
 * Тап по часам — будильник, по домику — выбор кукушки на обои.
 */
class KukushkaWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) {
        val rv = RemoteViews(c.packageName, R.layout.widget_kukushka)
        val cal = Calendar.getInstance()
        rv.setImageViewBitmap(R.id.k_clock, dial(c, cal))
        rv.setContentDescription(R.id.k_clock,
            String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
        rv.setOnClickPendingIntent(R.id.k_clock, PendingIntent.getActivity(c, 1,
            Intent(c, AlarmOpenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE))
        rv.setOnClickPendingIntent(R.id.k_root, PendingIntent.getActivity(c, 2,
            Intent(c, KukushkaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE))
        for (id in ids) runCatching { mgr.updateAppWidget(id, rv) }
        tick(c, javaClass)
    }

    // циферблат и стрелки; угол 0 — вверх, по часовой
    private fun dial(c: Context, cal: Calendar): Bitmap {
        val side = 240
        val b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val cv = Canvas(b)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val all = RectF(0f, 0f, side.toFloat(), side.toFloat())
        fun put(res: Int, deg: Float) {
            val bmp = BitmapFactory.decodeResource(c.resources, res) ?: return
            cv.save(); cv.rotate(deg, side / 2f, side / 2f); cv.drawBitmap(bmp, null, all, p); cv.restore()
            bmp.recycle()
        }
        val m = cal.get(Calendar.MINUTE)
        put(R.drawable.kuk_dial, 0f)
        put(R.drawable.kuk_hand_hour, (cal.get(Calendar.HOUR) + m / 60f) * 30f)
        put(R.drawable.kuk_hand_minute, m * 6f)
        return b
    }
}
