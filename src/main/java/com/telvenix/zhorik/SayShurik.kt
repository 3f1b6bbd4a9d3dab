/*
 * Passes the text returned by Shurik.open(activity, true) straight to Rail.say.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val SayShurik: (Activity) -> Unit = { Rail.say(it, Shurik.open(it, true)) }
