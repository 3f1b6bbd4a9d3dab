/*
 * Forwards every broadcast to Kabinet.receive and swallows any exception it throws.
 */
package com.telvenix.zhorik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KabinetReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) { runCatching { Kabinet.receive(c, i) } }
}
