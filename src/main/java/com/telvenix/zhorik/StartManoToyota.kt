/*
 * Starts the activity class named below with an explicit Intent from the caller.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

internal val StartManoToyota: (Activity) -> Unit =
    { it.startActivity(Intent(it, ManoToyotaActivity::class.java)) }
