package com.telvenix.zhorik

import android.content.Intent

/**
 * Открываем интент и снова отдаём управление wake-слушателю.
 */
class CommandLaunchIntent(
    private val li: Intent?,
    private val service: WakeService
) : () -> Unit {
    override fun invoke() {
        // Ошибку запуска глотаем: вернуться к слушанию нужно в любом случае.
        kotlin.runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from a service
            // context. A null intent skips the launch but still reaches toWake().
            li?.let { service.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        service.toWake()
    }
}
