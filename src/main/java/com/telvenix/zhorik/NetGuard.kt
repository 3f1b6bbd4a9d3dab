package com.telvenix.zhorik

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Сеть: когда телефон снова в сети, вернуть блокировку рекламы (AdBlockVpn), если она включена. */
object NetGuard {
    fun start(c: Context) {
        val cm = c.getSystemService(ConnectivityManager::class.java) ?: return
        runCatching {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { AdBlockVpn.resumeIfWanted(c) }
            })
        }
    }
}
