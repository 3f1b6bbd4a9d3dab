/*
 * Screen-lock helpers. lock asks the running accessibility service instance to perform the
 * lock-screen global action, and returns false when there is no instance or the call throws. ready
 * only reports whether the device-admin component is active, and intent builds a new-task launch
 * of the screen-off activity.
 */
package com.telvenix.zhorik

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Гасение экрана по слову: блокировка идёт через службу специальных
 * возможностей, ready() проверяет, включён ли администратор устройства.
 */
object ScreenOff {

    fun comp(c: Context) = ComponentName(c, ScreenOffAdmin::class.java)

    fun dpm(c: Context) = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    fun ready(c: Context): Boolean = dpm(c).isAdminActive(comp(c))

    fun lock(c: Context): Boolean {
        val inst = ScreenOffAccessibility.inst ?: return false
        return runCatching { inst.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN) }
            .getOrDefault(false)
    }

    fun intent(c: Context) = Intent(c, ScreenOffActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
