package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

/**
 * Гасит экран и сразу закрывается: через службу специальных возможностей, иначе через
 * администратора устройства; если нет ни того, ни другого — открывает настройки службы.
 */
class ScreenOffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ok = ScreenOff.lock(this) ||
            (ScreenOff.ready(this) && runCatching { ScreenOff.dpm(this).lockNow() }.isSuccess)
        if (!ok) {
            Toast.makeText(this, "Чтобы гасить экран, включите «Жорик» в специальных возможностях.", Toast.LENGTH_LONG).show()
            runCatching { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        finish()
        overridePendingTransition(0, 0)
    }
}
