/*
 * Click handler that flips the shared shown flag and switches the text between the secret and
 * eight bullets, relabelling the clicked view, which must be a Button.
 */
package com.telvenix.zhorik

import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RevealToggleListener(
    private val shown: Ref.BooleanRef,
    private val tv: TextView,
    private val secret: String,
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        shown.element = !shown.element
        tv.text = if (shown.element) secret else "•".repeat(8)
        (it as Button).text = if (shown.element) "🙈 Скрыть" else "👁 Показать"
    }
}
