package com.telvenix.zhorik

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Часы с погодой на рабочем столе. Стиль: 0 Sense, 1 серебро, 2 золото, 3 Sense на 5 дней,
 * 4 Никола с глазками, 5 живые часики, 6 Никола в образах. Время обновляется раз в минуту,
 * погода — из Pogoda, не чаще раза в 30 минут.
 */
open class ClockWidget : AppWidgetProvider() {

    open val style = 0

    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) runCatching { mgr.updateAppWidget(id, views(c, mgr, id)) }
        tick(c, javaClass)
        // Погода устарела — забираем в фоне и перерисовываем; пробуем не чаще раза в 10 минут.
        val now = System.currentTimeMillis()
        if (Pogoda.stale(c) && now - lastTry > 600_000L) {
            lastTry = now
            val pending = goAsync()
            val app = c.applicationContext
            Thread {
                runCatching { Pogoda.fetch(app) }
                for (id in ids) runCatching { mgr.updateAppWidget(id, views(app, mgr, id)) }
                runCatching { pending.finish() }
            }.start()
        }
    }

    override fun onAppWidgetOptionsChanged(c: Context, mgr: AppWidgetManager, id: Int, opts: Bundle?) {
        runCatching { mgr.updateAppWidget(id, views(c, mgr, id)) }
    }

    override fun onReceive(c: Context, i: Intent) {
        if (i.action == NEXT_OBRAZ) {
            // «Никола в образах»: тап по выбору — следующий образ, дальше он держится.
            NikolaObraz.save(c, NikolaObraz.MODE_PICK, (NikolaObraz.index(c) + 1) % NikolaObraz.RES.size)
            val mgr = AppWidgetManager.getInstance(c)
            onUpdate(c, mgr, mgr.getAppWidgetIds(ComponentName(c, javaClass)))
        } else super.onReceive(c, i)
    }

    override fun onDisabled(c: Context) {
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(tickIntent(c, javaClass))
    }

    private fun views(c: Context, mgr: AppWidgetManager, id: Int): RemoteViews {
        val rv = RemoteViews(c.packageName, LAYOUTS[style])
        val now = Date()
        val hh = SimpleDateFormat("HH", Locale.US).format(now)
        val mm = SimpleDateFormat("mm", Locale.US).format(now)
        val w = Pogoda.cached(c)
        val kind = w?.let { Pogoda.kind(it.code, it.day) }
        val (pw, ph) = size(c, mgr, id)

        rv.setOnClickPendingIntent(R.id.w_root, activity(c, WeatherActivity::class.java))
        when (style) {
            5 -> {
                // живые часики: два кадра сцены сменяют друг друга, лицо по погоде рядом с градусами
                val (a, b) = ChasyScene.frames(c, w, kind, pw, ph)
                rv.setImageViewBitmap(R.id.w_i1, a)
                rv.setImageViewBitmap(R.id.w_i2, b)
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                rv.setImageViewResource(R.id.w_icon, ChasyFaces.pick(kind, w?.day ?: (hour in 7..20), hour))
                rv.setTextViewText(R.id.w_time, "$hh:$mm")
                rv.setTextViewText(R.id.w_temp, w?.let { "${it.temp}°" } ?: "")
                rv.setOnClickPendingIntent(R.id.w_time, activity(c, AlarmOpenActivity::class.java))
                return rv
            }
            4, 6 -> {
                rv.setImageViewBitmap(R.id.w_bg, compose(c, pw, ph, 0f, 0f, 1f, 0f, minOf(pw, ph).toFloat(), style))
                if (style == 4) {
                    val m = mood(kind)
                    rv.setImageViewResource(R.id.w_n1, m[0])
                    rv.setImageViewResource(R.id.w_n2, m[1])
                } else {
                    rv.setTextViewText(R.id.w_pick, NikolaObraz.NAMES[NikolaObraz.index(c)])
                    rv.setOnClickPendingIntent(R.id.w_pick, PendingIntent.getBroadcast(c, 6,
                        Intent(c, javaClass).setAction(NEXT_OBRAZ),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            }
            else -> {
                // значок погоды: два кадра по очереди
                val ic = Pogoda.icons(kind ?: Pogoda.Kind.CLOUD)
                rv.setImageViewResource(R.id.w_i1, ic[0])
                rv.setImageViewResource(R.id.w_i2, ic[1])
                rv.setTextViewText(R.id.w_place, w?.place ?: "")
                rv.setTextViewText(R.id.w_hilo, w?.let { "↑${it.hi}°  ↓${it.lo}°" } ?: "")
            }
        }
        rv.setTextViewText(R.id.w_hh, hh)
        rv.setTextViewText(R.id.w_mm, mm)
        rv.setTextViewText(R.id.w_temp, w?.let { "${it.temp}°" } ?: "—")
        rv.setTextViewText(R.id.w_cond, w?.let { Pogoda.text(it.code) } ?: "Нет погоды")
        // часы — будильник, как на обоях
        rv.setOnClickPendingIntent(R.id.w_hh, activity(c, AlarmOpenActivity::class.java))
        if (style == 3) days(c, rv)
        return rv
    }

    // прогноз на 5 дней, начиная с завтрашнего
    private fun days(c: Context, rv: RemoteViews) {
        val list = Pogoda.days(c).drop(1).take(5)
        list.forEachIndexed { n, d ->
            val name = runCatching {
                LocalDate.parse(d.date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale("ru"))
            }.getOrDefault(d.date.takeLast(5))
            rv.setImageViewResource(DAY_IDS[n][0], Pogoda.icons(Pogoda.kind(d.code, true))[0])
            rv.setTextViewText(DAY_IDS[n][1], name)
            rv.setTextViewText(DAY_IDS[n][2], "${d.hi}°/${d.lo}°")
        }
    }

    // глаза Николы по погоде: два кадра
    private fun mood(k: Pogoda.Kind?): IntArray = when (k) {
        Pogoda.Kind.SUN, Pogoda.Kind.PART_DAY -> intArrayOf(R.drawable.n_happy0, R.drawable.n_happy1)
        Pogoda.Kind.MOON, Pogoda.Kind.PART_NIGHT -> intArrayOf(R.drawable.n_night0, R.drawable.n_night1)
        Pogoda.Kind.DRIZZLE, Pogoda.Kind.RAIN, Pogoda.Kind.SHOWER -> intArrayOf(R.drawable.n_rain0, R.drawable.n_rain1)
        Pogoda.Kind.STORM -> intArrayOf(R.drawable.n_frown0, R.drawable.n_frown1)
        Pogoda.Kind.SNOW -> intArrayOf(R.drawable.n_laugh0, R.drawable.n_laugh1)
        else -> intArrayOf(R.drawable.n_neutral0, R.drawable.n_neutral1)
    }

    private fun activity(c: Context, cls: Class<*>) = PendingIntent.getActivity(c, cls.name.hashCode(),
        Intent(c, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // размер виджета в пикселях; картинки не больше 480 по стороне
    private fun size(c: Context, mgr: AppWidgetManager, id: Int): Pair<Int, Int> {
        val o = runCatching { mgr.getAppWidgetOptions(id) }.getOrNull()
        val d = c.resources.displayMetrics.density
        val wdp = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)?.takeIf { it > 0 } ?: 250
        val hdp = o?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)?.takeIf { it > 0 } ?: 180
        val k = minOf(1f, 480f / (maxOf(wdp, hdp) * d))
        return (wdp * d * k).toInt().coerceAtLeast(1) to (hdp * d * k).toInt().coerceAtLeast(1)
    }

    companion object {
        private const val NEXT_OBRAZ = "com.telvenix.zhorik.NEXT_OBRAZ"
        @Volatile private var lastTry = 0L

        /** Виджеты по номеру стиля: класс и название. */
        val ALL: List<Pair<Class<out ClockWidget>, String>> = listOf(
            ClockWidget::class.java to "Sense",
            ClockWidgetSilver::class.java to "Серебро",
            ClockWidgetGold::class.java to "Золото",
            ClockWidget5::class.java to "Sense на 5 дней",
            ClockWidgetNikola::class.java to "Никола",
            ClockWidgetChasy::class.java to "Живые часики",
            ClockWidgetObraz::class.java to "Никола в образах",
        )

        private val LAYOUTS = intArrayOf(
            R.layout.widget_clock, R.layout.widget_clock_silver, R.layout.widget_clock_gold,
            R.layout.widget_clock_5, R.layout.widget_nikola, R.layout.widget_chasy, R.layout.widget_nikola_obraz,
        )

        private val DAY_IDS = arrayOf(
            intArrayOf(R.id.f1i, R.id.f1n, R.id.f1t), intArrayOf(R.id.f2i, R.id.f2n, R.id.f2t),
            intArrayOf(R.id.f3i, R.id.f3n, R.id.f3t), intArrayOf(R.id.f4i, R.id.f4n, R.id.f4t),
            intArrayOf(R.id.f5i, R.id.f5n, R.id.f5t),
        )

        /**
         * Фон с Николой: картинка образа (стиль 4 — всегда сам Никола) в квадрате со стороной
         * [side], сверху отступ [top] высоты, по центру; вокруг — размытая та же картинка.
         * [u], [v] — левый верхний угол выреза в долях картинки, [zoom] — доля её стороны.
         */
        fun compose(c: Context, w: Int, h: Int, u: Float, v: Float, zoom: Float, top: Float, side: Float, style: Int = 6): Bitmap {
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(out)
            cv.drawColor(0xFF000000.toInt())
            val src = BitmapFactory.decodeResource(c.resources, if (style == 4) NikolaObraz.RES[16] else NikolaObraz.res(c))
                ?: return out
            val fp = Paint(Paint.FILTER_BITMAP_FLAG)
            // размытие: ужимаем до 6×6 и растягиваем на весь кадр
            val s6 = Bitmap.createScaledBitmap(src, 6, 6, true)
            cv.drawBitmap(s6, null, RectF(0f, 0f, w.toFloat(), h.toFloat()), fp)
            cv.drawColor(0x44000000)
            s6.recycle()
            val crop = Rect((u * src.width).toInt(), (v * src.height).toInt(),
                ((u + zoom) * src.width).toInt(), ((v + zoom) * src.height).toInt())
            val left = (w - side) / 2f
            val t = h * top
            cv.drawBitmap(src, crop, RectF(left, t, left + side, t + side), fp)
            src.recycle()
            return out
        }
    }
}

private fun tickIntent(c: Context, cls: Class<*>): PendingIntent {
    val ids = AppWidgetManager.getInstance(c).getAppWidgetIds(ComponentName(c, cls))
    val i = Intent(c, cls).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    return PendingIntent.getBroadcast(c, cls.name.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}

/** Следующее обновление часов — в начале следующей минуты, без пробуждения телефона. */
internal fun tick(c: Context, cls: Class<*>) {
    runCatching {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val at = System.currentTimeMillis() / 60_000L * 60_000L + 60_000L
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExact(AlarmManager.RTC, at, tickIntent(c, cls))
        else am.setWindow(AlarmManager.RTC, at, 5_000L, tickIntent(c, cls))
    }
}
