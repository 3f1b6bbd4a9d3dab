/*
 * Asks in one system request for whichever of the SMS receive, SMS send and fine location
 * permissions are not yet granted.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Запрашивает ещё не выданные разрешения на SMS и геолокацию. */
object SmsPerm {
    fun ask(activity: Activity) {
        val need = listOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, no permission dialog is shown.
        if (need.isNotEmpty()) {
            // Results return to the activity's onRequestPermissionsResult under request code 4711.
            ActivityCompat.requestPermissions(activity, need.toTypedArray(), 4711)
        }
    }
}
