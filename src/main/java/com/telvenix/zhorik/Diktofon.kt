/*
 * Records the microphone into an AAC .m4a file in the app cache. On stop, copies that file into
 * the shared audio media collection under Recordings/Zhorik, and falls back to the app's own
 * external "Diktofon" folder if the media store step fails. The singleton holds the active
 * recorder, its temp file and the start time, so stop only acts after a successful start. The
 * microphone is taken from WakeService for the recording and handed back on stop or on a failed
 * start. list merges media store rows with fallback files, newest first, and delete and share act
 * on an entry's Uri.
 */
package com.telvenix.zhorik

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.io.copyTo
import kotlin.text.Regex

/** Диктофон: запись голоса в медиастор (папка Recordings/Zhorik), список,
 *  удаление, шаринг. */
object Diktofon {

    /**
     * Set when recording starts and read by stop to build the record's timestamped name.
     */
    var startedAt: Long = 0L; private set
    private var rec: MediaRecorder? = null
    private var tmp: File? = null

    /* фразы, включающие диктофон: «диктофон», «звукозапись», «начни запись»,
       «запиши разговор/голос/заметку/лекцию/встречу/звук» — целыми словами */
    private val ASK = Regex("(?<!\\p{L})(диктофон\\p{L}*|звукозапис\\p{L}*|(?:начни|включи|сделай)\\s+запис\\p{L}*|запиши\\s+(?:разговор|голос|заметк\\p{L}*|лекци\\p{L}*|встреч\\p{L}*|звук))(?!\\p{L})")

    /** Является ли фраза командой включить диктофон */
    fun isCommand(t: String): Boolean = ASK.containsMatchIn(t.lowercase())
    data class Rec(val uri: Uri, val name: String, val sec: Int, val at: Long)

    val recording get() = rec != null

    fun start(c: Context): Boolean {
        // A second start while recording reports success and does not create another recorder.
        if (rec != null) return true
        val app = c.applicationContext
        /* микрофон забирает диктофон на время записи */
        WakeService.instance?.releaseMic(true)
        val file = File(app.cacheDir, "diktofon-${System.currentTimeMillis()}.m4a")
        // From API 31 the recorder is built with a Context; older versions use the deprecated
        // no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(app) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // parameters, then output file, then prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(128_000)
            r.setAudioSamplingRate(44_100)
            r.setAudioChannels(1)
            r.setOutputFile(file.absolutePath)
            r.prepare(); r.start()
            // State is stored only after start succeeds, so after any exception recording stays
            // false.
            rec = r; tmp = file; startedAt = System.currentTimeMillis(); true
        } catch (_: Exception) {
            runCatching { r.release() }; file.delete()
            WakeService.instance?.releaseMic(false)   // не получилось — микрофон обратно
            false
        }
    }

    /* уровень сигнала 0..1 для визуализации;
       maxAmplitude сбрасывается при каждом чтении */
    fun level(): Float = runCatching {
        ((rec?.maxAmplitude ?: 0) / 20_000f).coerceIn(0f, 1f)
    }.getOrDefault(0f)

    /** Сохранить в медиастор (Recordings/Zhorik). Возвращает имя записи. */
    fun stop(c: Context): String? {
        val r = rec ?: return null
        // The recorder is cleared before stopping, so recording reads false even if stop throws,
        // which MediaRecorder does when almost no data was captured.
        rec = null
        runCatching { r.stop() }
        runCatching { r.release() }
        WakeService.instance?.releaseMic(false)   // запись кончена — микрофон обратно
        val f = tmp ?: return null; tmp = null
        // Files under 2000 bytes count as empty; for example, a 1500-byte file is deleted and null
        // is returned.
        if (f.length() < 2000) { f.delete(); return null }   // пустая/слишком короткая запись
        // Dashes replace colons in the time so the string works as a file name.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(Date(startedAt))
        val name = "Запись $stamp"
        val ok = runCatching {
            val vals = ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, "$name.m4a")
                put(MediaStore.Audio.Media.TITLE, name)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.Audio.Media.RELATIVE_PATH, "Recordings/Zhorik")
                    // IS_PENDING 1 hides the item from other apps until the copy finishes; it is
                    // cleared after the write.
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(Environment.getExternalStoragePublicDirectory("Recordings"), "Zhorik")
                    // Before API 29 the target location is given as an absolute path in the DATA
                    // column.
                    dir.mkdirs(); put(MediaStore.Audio.Media.DATA, File(dir, "$name.m4a").absolutePath)
                }
            }
            val cr = c.contentResolver
            // A null insert result throws at !!, which runCatching turns into ok = false.
            val uri = cr.insert(
                if (Build.VERSION.SDK_INT >= 29) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, vals)!!
            cr.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            if (Build.VERSION.SDK_INT >= 29) { vals.clear(); vals.put(MediaStore.Audio.Media.IS_PENDING, 0); cr.update(uri, vals, null, null) }
            true
        }.getOrDefault(false)
        // The fallback copy runs only when the media store save failed; if it also fails, null is
        // returned.
        val saved = ok || runCatching { f.copyTo(File(c.getExternalFilesDir("Diktofon"), "$name.m4a"), overwrite = true) }.isSuccess
        if (!saved) return null
        f.delete()
        return name
    }

    fun list(c: Context): List<Rec> = buildList {
        runCatching {
            val uri = if (Build.VERSION.SDK_INT >= 29) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                      else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            @Suppress("DEPRECATION")
            val sel = if (Build.VERSION.SDK_INT >= 29) "${MediaStore.Audio.Media.RELATIVE_PATH} LIKE ?"
                      else "${MediaStore.Audio.Media.DATA} LIKE ?"
            // From API 29 the match is a RELATIVE_PATH prefix; before that, DATA must contain the
            // folder path.
            val arg = if (Build.VERSION.SDK_INT >= 29) "Recordings/Zhorik%" else "%/Recordings/Zhorik/%"
            val projId = MediaStore.Audio.Media.DATE_ADDED
            c.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, projId),
                sel, arrayOf(arg), "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use { cur ->
                while (cur.moveToNext())
                    // DURATION is in milliseconds and becomes whole seconds (65400 gives 65).
                    // DATE_ADDED is in seconds and becomes milliseconds so it sorts together with
                    // the fallback files' lastModified.
                    add(Rec(ContentUris.withAppendedId(uri, cur.getLong(0)), cur.getString(1) ?: "Запись", (cur.getLong(2) / 1000).toInt(), cur.getLong(3) * 1000))
            }
        }
        /* записи, сохранённые в папку приложения, когда медиастор не принял файл */
        c.getExternalFilesDir("Diktofon")?.listFiles { f -> f.name.endsWith(".m4a") }?.forEach {
            // Fallback entries get a duration of 0 and a FileProvider Uri with authority
            // "<package>.files".
            add(Rec(FileProvider.getUriForFile(c, "${c.packageName}.files", it), it.nameWithoutExtension, 0, it.lastModified()))
        }
    }.sortedByDescending { it.at }

    fun delete(c: Context, r: Rec): Boolean = runCatching {
        // Returns true only if at least one row was removed; any exception gives false.
        c.contentResolver.delete(r.uri, null, null) > 0 }.getOrDefault(false)

    fun share(c: Context, r: Rec) = runCatching {
        val send = Intent(Intent.ACTION_SEND).setType("audio/mp4")
            .putExtra(Intent.EXTRA_STREAM, r.uri).putExtra(Intent.EXTRA_TEXT, "🎙 ${r.name}")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK allows starting the chooser from a non-Activity Context.
        c.startActivity(Intent.createChooser(send, "Отправить запись").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
