/*
 * Confirms a repeated backup password and, only when both entries match, builds the full export
 * bytes and opens the save picker with the backup file name.
 */
package com.telvenix.zhorik

import android.widget.Toast

internal class SeifExportPasswordCheck(val pw: String, val activity: SeifActivity) : (String) -> Unit {
    override fun invoke(pw2: String) {
        if (pw2 != pw) {
            Toast.makeText(activity, "Пароли не совпали.", Toast.LENGTH_LONG).show()
            return
        }
        // exportData is assigned before launch, so it is already filled when the picker opens; a
        // thrown error shows the toast instead.
        runCatching { activity.exportData = Seif.exportBytes(activity, pw.toCharArray()) }
            .onSuccess {
                activity.leavingForWork = true
                activity.saveBackup.launch("sejf-7-pechatey.sfd")
            }
            .onFailure { Toast.makeText(activity, "Не получилось собрать резерв.", Toast.LENGTH_LONG).show() }
    }
}
