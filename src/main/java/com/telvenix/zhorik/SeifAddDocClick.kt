/*
 * Click handler that closes the shown dialog and saves the document form through
 * SeifActivity.saveDoc.
 */
package com.telvenix.zhorik

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class SeifAddDocClick(
    val shownDlg: Ref.ObjectRef<AlertDialog?>,
    val title: EditText,
    val dtype: Ref.ObjectRef<String>,
    val existing: JSONObject?,
    val number: EditText,
    val expiry: EditText,
    val notes: EditText,
    val activity: SeifActivity
) : (View) -> Unit {
    override fun invoke(it: View) {
        // shownDlg is a shared box, so the dialog can be stored after this handler is built; while
        // it is null, nothing is dismissed.
        shownDlg.element?.dismiss()
        SeifActivity.saveDoc(title, dtype, existing, number, expiry, notes, activity, false, true)
    }
}
