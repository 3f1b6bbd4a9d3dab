/*
 * Opens KameraActivity from the given activity with the mode string "qr".
 */
package com.telvenix.zhorik

import android.app.Activity

internal val OpenKameraQr: (Activity) -> Unit = { KameraActivity.open(it, "qr") }
