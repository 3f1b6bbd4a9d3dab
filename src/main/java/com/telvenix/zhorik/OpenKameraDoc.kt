/*
 * Opens KameraActivity from the given activity with the mode string "doc".
 */
package com.telvenix.zhorik

import android.app.Activity

internal val OpenKameraDoc: (Activity) -> Unit = { KameraActivity.open(it, "doc") }
