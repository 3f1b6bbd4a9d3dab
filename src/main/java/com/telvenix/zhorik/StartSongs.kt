/*
 * Starts SongsActivity with an explicit Intent, using the caller as context.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal val StartSongs: (Activity) -> Unit =
    { it.startActivity(Intent(it, SongsActivity::class.java)) }
