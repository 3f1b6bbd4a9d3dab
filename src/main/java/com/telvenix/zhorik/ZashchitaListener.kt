package com.telvenix.zhorik

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Доступ к уведомлениям для Ляли: блокатор опасных «заданий» и проверка сообщений
 * на развод и шантаж (Moshennik.checkMessage). Текст никуда не отправляется.
 */
class ZashchitaListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return
        val ex = sbn.notification?.extras ?: return
        val text = (ex.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: ex.getCharSequence(Notification.EXTRA_TEXT))
            ?.toString().orEmpty()
        if (text.isBlank()) return
        val pkg = sbn.packageName
        val who = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val conv = ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.toString().orEmpty()
        val app = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        // Блокатор: прячет «задание», сохраняет улику, Ляля говорит «Стоп. Это не игра» и пишет родителям.
        if (Zashchita.blockerOn(this) && TASK.containsMatchIn(text.lowercase().replace('ё', 'е'))) {
            cancelNotification(sbn.key)
            Zashchita.saveEvidence(this, app, pkg, who, conv, text.trim(), sbn.postTime)
            Zashchita.open(this, ZashchitaActivity.MODE_TASK)
            return
        }
        Moshennik.checkMessage(this, app, pkg, who, conv, text, sbn.postTime)
    }

    private val TASK = Regex("(?<!\\p{L})(укради|украсть|стащи|подожги|поджечь|подпали|порежь себя|сделай себе больно|" +
        "ударь|убей|отрави|никому не говори|никому не рассказывай|не говори (маме|папе|родителям)|" +
        "удали (переписку|чат|сообщения))(?!\\p{L})")
}
