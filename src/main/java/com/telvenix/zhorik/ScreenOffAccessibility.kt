package com.telvenix.zhorik

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** Служба специальных возможностей: через неё ScreenOff.lock гасит экран. */
class ScreenOffAccessibility : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        inst = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        inst = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        inst = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /** Работающая служба; null, пока её не включили. */
        @Volatile var inst: ScreenOffAccessibility? = null
    }
}
