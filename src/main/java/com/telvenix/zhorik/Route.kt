/*
 * Keeps separate output-device choices for the assistant's voice and for music and applies them to
 * a MediaPlayer. setup shows two dialogs in turn and stores a device key plus a display label for
 * each in the "route" preferences. voice and music look those keys up among the outputs connected
 * right now, and applyVoice and applyMusic set the result as the player's preferred device. When
 * the voice device is a talk channel, openSco is meant to run before playback and closeSco after
 * it, which also returns the audio mode to normal.
 */
package com.telvenix.zhorik

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Куда идёт музыка Жорика и голос помощника — отдельно, в наушники или в машину.
 *
 * Выбор хранится в настройках «route». Для голоса, если выбран разговорный
 * Bluetooth-канал, перед ответом открывается SCO (openSco / closeSco).
 */
object Route {
    // Всё, для чего нужен Android 9 и новее (системный выбор устройства).
    val supported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * The filter for outputs. The BLE headset and speaker types are added only on Android 12 and
     * newer, because those constants exist only from that level.
     */
    private val TYPES: Set<Int> = buildSet {
        add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)     // музыка / беруши-блютуз
        add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)      // Bluetooth, как в разговоре
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)   // проводные наушники
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)      // гарнитура
        add(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)    // динамик телефона
        add(AudioDeviceInfo.TYPE_USB_HEADSET)        // USB-наушники
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(AudioDeviceInfo.TYPE_BLE_HEADSET)
            add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
        }
    }

    /**
     * Goes through applicationContext, so every caller reads and writes the same "route" file.
     */
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("route", Context.MODE_PRIVATE)

    /**
     * Wired headphones, wired headset and USB share one description. Any other type that passes
     * TYPES, such as A2DP or BLE, falls to plain "Bluetooth".
     */
    private fun kind(d: AudioDeviceInfo): String = when (d.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "динамик телефона"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth, как в разговоре"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "наушники по проводу"
        else -> "Bluetooth"
    }

    // Ключ устройства: имя и тип. По нему убираются повторы в списке
    // и запоминается выбор в настройках.
    private fun key(d: AudioDeviceInfo) = "${d.productName}|${d.type}"

    /**
     * For an A2DP device named Buds this gives the headphone icon, "Buds", a dash and "Bluetooth".
     * setup also stores this string as voiceName or musicName.
     */
    fun label(d: AudioDeviceInfo): String {
        val icon = if (d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "📱 " else "🎧 "
        // Встроенный динамик показываем просто как «Телефон».
        val name = if (d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "Телефон" else d.productName.toString()
        return icon + name + " — " + kind(d)
    }

    // Только наушники, Bluetooth и динамик телефона, без повторов.
    fun outputs(c: Context): List<AudioDeviceInfo> =
        (c.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type in TYPES }
            .distinctBy { key(it) }

    /**
     * Returns null for a blank key or on Android below 9. With preferSco, an exact match counts
     * only if it is SCO or the phone speaker. For example, a stored Buds A2DP key skips its exact
     * A2DP entry and moves to the name fallback below.
     */
    private fun find(c: Context, k: String, preferSco: Boolean = false): AudioDeviceInfo? {
        if (k.isBlank() || !supported) return null
        val all = outputs(c)
        // 1) точное совпадение
        all.firstOrNull { key(it) == k }?.let { if (!preferSco || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return it }
        // 2) то же устройство, но тем каналом, который нужен сейчас
        val name = k.substringBefore('|')
        // Matches on the stored product name alone. With preferSco it prefers that device's SCO
        // entry; otherwise it prefers a non-SCO one. Either way it then takes the first entry with
        // that name, and an empty match gives null.
        return all.filter { it.productName.toString() == name }.let { same ->
            (if (preferSco)
                same.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            else
                same.firstOrNull { it.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO })
                ?: same.firstOrNull()
        }
    }

    /**
     * The voice lookup asks for the talk channel, while music keeps the default preference, so one
     * physical device can resolve to different channels for the two.
     */
    fun voice(c: Context): AudioDeviceInfo? = find(c, sp(c).getString("voice", "") ?: "", preferSco = true)
    fun music(c: Context): AudioDeviceInfo? = find(c, sp(c).getString("music", "") ?: "")
    fun voiceName(c: Context): String = sp(c).getString("voiceName", "") ?: ""
    fun musicName(c: Context): String = sp(c).getString("musicName", "") ?: ""

    // ── применение ───────────────────────────────────────────────────────────

    fun applyMusic(c: Context, mp: MediaPlayer) {
        if (!supported) return
        // If setPreferredDevice fails, runCatching swallows the error and the player keeps default
        // routing. If no device resolves, nothing is set.
        music(c)?.let { runCatching { mp.setPreferredDevice(it) } }
    }

    fun applyVoice(c: Context, mp: MediaPlayer) {
        if (!supported) return
        voice(c)?.let { runCatching { mp.setPreferredDevice(it) } }
    }

    /**
     * On Android 12 and newer a BLE headset also counts as a talk channel. A null device gives
     * false.
     */
    fun isSco(d: AudioDeviceInfo?): Boolean = d?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && d?.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

    // ── разговорный канал (SCO) ─────────────────────────────────────────────

    fun openSco(c: Context, d: AudioDeviceInfo, ready: () -> Unit) {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val h = Handler(Looper.getMainLooper())
        // The mode switches to communication first. closeSco is what puts it back to MODE_NORMAL.
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        // On Android 12 and newer the device is set directly, and ready runs after a fixed 300 ms
        // without waiting for any confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { am.setCommunicationDevice(d) }
            h.postDelayed({ ready() }, 300)
            return
        }
        // If SCO is already on, ready is still posted to the main looper, so the callback is never
        // invoked synchronously.
        if (am.isBluetoothScoOn) { h.post { ready() }; return }
        // done makes ready run at most once, whether the receiver or the 2500 ms fallback timer
        // below fires first. In the timer case ready runs even though SCO never reported a
        // connection.
        var done = false
        val rx = object : BroadcastReceiver() {
            override fun onReceive(x: Context?, i: Intent?) {
                // Reacts only to a reported SCO state of 1, then unregisters itself and calls
                // ready 250 ms later.
                if (i?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == 1 && !done) {
                    done = true
                    runCatching { c.applicationContext.unregisterReceiver(this) }
                    h.postDelayed({ ready() }, 250)
                }
            }
        }
        // The receiver is registered before startBluetoothSco, so a quick state update is not
        // missed.
        runCatching {
            c.applicationContext.registerReceiver(
                rx, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
        }
        runCatching {
            @Suppress("DEPRECATION")
            am.startBluetoothSco(); @Suppress("DEPRECATION") am.isBluetoothScoOn = true
        }
        // смолчала — всё равно говорим, пусть хоть как-нибудь, чем ничего
        h.postDelayed({ if (!done) { done = true; runCatching { c.applicationContext.unregisterReceiver(rx) }; ready() } }, 2500)
    }

    /**
     * Undoes whichever branch openSco took for this Android version, and resets the mode in both
     * cases.
     */
    fun closeSco(c: Context) {
        val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) runCatching { am.clearCommunicationDevice() }
        else runCatching { @Suppress("DEPRECATION") am.isBluetoothScoOn = false; @Suppress("DEPRECATION") am.stopBluetoothSco() }
        runCatching { am.mode = AudioManager.MODE_NORMAL }
    }

    // ── настройка из приложения ─────────────────────────────────────────────

    fun setup(c: Context, done: () -> Unit) {
        if (!supported) {
            Toast.makeText(c, "Нужен Android 9 или новее.", Toast.LENGTH_LONG).show(); return
        }
        val list = outputs(c)
        // Choosing only makes sense with at least two outputs; otherwise a toast is shown and
        // nothing is stored.
        if (list.size < 2) {
            Toast.makeText(c, "Подключите оба устройства (наушник и машину) и откройте ещё раз.", Toast.LENGTH_LONG).show()
            return
        }
        // Index 0 means "leave it to Android", so dialog item i maps to list[i - 1]; for example,
        // tapping item 2 picks list[1].
        val items = (listOf("Как обычно (сам Android)") + list.map { label(it) }).toTypedArray()
        AlertDialog.Builder(c)
            .setTitle("🗣 Куда говорить голосу помощника?")
            .setItems(items) { _, i ->
                val ed = if (i == 0) sp(c).edit().remove("voice").remove("voiceName")
                         else sp(c).edit().putString("voice", key(list[i - 1]))
                                           .putString("voiceName", label(list[i - 1]))
                ed.apply()
                // The music dialog opens only after a voice choice. If the first dialog is
                // dismissed, the music setting is left as it was and done is not called.
                AlertDialog.Builder(c)
                    .setTitle("🎵 Куда играть музыке Жорика?")
                    .setItems(items) { _, i2 ->
                        val ed2 = if (i2 == 0) sp(c).edit().remove("music").remove("musicName")
                                  else sp(c).edit().putString("music", key(list[i2 - 1]))
                                                    .putString("musicName", label(list[i2 - 1]))
                        ed2.apply()
                        Toast.makeText(c, "Сохранено. Если телефон не умеет два звука сразу, всё пойдёт как обычно.", Toast.LENGTH_LONG).show()
                        // done runs only after the second choice has been saved.
                        done()
                    }.show()
            }.show()
    }

    /**
     * Builds the text from the stored labels only, without checking whether those devices are
     * connected now.
     */
    fun summary(c: Context): String {
        val v = voiceName(c); val m = musicName(c)
        return if (v.isBlank() && m.isBlank()) "Два звука: выключено — весь звук как обычно."
        else "Голос: ${v.ifBlank { "как обычно" }}\nМузыка: ${m.ifBlank { "как обычно" }}"
    }
}
