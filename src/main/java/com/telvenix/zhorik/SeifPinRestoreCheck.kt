/*
 * Downloads an encrypted backup by cid on a worker thread, trying gateways in order, then passes
 * the bytes and password to BackupPasswordHandler on the UI thread. A gateway preference, when
 * set, replaces the three public gateways entirely.
 */
package com.telvenix.zhorik

import android.content.Context
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL

internal class SeifPinRestoreCheck(val activity: SeifActivity, val cid: String) : (String) -> Unit {
    override fun invoke(pw: String) {
        Toast.makeText(activity, "Достаю сейф из IPFS…", Toast.LENGTH_SHORT).show()
        Thread {
            // Шлюз IPFS — настройка gateway в prefs "seif" (…/ipfs/<cid>); без неё — три публичных шлюза.
            val gw = activity.getSharedPreferences("seif", Context.MODE_PRIVATE).getString("gateway", null)
            val gateways = gw?.let { listOf("$it/ipfs/$cid") } ?: listOf(
                "https://$cid.ipfs.dweb.link",
                "https://ipfs.io/ipfs/$cid",
                "https://cloudflare-ipfs.com/ipfs/$cid"
            )
            // firstNotNullOfOrNull stops at the first gateway that answers 200. A non-200 status
            // yields null, and a thrown error becomes null through getOrNull, so in both cases the
            // loop moves on to the next gateway.
            val bytes = gateways.firstNotNullOfOrNull { gw ->
                runCatching {
                    val conn = URL(gw).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 40000
                    conn.instanceFollowRedirects = true
                    if (conn.responseCode != 200) {
                        conn.disconnect(); return@runCatching null
                    }
                    conn.inputStream.use { it.readBytes() }.also { conn.disconnect() }
                }.getOrNull()
            }
            activity.runOnUiThread { showRestoreResult(bytes, activity, pw) }
        }.start()
    }

    private fun showRestoreResult(bytes: ByteArray?, activity: SeifActivity, pw: String) {
        // Null means every gateway failed, so a mistyped cid and a network outage show the same
        // toast.
        if (bytes == null) {
            Toast.makeText(activity, "Не нашёл сейф по этому коду. Проверьте код.", Toast.LENGTH_LONG).show(); return
        }
        // A wrong password and a damaged file both end in the same toast.
        BackupPasswordHandler(activity, bytes)(pw)
    }
}
