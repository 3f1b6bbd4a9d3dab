/*
 * Builds its screen in code as a vertical list: a heading, then the crash text in a scroll area,
 * then a copy button and a close button. The text comes from the intent and is empty when the
 * extra is missing.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

// Показывает текст сбоя прошлого запуска (extra «txt») с кнопками
// «Скопировать» и «Закрыть».
class CrashActivity : Activity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val txt = intent.getStringExtra("txt") ?: ""
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // These padding values are raw pixels, not dp.
        root.setPadding(32, 96, 32, 32)
        root.addView(TextView(this).apply {
            text = "Прошлый запуск закончился сбоем"
            textSize = 18f
        })
        val tv = TextView(this).apply { text = txt; textSize = 11f; setTextIsSelectable(true) }
        // Width -1 is MATCH_PARENT, and a zero height with weight 1 lets the scroll area take all
        // the leftover height, which keeps both buttons on screen for long text.
        root.addView(ScrollView(this).apply { addView(tv) },
            LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(Button(this).apply {
            text = "Скопировать"
            setOnClickListener {
                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("crash", txt))
                // Inside apply, text refers to the button, so this changes the button's own label
                // to confirm the copy.
                text = "Скопировано ✓"
            }
        })
        root.addView(Button(this).apply { text = "Закрыть"; setOnClickListener { finish() } })
        setContentView(root)
    }
}
