/*
 * Opens Shurik and passes the text it returns to Rail.say.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object ShurikTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        Rail.say(a, Shurik.open(a))
    }
}
