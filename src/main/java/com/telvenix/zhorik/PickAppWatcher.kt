/*
 * Watches the search field of an app-picking dialog. After every edit, it asks MyApps.pickAppFill
 * to redraw list from apps, using the trimmed text as the filter and keeping dlg and picked for
 * the chosen app.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

class PickAppWatcher(private val list: LinearLayout,
                     private val apps: List<MyApps.App>,
                     private val a: Activity,
                     private val dlg: AlertDialog,
                     private val picked: (MyApps.App) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Only this after-edit hook does any work, so each change causes one refill. A null Editable
     * counts as an empty filter.
     */
    override fun afterTextChanged(s: Editable?) {
        MyApps.pickAppFill(list, apps, a, dlg, picked, s?.toString()?.trim() ?: "")
    }
}
