/*
 * Guides a person back out of a forest and helps them call for help, from a screen built entirely
 * in code. The entry point is saved to shared preferences, and `update()` turns a text arrow
 * toward it using the best location fix and a rotation-vector compass heading. Location and sensor
 * listeners are registered in `onResume` and removed in `onPause`, and every callback ends in
 * `update()`. The `whistling` flag drives both a looping synthesized audio track and a chain of
 * torch blinks posted on the main handler, and `stopWhistle` tears both down.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

/**
 * «Я в лесу»: запоминает точку входа в лес и показывает стрелкой дорогу назад,
 * включает свисток SOS с фонариком и отправляет близким, где ты.
 */
class LesActivity : Activity(), SensorEventListener, LocationListener {

    /**
     * These are looked up in `onResume` and `startUpdates`. `lm` stays null until location
     * permission is present.
     */
    private var sm: SensorManager? = null
    private var lm: LocationManager? = null
    /**
     * Holds the fix the arrow is computed from. It is seeded from `Sos.lastKnown` and replaced in
     * `onLocationChanged` only under its accuracy rule.
     */
    private var here: Location? = null
    /**
     * Azimuth in degrees, in the range −180..180, taken from the rotation-vector sensor. It stays
     * 0 if the device has no such sensor.
     */
    private var heading = 0f

    private lateinit var arrow: TextView
    private lateinit var dist: TextView
    private lateinit var status: TextView
    private lateinit var whistleBtn: Button

    /**
     * Non-null only while the whistle plays and the `AudioTrack` was created successfully.
     */
    private var track: AudioTrack? = null
    @Volatile private var whistling = false
    /**
     * The last torch state that was set successfully, so `torch()` can skip calls that would
     * change nothing.
     */
    private var torchOn = false
    /**
     * Carries the pending `blink` steps. `stopWhistle` clears every message on it.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The "les" file holds the entry point under the keys "lat", "lon" and "t".
     */
    private fun sp() = getSharedPreferences("les", MODE_PRIVATE)

