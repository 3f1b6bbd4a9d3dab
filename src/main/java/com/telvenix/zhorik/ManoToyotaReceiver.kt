package com.telvenix.zhorik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Напоминания Amice Care Auto и их перезапуск после загрузки/обновления — всё в ManoToyota.receive. */
class ManoToyotaReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) { runCatching { ManoToyota.receive(c, i) } }
}
