/*
 * Forwards each received broadcast to Pills.fire and discards any exception it throws.
 */
package com.telvenix.zhorik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PillsReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) { try { Pills.fire(c, i) } catch (_: Throwable) {} }
}
