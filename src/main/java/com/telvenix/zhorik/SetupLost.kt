/*
 * Action value that forwards the given activity to Lost.setup unchanged.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val SetupLost: (Activity) -> Unit = { Lost.setup(it) }
