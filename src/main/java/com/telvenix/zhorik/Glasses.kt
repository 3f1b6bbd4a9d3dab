package com.telvenix.zhorik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Умные очки по Bluetooth: с Android 12 нужно разрешение BLUETOOTH_CONNECT. */
object Glasses {
    fun permitted(c: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
}
