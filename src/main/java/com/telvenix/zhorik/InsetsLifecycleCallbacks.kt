/*
 * Registered as an activity lifecycle callback, it gives each started activity's decor view one
 * insets listener that pads it by the combined system bar, display cutout and keyboard insets.
 */
package com.telvenix.zhorik

/**
 * Единый край: каждый экран получает WindowInsets одним общим приёмом —
 * ровно один раз, на decorView.
 * Учитываем системные бары + вырез камеры + клавиатуру (чтобы поля ввода не
 * уезжали под клавиатуру).
 */
class InsetsLifecycleCallbacks : android.app.Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: android.app.Activity) {
        val root = activity.window?.decorView ?: return
        // The tag marks a decor view as handled, so a restarted activity returns here instead of
        // adding the listener again.
        if (root.getTag(R.id.insets_done) != null) return
        root.setTag(R.id.insets_done, true)
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val i = insets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.systemBars() or
                androidx.core.view.WindowInsetsCompat.Type.displayCutout() or
                androidx.core.view.WindowInsetsCompat.Type.ime()
            )
            v.setPadding(i.left, i.top, i.right, i.bottom)
            // Returning CONSUMED keeps child views from applying the same insets again on top of
            // this padding.
            androidx.core.view.WindowInsetsCompat.CONSUMED
        }
        // Requests an insets pass so the padding is applied at once.
        androidx.core.view.ViewCompat.requestApplyInsets(root)
    }
    override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
    override fun onActivityResumed(a: android.app.Activity) {}
    override fun onActivityPaused(a: android.app.Activity) {}
    override fun onActivityStopped(a: android.app.Activity) {}
    override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
    override fun onActivityDestroyed(a: android.app.Activity) {}
}
