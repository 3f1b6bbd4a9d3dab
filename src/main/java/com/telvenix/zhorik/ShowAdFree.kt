/*
 * Action value that forwards the given activity to AdFree.show unchanged.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val ShowAdFree: (Activity) -> Unit = { AdFree.show(it) }
