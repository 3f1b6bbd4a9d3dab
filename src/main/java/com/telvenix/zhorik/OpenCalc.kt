/*
 * Action value that forwards the given activity to Rail.openCalc unchanged.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val OpenCalc: (Activity) -> Unit = { Rail.openCalc(it) }