    /**
     * Truncates toward zero: at density 2.75, `dp(18)` gives 49.5, which becomes 49.
     */
    private val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Экран не гаснет, пока открыта стрелка.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(28))
            setBackgroundColor(0xFF10261A.toInt()) // лесной тёмно-зелёный
        }

        root.addView(txt("🌲 Я в лесу", 30f, bold = true))
        // Starts empty, and `refreshStatus` fills it in.
        status = txt("", 16f, 0xFFB9D4BF.toInt()).also(root::addView)

        // --- Выход: стрелка + расстояние назад ---
        arrow = txt("⬆", 120f, 0xFF7CE38B.toInt()).also(root::addView)
        // The hint stays visible until `update()` has both a saved point and a current fix.
        dist = txt("Запомни точку входа, и стрелка покажет дорогу назад", 20f, bold = true)
        root.addView(dist)

        root.addView(makeButton("🚗 Запомнить: отсюда я вхожу в лес", 0xFF2E7D4F.toInt()) { remember() })

        // --- Свисток + фонарик ---
        whistleBtn = makeButton("📣 Свисток SOS и фонарик", 0xFFB26A00.toInt()) { toggleWhistle() }
        root.addView(whistleBtn)

        root.addView(makeButton("📍 Отправить близким, где я", 0xFF1E5FA8.toInt()) { shareWhere() })
        // `ACTION_DIAL` only opens the dialer with the number filled in. The user still has to
        // press call.
        root.addView(makeButton("🆘 Позвонить 112", 0xFFC62828.toInt()) {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")))
        })

        root.addView(
            txt(
                "Заблудился — остановись, сядь, позвони 112. Не иди в темноте. " +
                    "Свисти по три раза: свисток слышно дальше голоса. Береги батарею.",
                15f, 0xFFB9D4BF.toInt()
            ).apply { setPadding(0, dp(16), 0, 0) }
        )

        // -1 and -2 are `MATCH_PARENT` width and `WRAP_CONTENT` height, so a long column scrolls
        // on small screens.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(0xFF10261A.toInt())
            addView(root, ViewGroup.LayoutParams(-1, -2))
        })

        refreshStatus()

        // Геолокация нужна и для точки входа, и для «отправить, где я» — просим сразу.
        if (!Sos.hasLocation(this)) {
            // Request code 41 is never checked. Any result leads to `startUpdates`, which checks
            // the permission again itself.
            requestPermissions(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ), 41
            )
        }
    }

    private fun txt(s: String, size: Float, color: Int = 0xFFE8F3EA.toInt(), bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(4), 0, dp(4))
        }

    private fun makeButton(label: String, color: Int, onClick: () -> Unit) = Button(this).apply {
        text = label
        textSize = 19f
        isAllCaps = false
        setTextColor(0xFFFFFFFF.toInt())
        background = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(18).toFloat()
        }
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(-1, dp(66)).apply { topMargin = dp(10) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether or not the permission was granted. `startUpdates` returns early without it.
        startUpdates()
    }

    override fun onResume() {
        super.onResume()
        sm = getSystemService(SENSOR_SERVICE) as SensorManager
        // Registers at UI rate only if a rotation-vector sensor exists. Without one, `heading`
        // keeps its old value and the arrow shows the raw bearing.
        sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        startUpdates()
    }

    override fun onPause() {
        super.onPause()
        sm?.unregisterListener(this)
        // Location updates end here so GPS does not drain the battery in the background. The call
        // is guarded, and if permission was never granted `lm` is null and this does nothing.
        try { lm?.removeUpdates(this) } catch (_: Throwable) {}
    }

    override fun onDestroy() {
        // Stops the sound and switches off the torch so neither outlives the screen.
        stopWhistle()
        super.onDestroy()
    }

    /**
     * May run twice, from `onResume` and from the permission result. Providers that are disabled
     * are skipped, and each enabled one reports at most every 3 s or 2 m.
     */
    private fun startUpdates() {
        if (!Sos.hasLocation(this)) return
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // An existing fix is kept; only a missing one is filled from the last known location.
        here = here ?: Sos.lastKnown(this)
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (lm?.isProviderEnabled(p) == true)
                    lm?.requestLocationUpdates(p, 3000L, 2f, this)
            } catch (_: Throwable) {}
        }
        update()
    }

    /**
     * Rejects a fix that is more than 15 m less accurate and no more than 20 s newer. Example: the
     * current fix has 10 m accuracy; a 30 m fix 5 s later is dropped (30 > 25), but the same fix
     * 25 s later is accepted.
     */
    override fun onLocationChanged(l: Location) {
        // Новая точка принимается, если она не сильно хуже текущей или текущая устарела.
        here?.let { cur ->
            if (l.accuracy > cur.accuracy + 15 && l.time - cur.time <= 20_000) {
                update(); return
            }
        }
        here = l
        update()
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Holds a 3×3 rotation matrix; `getOrientation` then writes the azimuth in radians into
        // `o[0]`.
        val r = FloatArray(9)
        val o = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(r, e.values)
        SensorManager.getOrientation(r, o)
        heading = Math.toDegrees(o[0].toDouble()).toFloat()
        update()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    @Deprecated("")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    // --- Точка входа в лес ---

    private fun saved(): Location? {
        val p = sp()
        // The presence of "lat" alone decides whether a point exists. The coordinates are read
        // back at float precision, and no accuracy is set on the result.
        if (!p.contains("lat")) return null
        return Location("les").apply {
            latitude = p.getFloat("lat", 0f).toDouble()
            longitude = p.getFloat("lon", 0f).toDouble()
            time = p.getLong("t", 0)
        }
    }

    private fun refreshStatus() {
        val s = saved()
        // Formats the saved time in Russian, for example "14:05, 3 июн".
        status.text = if (s == null) "Точка входа ещё не запомнена"
        else "Точка входа запомнена в " +
            SimpleDateFormat("HH:mm, d MMM", Locale("ru")).format(Date(s.time))
    }

    /**
     * Stores the current time, not the time of the fix, and uses the same fallback as
     * `shareWhere`.
     */
    private fun remember() {
        val cur = here ?: Sos.lastKnown(this)
        if (cur == null) {
            Toast.makeText(this, "Не вижу, где вы. Включите геолокацию и подождите немного.", Toast.LENGTH_LONG).show()
            return
        }
        sp().edit()
            .putFloat("lat", cur.latitude.toFloat())
            .putFloat("lon", cur.longitude.toFloat())
            .putLong("t", System.currentTimeMillis())
            .apply()
        refreshStatus()
        update()
        Toast.makeText(this, "Запомнил. Стрелка будет показывать сюда (±${cur.accuracy.toInt()} м).", Toast.LENGTH_LONG).show()
    }

    private fun update() {
        val s = saved()
        val cur = here
        // With either point missing, the arrow is dimmed and pointed straight up, and the distance
        // text keeps its last value.
        if (s == null || cur == null) {
            arrow.rotation = 0f
            arrow.alpha = 0.35f
            return
        }
        val d = cur.distanceTo(s)
        val bearingBack = cur.bearingTo(s) // куда идти к точке входа
        arrow.alpha = 1f
        // `bearingTo` is measured from north, so subtracting the phone's heading turns it into a
        // screen angle. Example: a bearing of 90 and a heading of 30 rotate the arrow 60°
        // clockwise.
        arrow.rotation = bearingBack - heading
        // For example, 24 m gives "on the spot", 640 m gives "Назад: 640 м", and 2340 m gives
        // "Назад: 2,3 км" with the Russian decimal comma.
        dist.text = when {
            d < 25 -> "Вы на месте 👍"
            d < 1000 -> "Назад: ${d.toInt()} м"
            else -> "Назад: ${"%.1f".format(Locale("ru"), d / 1000)} км"
        }
    }

    // --- «Где я» ---

    private fun shareWhere() {
        // Uses `here` if present, otherwise the last known location. A chooser lets the user pick
        // the messaging app.
        val cur = here ?: Sos.lastKnown(this)
        val text = "Я в лесу, мне нужна помощь. ${Sos.where(cur)}"
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Отправить, где я"
            )
        )
    }

    // --- Свисток + фонарик ---

    private fun toggleWhistle() {
        // The button both starts and stops the whistle, depending on the flag.
        if (whistling) stopWhistle() else startWhistle()
    }

    private fun startWhistle() {
        // Set before `blink(0)` runs, because `blink` ends its chain as soon as this is false.
        whistling = true
        whistleBtn.text = "⏹ Остановить свисток"

        // Громкость будильника на максимум.
        (getSystemService(AUDIO_SERVICE) as AudioManager).let { am ->
            try {
                // Raises the alarm stream to maximum, which matches the `USAGE_ALARM` on the track
                // below. A failure is ignored and the sound plays at the current volume.
                am.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0
                )
            } catch (_: Throwable) {}
        }

        // Три писка с паузами, затем длинная пауза; звук крутится по кругу.
        val rate = 44100
        // At 44100 Hz, a beep is 15435 samples and a gap is 11025. Three of each make 79380, the
        // pause adds 70560, and the total is 149940 samples, about 3.4 s.
        val beepLen = (rate * 0.35).toInt()
        val gapLen = (rate * 0.25).toInt()
        val groupLen = (beepLen + gapLen) * 3
        val groupGap = (rate * 1.6).toInt()
        val total = groupLen + groupGap
        // The final pause is never written in the loop. It stays silent because a new `ShortArray`
        // is all zeros.
        val buf = ShortArray(total)
        var p = 0
        repeat(3) {
            for (i in 0 until beepLen) {
                val t = i.toDouble()
                val freq = 3100 + 250 * sin(2 * Math.PI * 9 * t / rate) // частота дрожит на ±250 Гц
                // Ramps the volume over 400 samples (about 9 ms) at both ends of each beep; at i =
                // 100 the factor is 0.25.
                val fade = minOf(1.0, minOf(t / 400.0, (beepLen - i) / 400.0))
                // An amplitude of 32000 stays just under the 16-bit limit of 32767.
                buf[p++] = (sin(2 * Math.PI * freq * t / rate) * 32000 * fade).toInt().toShort()
            }
            for (i in 0 until gapLen) buf[p++] = 0
        }
        // The buffer size is given in bytes, two per 16-bit sample. In `MODE_STATIC` the whole
        // loop is written once before `play`.
        val newTrack = try {
            AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                buf.size * 2, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE
            )
        } catch (_: Throwable) {
            // If the track cannot be created, the whistle stays silent but the torch still blinks.
            null
        }
        newTrack?.let {
            it.write(buf, 0, buf.size)
            // An end of `buf.size` with a count of -1 repeats the whole 3.4 s pattern until the
            // track is stopped.
            it.setLoopPoints(0, buf.size, -1) // крутить бесконечно
            it.play()
            track = it
        }

        blink(0)
    }

    /** Фонарик мигает в такт свистку: три вспышки, затем пауза. */
    private fun blink(step: Int) {
        if (!whistling) { torch(false); return }
        // Steps 0, 2 and 4 light the torch; steps 1, 3, 5 and 6 keep it off. One cycle is 3 × (350
        // + 250) + 1600 = 3400 ms, the same length as the audio loop.
        val on = step % 2 == 0 && step < 6
        torch(on)
        val delay = when {
            step < 6 -> if (on) 350L else 250L
            else -> 1600L // пауза между циклами
        }
        // After step 6 the chain restarts at 0. Each step posts the next one, so removing the
        // messages stops the chain.
        main.postDelayed({ blink(if (step >= 6) 0 else step + 1) }, delay)
    }

    private fun torch(on: Boolean) {
        if (on == torchOn) return
        try {
            val cm = getSystemService(CAMERA_SERVICE) as CameraManager
            // Uses the first camera id. `torchOn` changes only if `setTorchMode` did not throw.
            cm.cameraIdList.firstOrNull()?.let { cm.setTorchMode(it, on); torchOn = on }
        } catch (_: Throwable) {} // фонарика может не быть — свисток всё равно работает
    }

    private fun stopWhistle() {
        // Cleared first, so a blink already queued turns the torch off instead of posting another
        // step.
        whistling = false
        // The guard is needed because `onDestroy` can run before `onCreate` has assigned the
        // button.
        if (::whistleBtn.isInitialized) whistleBtn.text = "📣 Свисток SOS и фонарик"
        try {
            track?.stop()
            track?.release()
        } catch (_: Throwable) {}
        track = null
        // A null token removes every pending `blink` callback on this handler.
        main.removeCallbacksAndMessages(null)
        torch(false)
    }

    /**
     * Reports whether the device declares `FEATURE_LOCATION`.
     */
    companion object {
        /** Есть ли на устройстве геолокация. */
        fun has(pm: PackageManager) = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)
    }
}
