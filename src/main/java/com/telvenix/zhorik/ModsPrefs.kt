/*
 * Keeps the attached mod and the chosen audio output in the "mods" preferences, and lists the
 * device outputs to choose from. An output is stored not as an object but as the string from
 * key(), built from the device type and product name. guess turns a device name into a mod label
 * by case-insensitive keywords.
 */
package com.telvenix.zhorik

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Моды: подключённый мод и сохранённый для него аудиовыход */
object ModsPrefs {
    val MODS = listOf("Alexa", "JBL SoundBoost", "Motorola", "Проектор",
        "Камера 360", "Hasselblad", "Принтер Polaroid", "Джойстик")

    /**
     * Falls back to the first mod when nothing has been saved yet.
     */
    fun attached(c: Context): String =
        c.getSharedPreferences("mods", 0).getString("attached", MODS[0]) ?: MODS[0]

    fun setAttached(c: Context, v: String) =
        c.getSharedPreferences("mods", 0).edit().putString("attached", v).apply()

    /** сохранённый выход (ключ) либо "" */
    fun saved(c: Context): String =
        c.getSharedPreferences("mods", 0).getString("out", "") ?: ""

    fun save(c: Context, key: String) =
        c.getSharedPreferences("mods", 0).edit().putString("out", key).apply()

    /**
     * Type number, a bar, then the product name; two devices with equal type and name produce the
     * same key.
     */
    fun key(d: AudioDeviceInfo): String = "${d.type}|${d.productName ?: ""}"

    /** Выходы-кандидаты (динамик, проводные, Bluetooth, USB, док, AUX, линейные) */
    fun outputs(c: Context): List<AudioDeviceInfo> {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ok = listOf(
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY,
            AudioDeviceInfo.TYPE_DOCK, AudioDeviceInfo.TYPE_AUX_LINE,
            AudioDeviceInfo.TYPE_LINE_ANALOG, AudioDeviceInfo.TYPE_LINE_DIGITAL
        )
        // Only outputs whose type is in the list are kept, in the order AudioManager reports them.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { it.type in ok }
    }

    /** понять мод по имени устройства */
    fun guess(name: String): String = when {
        // Checks run top to bottom, so a name containing both "jbl" and "moto" yields the JBL
        // label; no match returns an empty string.
        name.lowercase().run { contains("jbl") || contains("soundboost") } -> "JBL SoundBoost"
        name.lowercase().run { contains("alexa") || contains("amazon") } -> "Колонка Alexa"
        name.lowercase().run { contains("projector") || contains("проектор") } -> "Проектор"
        name.lowercase().run { contains("moto") || contains("motorola") } -> "Моторола (мод)"
        else -> ""
    }
}
