/*
 * Opens the system still-image camera from a transparent activity that can appear over the lock
 * screen and wake the display, then finishes at once. Both onCreate and onNewIntent pass the
 * incoming intent to launch. launch chooses the secure camera action while the keyguard is locked
 * and copies the boolean "front" extra onto several keys. If starting the camera throws, the error
 * is ignored and the activity still finishes with no transition animation.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.WindowManager

/**
 * Прозора активність: вмикає екран, відкриває системну камеру
 * (на заблокованому екрані — захищений режим) і одразу закривається.
 * Додатковий параметр "front" просить фронтальну камеру.
 */
class CameraHopActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added setShowWhenLocked and setTurnScreenOn; older releases need the matching
        // window flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        launch(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the one from
        // creation.
        setIntent(intent)
        launch(intent)
    }

    private fun launch(src: Intent) {
        val front = src.getBooleanExtra("front", false)
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // While the lock screen is up, the secure action lets the camera open without unlocking,
        // in its restricted secure mode.
        val action = if (km.isKeyguardLocked)
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
        else
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA

        val cam = Intent(action).apply {
            // CLEAR_TASK only works together with NEW_TASK, so the camera starts in a fresh task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Кілька варіантів ключа для вибору фронтальної камери:
            putExtra("android.intent.extras.CAMERA_FACING",      if (front) 1 else 0)
            // Every key carries the same choice: the integer keys get 1 or 0, and the boolean keys
            // get front itself.
            putExtra("android.intent.extras.LENS_FACING_FRONT",  if (front) 1 else 0)
            putExtra("android.intent.extra.USE_FRONT_CAMERA", front)
            putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", front)
            putExtra("camera_facing", if (front) 1 else 0)
            putExtra("android.intent.extras.CAMERA_FACING_FRONT", front)
        }
        try {
            startActivity(cam)
        } catch (e: Throwable) {
            // немає камерної програми — просто закриваємося
        }
        // Runs whether or not startActivity threw, so the activity never stays on screen.
        finish()
        // On API 34 and later, overrideActivityTransition replaces the deprecated call; passing 0,
        // 0 to either one suppresses the animation.
        if (Build.VERSION.SDK_INT >= 34)
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        else
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }
}
