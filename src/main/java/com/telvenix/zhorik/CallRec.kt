/*
 * Records phone calls as mono AAC files in an app-owned Calls folder, and offers dialogs to switch
 * recording on or off and to play, share or delete recordings. A call-state listener calls
 * onState: start creates one MediaRecorder on OFFHOOK when the "callRec" preference is on, and
 * stop ends it on IDLE. The recorder and its target file sit in object-level fields that start and
 * stop share. Each status message goes through note with one fixed notification id, so a new
 * notice replaces the previous one. menu leads to list, list leads to one, and both Back and
 * delete in one return to list.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Запись телефонных разговоров в файлы .m4a в папке Calls приложения.
 */
object CallRec {
    /**
     * Non-null only while a recording runs; start checks it so that it never starts twice, and
     * stop clears it.
     */
    private var rec: MediaRecorder? = null
    /**
     * Output file of the current recording; it is set and cleared together with rec.
     */
    private var file: File? = null
    private const val CHANNEL_ID = "callrec"

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("callRec", false)

    /**
     * Switching off during a call stops and saves the current recording at once, instead of
     * waiting for IDLE.
     */
    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("callRec", on).apply()
        if (!on) stop(c)
    }

    fun dir(c: Context) = File(c.applicationContext.getExternalFilesDir(null), "Calls").also { it.mkdirs() }

    /**
     * Returns the newest files first, by modification time; a null listing gives an empty list.
     */
    fun files(c: Context): List<File> =
        dir(c).listFiles { f -> f.extension == "m4a" }?.sortedByDescending { it.lastModified() } ?: emptyList()

    /** start по OFFHOOK, stop по IDLE */
    fun onState(c: Context, state: String?, number: String?) {
        // Any other state, such as RINGING, and a null state are ignored.
        when (state) {
            TelephonyManager.EXTRA_STATE_OFFHOOK -> if (enabled(c)) start(c, number)
            TelephonyManager.EXTRA_STATE_IDLE -> stop(c)
        }
    }

    private fun start(c: Context, number: String?) {
        // A repeated OFFHOOK during the same call leaves the running recording untouched.
        if (rec != null) return
        val app = c.applicationContext
        // без RECORD_AUDIO запись не пойдёт — сообщаем об этом уведомлением
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            note(app, "Запись звонка не началась", "Нет разрешения на микрофон — включите его в настройках Жорика.")
            return
        }
        // Keeps only digits and '+', capped at 16 characters, so "+7 (912) 345-67-89" becomes
        // "+79123456789". A null number falls back to the stored "ring" value; if that is empty,
        // the file name gets no number suffix.
        val safe = (number ?: prefs(app).getString("ring", "") ?: "").filter { it.isDigit() || it == '+' }.take(16)
        // Locale.US keeps the timestamp digits ASCII whatever the device language is.
        val f = File(dir(app), "${SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())}${if (safe.isNotEmpty()) "_$safe" else ""}.m4a")
        try {
            // The Context constructor needs API 31; older versions use the deprecated no-argument
            // one.
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            // MediaRecorder needs the source, then the format, then the encoder to be set in this
            // order before prepare.
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1); r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(64000)
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
            // The fields are set only after start succeeds, so a failed attempt leaves stop
            // nothing to do.
            rec = r; file = f
            note(app, "🔴 Идёт запись разговора", "Положите трубку — запись сохранится в Жорике.", ongoing = true)
        } catch (e: Exception) {
            // Removes any partial file and resets the state, so the next OFFHOOK can try again.
            runCatching { f.delete() }; rec = null; file = null
            note(app, "Запись звонка не получилась",
                "Телефон не дал включить микрофон во время звонка. Откройте Жорика и оставьте его службу включённой.")
        }
    }

    fun stop(c: Context) {
        val r = rec ?: return
        val f = file
        // The fields are cleared first, so a repeated IDLE, or an exception from stop or release,
        // never touches the same recorder twice.
        rec = null; file = null
        // MediaRecorder.stop throws when nothing valid was captured; runCatching makes sure
        // release still runs.
        runCatching { r.stop() }
        runCatching { r.release() }
        val app = c.applicationContext
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(7421)
        // A file under 3000 bytes counts as an empty recording and is deleted without any
        // notification.
        if (f != null && f.exists() && f.length() < 3000) { f.delete(); return } // пустышка — выкинуть
        if (f != null) note(app, "Запись разговора сохранена", f.name.removeSuffix(".m4a").replace('_', ' '))
    }

    /**
     * Creating a channel that already exists changes nothing, so calling this every time is
     * harmless. Any exception is swallowed, so a notification problem never interrupts recording.
     */
    private fun note(c: Context, title: String, text: String, ongoing: Boolean = false) {
        runCatching {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Запись звонков", NotificationManager.IMPORTANCE_LOW))
            nm.notify(7421, NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mic).setContentTitle(title)
                .setContentText(text).setOngoing(ongoing).setAutoCancel(!ongoing).build())
        }
    }

    /** тумблер, предупреждение, список записей */
    fun menu(a: android.app.Activity) {
        // State and file list are read once, so the labels reflect the moment the dialog opened.
        val on = enabled(a); val ls = files(a)
        AlertDialog.Builder(a)
            .setTitle("🔴 Запись звонков")
            .setMessage(
                (if (on) "Сейчас: ВКЛЮЧЕНА — разговоры пишутся сами.\n\n" else "Сейчас: выключена.\n\n") +
                "Файлы хранятся только в телефоне. Помните: собеседнику нужно сказать, что разговор записывается.\n\n" +
                "Если собеседника не слышно, включите громкую связь — телефон не отдаёт его звук напрямую.")
            .setPositiveButton(if (on) "Выключить запись" else "Включить запись") { _, _ ->
                setEnabled(a, !on)
                // on is the old state, so !on is the state just set.
                Toast.makeText(a, if (!on) "Запись звонков включена" else "Запись звонков выключена", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Закрыть", null)
            .also { b -> if (ls.isNotEmpty()) b.setNeutralButton("Записи (${ls.size})") { _, _ -> list(a) } }
            .show()
    }

    private fun list(a: android.app.Activity) {
        // Only the 40 newest files are shown, and the tapped index maps straight into ls.
        val ls = files(a).take(40)
        AlertDialog.Builder(a).setTitle("Записи разговоров")
            .setItems(ls.map { "${it.name.removeSuffix(".m4a").replace('_', ' ')}  (${it.length() / 1024} КБ)" }.toTypedArray()) { _, i ->
                one(a, ls[i])
            }
            .setNegativeButton("Закрыть", null).show()
    }

    private fun one(a: android.app.Activity, f: File) {
        // The authority must match a FileProvider set up for the app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(a, a.packageName + ".files", f)
        AlertDialog.Builder(a).setTitle(f.name.removeSuffix(".m4a").replace('_', ' '))
            .setItems(arrayOf("▶ Слушать", "📤 Отправить", "🗑 Удалить")) { _, w ->
                when (w) {
                    // The read grant lets the outside player open the app's file; runCatching
                    // swallows a missing handler.
                    0 -> runCatching { a.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
                    1 -> runCatching { a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("audio/mp4")
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Отправить запись")) }
                    // After deleting, list reads the folder again, so the removed file disappears.
                    2 -> AlertDialog.Builder(a).setMessage("Удалить запись насовсем?")
                        .setPositiveButton("Удалить") { _, _ -> f.delete(); list(a) }.setNegativeButton("Нет", null).show()
                }
            }
            .setNegativeButton("Назад") { _, _ -> list(a) }.show()
    }
}
