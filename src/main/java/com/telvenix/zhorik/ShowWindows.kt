/*
 * Action value that forwards the given activity to Windows.show unchanged.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val ShowWindows: (Activity) -> Unit = { Windows.show(it) }
