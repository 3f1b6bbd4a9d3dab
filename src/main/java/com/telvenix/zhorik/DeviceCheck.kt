package com.telvenix.zhorik

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

/* ===== Проверь своё устройство =============================================

   Ищет на телефоне признаки, при которых данные нельзя считать защищёнными:
   root-доступ, включённую отладку по USB, «Настройки разработчика» и активные
   службы спец-возможностей. Возвращает список предупреждений для человека. */
object DeviceCheck {

    // Типичные следы su и Magisk в файловой системе.
    private val SU_PATHS = arrayOf(
        "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/su", "/su/bin/su", "/system/app/Superuser.apk",
        "/sbin/.magisk", "/cache/.disable_magisk", "/dev/.magisk"
    )
    // Известные приложения управления root-доступом.
    private val SU_PKGS = arrayOf(
        "com.topjohnwu.magisk", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.noshufou.android.su"
    )

    private fun rooted(c: Context): Boolean {
        val tags = Build.TAGS
        // Build.TAGS may be null. "test-keys" marks a build signed with test keys.
        if (tags != null && tags.contains("test-keys")) return true
        // A path that throws on access, for example with a SecurityException, counts as absent.
        for (p in SU_PATHS) if (runCatching { File(p).exists() }.getOrDefault(false)) return true
        // getPackageInfo throws when the package is missing, which maps to false.
        for (p in SU_PKGS) if (runCatching { c.packageManager.getPackageInfo(p, 0); true }.getOrDefault(false)) return true
        // Последняя проверка: находит ли `which su` исполняемый файл.
        return runCatching {
            val proc = Runtime.getRuntime().exec(arrayOf("which", "su"))
            // Any output from `which` means an su binary was found. If exec fails, for example
            // because `which` is missing, the result is false.
            proc.inputStream.bufferedReader().readText().also { proc.destroy() }.isNotBlank()
        }.getOrDefault(false)
    }

    fun run(c: Context): List<String> {
        val out = ArrayList<String>()
        if (rooted(c)) out += "Похоже, на телефоне есть root-доступ (система вскрыта). На таком телефоне ни одно приложение не может полностью защитить данные — не храните тут самое важное."
        // Каждая настройка читается отдельно; ошибка чтения просто пропускает проверку.
        try { if (Settings.Global.getInt(c.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1)
            out += "Включена отладка по USB — выключите её, когда не нужна." } catch (e: Throwable) {}
        try { if (Settings.Global.getInt(c.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1)
            out += "Включены «Настройки разработчика»." } catch (e: Throwable) {}
        try {
            // The value is a colon-separated list of components and is null when none are enabled.
            val enabled = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            if (enabled.isNotBlank()) {
                // Blank pieces are dropped, so "a::b" or a trailing colon is not counted. For
                // example, "x/.A:y/.B" gives 2.
                val list = enabled.split(":").filter { it.isNotBlank() }
                out += "Активны «службы спец-возможностей» (${list.size}). Обычно это полезные программы (озвучка, доступность), но такими правами может злоупотреблять вредоносное приложение — проверьте список в настройках."
            }
        } catch (e: Throwable) {}
        // An empty list means no warning signs were found.
        return out
    }
}
