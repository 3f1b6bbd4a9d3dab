/*
 * Opens KameraActivity from the given activity with the mode string "photo".
 */
package com.telvenix.zhorik

import android.app.Activity

internal val OpenKameraPhoto: (Activity) -> Unit = { KameraActivity.open(it, "photo") }
