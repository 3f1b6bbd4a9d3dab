/*
 * Opens KameraActivity from the given activity with the mode string "video".
 */
package com.telvenix.zhorik

import android.app.Activity

internal val OpenKameraVideo: (Activity) -> Unit = { KameraActivity.open(it, "video") }
