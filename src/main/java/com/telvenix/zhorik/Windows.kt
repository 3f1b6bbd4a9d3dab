/*
 * Lets the user tick two to four apps and launches each as its own window, tiled over the screen.
 * show builds the checklist from MyApps plus two self entries and passes the ticked choices to
 * open. open stores the list under "windowsLast" so a later show can offer it again, then divides
 * the display into a grid and starts each app inside its own cell.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.widget.Toast

/** «Окна»: открыть 2–4 приложения одновременно окнами на одном экране. */
object Windows {

    /** Наши пакеты для быстрого выбора. */
    private val ourPkgs = listOf(
        "com.telvenix.lucy",
        "com.telvenix.lyalya",
        "com.telvenix.oboi",
        "com.telvenix.perevod",
        "com.telvenix.obd",
        "com.telvenix.nikola",
    )

    /**
     * Pseudo package names. open maps them to their own intents instead of asking the package
     * manager.
     */
    const val HOME = "self:zhorik"
    const val SHURIK = "self:shurik"

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)

    fun show(a: Activity) {
        val all = MyApps.allApps(a)
        val my = all.filter { it.pkg in ourPkgs }
        val self = listOf(MyApps.App(HOME, "Жорик"), MyApps.App(SHURIK, "Шурик (чат)"))
        // The self entries come first, then our packages, then the rest. The labels and checked
        // arrays follow the same index order.
        val others = self + my + all.filter { it.pkg !in ourPkgs }
        if (others.isEmpty()) {
            Toast.makeText(a, "Приложения не нашлись.", Toast.LENGTH_LONG).show(); return
        }
        // A missing or empty pref splits into one blank string, which the filter drops, leaving an
        // empty list.
        val lastPkgs = prefs(a).getString("windowsLast", "")!!.split(',').filter { it.isNotBlank() }
        val checked = BooleanArray(others.size)
        val labels = others.map {
            val mark = when {
                it.pkg == HOME -> "🧑 "
                it.pkg == SHURIK -> "💬 "
                it.pkg in ourPkgs -> "⭐ "
                else -> ""
            }
            mark + it.label
        }.toTypedArray()
        val builder = AlertDialog.Builder(a)
            .setTitle("🪟 Какие приложения открыть окнами (2–4)?")
            .setMultiChoiceItems(labels, checked) { _, i, v -> checked[i] = v }
            .setPositiveButton("Открыть окна") { _, _ ->
                val chosen = others.filterIndexed { i, _ -> checked[i] }.map { it.pkg }
                // chosen keeps dialog order, so take(4) keeps the first four ticked apps and drops
                // any further ticks.
                if (chosen.size < 2) {
                    Toast.makeText(a, "Отметь хотя бы два приложения.", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                open(a, chosen.take(4))
            }
            .setNegativeButton("Закрыть", null)
        // The saved set is offered only if it holds at least two entries.
        if (lastPkgs.size >= 2) {
            builder.setNeutralButton("↺ Прошлый набор") { _, _ -> open(a, lastPkgs) }
        }
        builder.show()
    }

    /** Сетка окон на экране — под портрет/ландшафт, n = 2..4. */
    private fun grid(w: Int, h: Int, n: Int): List<Rect> {
        // A square screen counts as landscape.
        val landscape = w >= h
        return when (n) {
            // For example, a portrait screen of 1080x2400 gives a top cell (0,0,1080,1200) and a
            // bottom cell (0,1200,1080,2400).
            2 -> if (landscape) listOf(Rect(0, 0, w / 2, h), Rect(w / 2, 0, w, h))
                 else listOf(Rect(0, 0, w, h / 2), Rect(0, h / 2, w, h))
            // One cell spans the full height on the left and the right half is split in two. In
            // portrait the full-width cell sits on top instead.
            3 -> if (landscape) {
                    val hh = h / 2
                    listOf(Rect(0, 0, w / 2, h), Rect(w / 2, 0, w, hh), Rect(w / 2, hh, w, h))
                 } else {
                    val ww = w / 2
                    listOf(Rect(0, 0, w, h / 2), Rect(0, h / 2, ww, h), Rect(ww, h / 2, w, h))
                 }
            else -> {
                // Integer halves give the right or bottom cells any odd leftover pixel.
                val ww = w / 2; val hh = h / 2
                listOf(Rect(0, 0, ww, hh), Rect(ww, 0, w, hh), Rect(0, hh, ww, h), Rect(ww, hh, w, h))
            }
        }
    }

    fun open(a: Activity, pkgs: List<String>) {
        prefs(a).edit().putString("windowsLast", pkgs.joinToString(",")).apply()
        val dm = a.resources.displayMetrics
        // The index of each rect matches the index of its package in pkgs.
        val rects = grid(dm.widthPixels, dm.heightPixels, pkgs.size.coerceIn(2, 4))
        var opened = 0
        for (i in pkgs.indices) {
            val intent = when (pkgs[i]) {
                HOME -> a.packageManager.getLaunchIntentForPackage(a.packageName)
                SHURIK -> Shurik.windowIntent(a)
                else -> a.packageManager.getLaunchIntentForPackage(pkgs[i])
            } ?: continue
            // MULTIPLE_TASK lets each launch start in a separate task; LAUNCH_ADJACENT asks the
            // system to place it beside the current one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT)
            val opts = ActivityOptions.makeBasic().setLaunchBounds(rects[i])
            // A start that throws is not counted and does not stop the remaining launches.
            if (runCatching { a.startActivity(intent, opts.toBundle()) }.isSuccess) opened++
        }
        Toast.makeText(
            a,
            if (opened == 0) "Не получилось открыть окна."
            else "Открыто окон: $opened. Если приложения встали на весь экран, включи в настройках телефона «Окна произвольного размера» или открой Жорика в разделённом экране.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
