/*
 * Tile action that starts KukushkaActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal object KukushkaTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        a.startActivity(Intent(a, KukushkaActivity::class.java))
    }
}
