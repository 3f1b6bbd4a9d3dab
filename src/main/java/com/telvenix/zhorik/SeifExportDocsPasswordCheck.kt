/*
 * Confirms a repeated backup password and, only when both entries match, builds the export bytes
 * with the extra true flag and opens the save picker with the documents file name.
 */
package com.telvenix.zhorik

import android.widget.Toast

internal class SeifExportDocsPasswordCheck(val pw: String, val activity: SeifActivity) : (String) -> Unit {
    override fun invoke(pw2: String) {
        if (pw2 != pw) {
            Toast.makeText(activity, "Пароли не совпали.", Toast.LENGTH_LONG).show()
            return
        }
        // If exportBytes throws, exportData keeps its old value, no picker opens and the failure
        // toast is shown.
        runCatching { activity.exportData = Seif.exportBytes(activity, pw.toCharArray(), true) }
            .onSuccess {
                activity.leavingForWork = true
                activity.saveBackup.launch("moi-dokumenty.sfd")
            }
            .onFailure { Toast.makeText(activity, "Не получилось собрать резерв.", Toast.LENGTH_LONG).show() }
    }
}
