/*
 * Tile action that starts SeifActivity with the boolean extra docs_only set to true.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object SeifTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, SeifActivity::class.java).putExtra("docs_only", true))
    }
}
