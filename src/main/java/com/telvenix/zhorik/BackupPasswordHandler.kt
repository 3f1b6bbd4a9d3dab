/*
 * Callback that receives a typed password and imports the held backup bytes with it; on success it
 * toasts the returned count and shows the list.
 */
package com.telvenix.zhorik

import android.widget.Toast

class BackupPasswordHandler(
    private val activity: SeifActivity,
    private val bytes: ByteArray,
) : (String) -> Unit {
    override fun invoke(pw: String) {
        // Any exception, wrong password or damaged data alike, ends in the same failure toast.
        runCatching { Seif.importBytes(activity, bytes, pw.toCharArray()) }
            .onSuccess {
                Toast.makeText(activity, "Восстановлено записей: $it", Toast.LENGTH_LONG).show()
                activity.showList()
            }
            .onFailure { Toast.makeText(activity, "Не подошёл пароль или файл повреждён.", Toast.LENGTH_LONG).show() }
    }
}
