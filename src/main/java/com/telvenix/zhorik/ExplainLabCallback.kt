/*
 * Closes a busy dialog, then shows a result dialog titled with the profile name.
 */
package com.telvenix.zhorik

import android.app.AlertDialog

class ExplainLabCallback(private val busy: android.app.AlertDialog, private val activity: KartaActivity, private val prof: String): (Result<String>) -> Unit {
    override fun invoke(res: Result<String>) {
        busy.dismiss()
        // Shows the text on success, else the error's message, else a fixed fallback text.
        AlertDialog.Builder(activity).setTitle("🩺 $prof")
            .setMessage(res.getOrNull() ?: res.exceptionOrNull()?.message ?: "Не получилось.")
            .setPositiveButton("Понятно",null).show()
    }
}
