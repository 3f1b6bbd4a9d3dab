/*
 * Asks for VPN permission and, once it is granted, starts the DNS-filtering service and shows the
 * outcome in a toast. A null from prepare means permission is already held. Otherwise the system
 * permission screen's result reaches done through onActivityResult, and done always finishes the
 * activity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

/** Один тап — разрешение VPN и включение. */
class AdBlockStart : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ok = VpnService.prepare(this)
        if (ok == null) {
            done(true)
        } else {
            // If the permission screen cannot be launched, failure is reported rather than leaving
            // the activity open.
            try { startActivityForResult(ok, 7) } catch (e: Throwable) { done(false) }
        }
    }

    @Deprecated("ok")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK counts as approval, so cancelling gives false.
        done(resultCode == RESULT_OK)
    }

    private fun done(ok: Boolean) {
        if (ok) {
            // start also saves the enabled flag that resumeIfWanted checks later.
            AdBlockVpn.start(this)
            Toast.makeText(this, "✅ Реклама убрана во всех приложениях", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "Не включилось: нужно нажать «ОК» в окне Android", Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
