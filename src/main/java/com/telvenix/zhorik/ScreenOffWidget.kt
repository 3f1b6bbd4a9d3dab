package com.telvenix.zhorik

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** Кнопка на рабочем столе: тап гасит экран (ScreenOffActivity). */
class ScreenOffWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, mgr: AppWidgetManager, ids: IntArray) {
        val rv = RemoteViews(c.packageName, R.layout.widget_screenoff)
        rv.setOnClickPendingIntent(R.id.so_root, PendingIntent.getActivity(c, 0, ScreenOff.intent(c),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        for (id in ids) runCatching { mgr.updateAppWidget(id, rv) }
    }
}
