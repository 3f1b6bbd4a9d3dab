/*
 * Builds one scrolling screen in code that lists audio outputs, USB devices and gamepad input, and
 * offers buttons into other screens and outside apps. render() clears and rebuilds the whole
 * column on every resume and after each choice saved through ModsPrefs, so the marks always follow
 * the stored preferences. Gamepad key and motion events are caught before normal dispatch and
 * written into the pad label from the latest render. Printing takes two steps: pickPhoto opens a
 * picker with request code 77, then onActivityResult passes the chosen image to a share chooser.
 * Test tones play on a background thread and report to status through runOnUiThread.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Экран модов Moto Z4: выходы звука, устройства USB, джойстик,
 * принтер Polaroid и запуск Alexa.
 */
class ModsActivity : Activity() {

    /**
     * Parent of every row; render() empties and refills it, so it is the only container whose
     * children change.
     */
    private lateinit var col: LinearLayout
    /**
     * Assigned only at the end of render(), so it is unset until the first onResume; every handler
     * that writes to it can only run after that.
     */
    private lateinit var status: TextView
    /**
     * Nullable so that pad events arriving before the first render are dropped by the safe calls
     * instead of failing.
     */
    private var pad: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(36, 48, 36, 48) }
        setContentView(ScrollView(this).apply { addView(col) })
    }

    /**
     * Rebuilding here picks up a mod attached while the user was away and any change made in a
     * screen launched from here.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Without clearing first, each click that calls render() again would add a second copy of
        // every section.
        col.removeAllViews()
        col.addView(label("🧩 Моды Moto Z4", 28f, 0xFFFFFFFF.toInt()))
        col.addView(label(
            "Прикрепи мод к телефону и вернись сюда: список обновится. Что увидит Андроид, то и покажем. Если мод не нашёлся, пришли мне скриншот этого экрана."
        , 16f, 0xFFBBBBCC.toInt()))

        // Кто сейчас прикреплён (выбирает пользователь — Андроид этого не говорит)
        val saved = ModsPrefs.saved(this)
        val outputs = ModsPrefs.outputs(this)
        col.addView(label("Какой мод сейчас пристёгнут (Андроид этого не говорит, отметь сам):", 17f, 0xFFFFFFFF.toInt()))
        val attached = ModsPrefs.attached(this)
        // Each known mod gets a pill; tapping stores it and re-renders, which moves the checkmark
        // and the purple background to that mod.
        ModsPrefs.MODS.forEach { mod ->
            val on = mod == attached
            col.addView(pill((if (on) "✅ " else "") + mod, if (on) 0xFF3A2A55.toInt() else 0xFF2A2A33.toInt()) {
                ModsPrefs.setAttached(this, mod); render()
            })
        }

        // Выходы звука: можно проверить звук и сделать выход главным
        col.addView(label("Куда сейчас можно играть звук:", 18f, 0xFFFFFFFF.toInt()))
        if (outputs.isEmpty()) col.addView(label("Ничего не найдено."))
        outputs.forEach { d ->
            val product = d.productName?.toString().orEmpty()
            // The system reports no mod identity, so a dock output is labelled with the mod the
            // user marked; the built-in speaker gets no prefix, and every other type is named by
            // ModsPrefs.guess from its product name.
            val mod = if (d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) ""
                      else if (d.type == AudioDeviceInfo.TYPE_DOCK) "🧩 Мод: ${ModsPrefs.attached(this)}"
                      else ModsPrefs.guess(product)
            // Matching this key against the saved one gives that output the star suffix and gold
            // text.
            val key = ModsPrefs.key(d)
            val star = if (key == saved) "  ⭐ главная" else ""
            col.addView(label(
                ((if (mod.isNotEmpty()) "$mod · " else "") + typeName(d.type) + (if (product.isNotEmpty()) " · $product" else "")) + star,
                17f, if (key == saved) 0xFFFFD27A.toInt() else 0xFFFFFFFF.toInt()))
            col.addView(pill("🔊 Проверить звук") { tone(d) })
            // Saving the key and re-rendering moves the star and the gold colour onto this output.
            col.addView(pill("⭐ Сделать главной для Караоке и кино") {
                ModsPrefs.save(this, key); render()
            })
        }

        // Устройства USB
        col.addView(label("Что ещё нашлось по USB:", 18f, 0xFFFFFFFF.toInt()))
        val um = getSystemService(Context.USB_SERVICE) as UsbManager
        // Only the device objects are kept; the map's name keys are not shown.
        val usb = um.deviceList.values.toList()
        if (usb.isEmpty()) col.addView(label("Ничего (так бывает: моды Moto не всегда видны как USB)."))
        usb.forEach { d ->
            col.addView(label("• ${d.productName ?: "устройство"} (${d.manufacturerName ?: "?"})"))
        }

        col.addView(label("Что делать с модами:", 18f, 0xFFFFFFFF.toInt()))
        col.addView(pill("🎤 Караоке (колонка мода + свой минус)") {
            startActivity(Intent(this, KaraokeActivity::class.java))
        })
        col.addView(pill("🎬 Кино на стене (проектор)") {
            startActivity(Intent(this, CinemaActivity::class.java))
        })
        col.addView(pill("📷 Камера 360° (мод Motorola 360 Camera)") {
            startActivity(Intent(this, Pano360Activity::class.java))
        })
        col.addView(pill("📷 Камера Hasselblad") {
            startActivity(Intent(this, Pano360Activity::class.java))
        })

        // ЭКРАН ПРОВЕРКИ ВВОДА ДЖОЙСТИКА (для мода Gamepad)
        col.addView(label("Джойстик (мод Gamepad):", 18f, 0xFFFFFFFF.toInt()))
        // Gamepads are looked up once per render, so one connected later appears only after the
        // next resume or click.
        val pads = gamepads()
        col.addView(label(if (pads.isEmpty()) "Джойстик не виден. Пристегни мод Gamepad и вернись сюда."
                          else "Найден: ${pads.joinToString(", ")}", 16f,
                          if (pads.isEmpty()) 0xFFFFFFFF.toInt() else 0xFFFFD27A.toInt()))
        // A new label replaces pad on every render, so input always lands in the visible view and
        // not in a removed one.
        pad = label("Нажми любую кнопку или подвигай стик джойстика: покажу здесь, что услышал.",
                    16f, 0xFFFFD27A.toInt())
        col.addView(pad)

        // МОД-ПРИНТЕР Polaroid: печать через приложение принтера
        col.addView(label("Принтер Polaroid:", 18f, 0xFFFFFFFF.toInt()))
        col.addView(pill("🖨 Напечатать фото (выбрать и отправить принтеру)") { pickPhoto() })
        col.addView(pill("🖨 Открыть приложение принтера") { openPrinterApp() })
        // ALEXA: запуск установленного приложения Alexa.
        col.addView(pill("🗣 Открыть Алексу (приложение Alexa)") { openAlexa() })

        // Recreated empty on every render, which clears any earlier error or tone message.
        status = label("", 16f, 0xFFFFD27A.toInt())
        col.addView(status)
    }

    /**
     * Devices removed between the two calls come back as null and are skipped; a device counts if
     * either source mask fully matches, and only its name is returned.
     */
    private fun gamepads(): List<String> =
        InputDevice.getDeviceIds().toList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { it.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
                      || it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }
            .map { it.name }

    /** Ввод с мода-джойстика приходит сюда до обычной обработки. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events from pad sources are consumed; BACK still goes through so the user
        // can leave, and key-up events pass on too.
        if (isPad(event.source) && event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            // For example, KEYCODE_BUTTON_A is shown as BUTTON_A.
            pad?.text = "🎮 Кнопка: ${KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_")}"
            return true
        }
        return super.dispatchKeyEvent(event)
    }
    override fun dispatchGenericMotionEvent(e: MotionEvent): Boolean {
        // Only movement events from pad sources are shown; each one redraws all six axes at once.
        if (isPad(e.source) && e.action == MotionEvent.ACTION_MOVE) {
            pad?.text = "🎮 Левый стик: ${axis(e, MotionEvent.AXIS_X)} / ${axis(e, MotionEvent.AXIS_Y)}\n" +
                        "Правый стик: ${axis(e, MotionEvent.AXIS_Z)} / ${axis(e, MotionEvent.AXIS_RZ)}\n" +
                        "Крестовина: ${axis(e, MotionEvent.AXIS_HAT_X)} / ${axis(e, MotionEvent.AXIS_HAT_Y)}"
            return true
        }
        return super.dispatchGenericMotionEvent(e)
    }
    /**
     * One decimal in the default locale, so 0.734 shows as 0.7, or 0,7 under a Russian locale.
     */
    private fun axis(e: MotionEvent, a: Int) = "%.1f".format(e.getAxisValue(a))

    // Открывает выбор фото; выбранное фото уходит принтеру через ACTION_SEND в onActivityResult.
    private fun pickPhoto() {
        // Tried in order; the first one that starts without throwing ends the method, so the later
        // ones are fallbacks.
        val attempts = listOf(
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),
            Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        )
        // Holds the error from the last attempt that threw; it becomes the message shown only when
        // every attempt failed.
        var last: Throwable? = null
        for (intent in attempts) {
            try { startActivityForResult(intent, 77); return }
            catch (t: Throwable) { last = t }
        }
        val message = last?.toString().orEmpty()
        android.widget.Toast.makeText(this, "Не получилось открыть выбор фото: $message", android.widget.Toast.LENGTH_LONG).show()
        status.text = "Не получилось открыть выбор фото: $message"
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker, a different request code or a result without a URI is ignored.
        if (requestCode == 77 && resultCode == RESULT_OK && uri != null) {
            // The read-grant flag lets the receiving app open the content URI, which this app
            // received from the picker.
            val send = Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { startActivity(Intent.createChooser(send, "Отправить на печать (выбери Polaroid)")) }
            catch (e: Exception) { status.text = "Не получилось открыть список приложений." }
        }
    }

    /** Пытается найти установленное приложение принтера Polaroid. */
    private fun openPrinterApp() {
        val pm = packageManager
        // All launcher entries are checked; the label and package name are lowercased so the
        // substring match ignores case, and the first hit wins.
        val activities = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        val match = activities.firstOrNull {
            val label = it.loadLabel(pm).toString().lowercase()
            val pkg = it.activityInfo.packageName.lowercase()
            label.contains("polaroid") || pkg.contains("polaroid") ||
                label.contains("insta-share") || pkg.contains("instashare")
        }
        // Null if nothing matched or the package has no launch intent, and both cases lead to the
        // status message.
        val launchIntent = match?.let { pm.getLaunchIntentForPackage(it.activityInfo.packageName) }
        if (launchIntent != null) startActivity(launchIntent)
        else status.text = "Приложение принтера Polaroid не найдено на телефоне. Нажми «Напечатать фото» и выбери принтер в списке."
    }

    private fun openAlexa() {
        val packageName = "com.amazon.dee.app"
        // Null when the package is not installed, which selects the status message instead of a
        // launch.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) startActivity(launchIntent)
        else status.text = "Приложение Alexa не установлено."
    }

    /**
     * Any type not listed here falls into the generic label.
     */
    private fun typeName(t: Int) = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Динамик телефона"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Разъём 3,5 мм"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth"
        AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB / модуль"
        AudioDeviceInfo.TYPE_DOCK -> "Док моего Z4"
        else -> "Другое устройство"
    }

    /** Играет ~1 с сигнал 440 Гц на выбранный выход звука и показывает, куда ушёл. */
    private fun tone(d: AudioDeviceInfo) {
        // Runs off the main thread because the sleep below blocks for the whole playback.
        Thread {
            try {
                val rate = 44100
                // One sample per tick of the rate, which gives exactly one second of mono audio.
                val n = rate
                // A 440 Hz sine with peak 9000; at i=25 the phase is about 1.567 rad, sin ≈ 1.0,
                // and truncation gives 8999.
                val buf = ShortArray(n) { i ->
                    val v = 9000.0
                    (Math.sin(2 * Math.PI * 440.0 * i / rate) * v).toInt().toShort()
                }
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(n * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC).build()
                // In static mode the whole buffer has to be written before play().
                track.write(buf, 0, n)
                track.setPreferredDevice(d)   // ГЛАВНОЕ: играть именно НА этот выход
                track.play()
                // n·1000/rate is 1000 ms, and 100 ms more lets playback end before release().
                Thread.sleep((n * 1000L / rate) + 100)
                track.release()
                // Views may only be touched on the UI thread, so the result is posted back.
                runOnUiThread { status.text = "Сигнал отправлен в: ${d.productName ?: typeName(d.type)}" }
            } catch (e: Exception) {
                runOnUiThread { status.text = "Не удалось: ${e.message}" }
            }
        }.start()
    }

    /**
     * Both bits of a source mask must match, since each of these masks also carries a class bit
     * shared with other kinds of input.
     */
    private fun isPad(src: Int) =
        src and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK ||
        src and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD

    /**
     * Text size is in sp, while the padding values are raw pixels.
     */
    private fun label(t: String, size: Float = 16f, color: Int = 0xFFBBBBCC.toInt()) =
        TextView(this).apply { text = t; textSize = size; setTextColor(color); setPadding(4, 16, 4, 4) }

    private fun pill(t: String, bg: Int = 0xFF2A2A33.toInt(), f: () -> Unit) =
        TextView(this).apply {
            text = t; textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
            gravity = android.view.Gravity.CENTER; setPadding(20, 22, 20, 22)
            background = GradientDrawable().apply { cornerRadius = 24f; setColor(bg) }
            setOnClickListener { f() }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each pill spans the full width with
            // a 12 px gap above it.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12 }
        }
}
