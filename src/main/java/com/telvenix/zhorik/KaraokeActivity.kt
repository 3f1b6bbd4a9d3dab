package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Список минусовок: подпись, ссылка на файл и признак "1"/"0".
val MINUSES: List<Array<String>> = listOf(
  arrayOf("🐴 «Верный конь» (со словами)", "https://songs.example/media/songs/kon-minus-ru.mp3", "1"),
  arrayOf("🎼 «Забери меня, Дэвлале»", "https://songs.example/media/songs/minus/devlale.mp3", "0"),
  arrayOf("🎼 «Забери меня, Дэвлале» (с подпевками)", "https://songs.example/media/songs/minus/devlale-podpevki.mp3", "0"),
  arrayOf("🎼 «Люли-люли»", "https://songs.example/media/songs/minus/lyuli.mp3", "0"),
  arrayOf("🎼 «Люли-люли» (с подпевками)", "https://songs.example/media/songs/minus/lyuli-podpevki.mp3", "0"),
  arrayOf("🎼 «Баю-бай, детка»", "https://songs.example/media/songs/minus/bayu-bay.mp3", "0"),
  arrayOf("🎼 «Баю-бай, детка» (с подпевками)", "https://songs.example/media/songs/minus/bayu-bay-podpevki.mp3", "0"),
  arrayOf("🎼 «Я им степь постелю»", "https://songs.example/media/songs/minus/step.mp3", "0"),
  arrayOf("🎼 «Я им степь постелю» (с подпевками)", "https://songs.example/media/songs/minus/step-podpevki.mp3", "0"),
  arrayOf("🎼 Песня 14", "https://songs.example/media/songs/minus/pesnya14.mp3", "0"),
  arrayOf("🎼 Песня 14 (с подпевками)", "https://songs.example/media/songs/minus/pesnya14-podpevki.mp3", "0"),
  arrayOf("🎼 Песня 15", "https://songs.example/media/songs/minus/pesnya15.mp3", "0"),
  arrayOf("🎼 Песня 15 (с подпевками)", "https://songs.example/media/songs/minus/pesnya15-podpevki.mp3", "0"),
)

class KaraokeActivity : Activity() {

    private var backing: Uri? = null
    private var backingName = "без музыки"
    private var voiceFile: File? = null
    private var rec: AudioRecord? = null
    private var recThread: Thread? = null
    @Volatile private var recording = false
    private var mpBack: MediaPlayer? = null
    private var mpVoice: MediaPlayer? = null
    private lateinit var status: TextView
    private lateinit var bRec: TextView
    private lateinit var bPlay: TextView
    private lateinit var bShare: TextView
    private lateinit var bPick: TextView
    private val ui = Handler(Looper.getMainLooper())
    private var lyr: TextView? = null
    private var outs: List<android.media.AudioDeviceInfo> = emptyList()
    private var outIdx = 0
    private var lyrOn = false
    private var micInfo: TextView? = null
    private var spOut: Spinner? = null

    private fun typeName(t: Int): String = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Динамик телефона"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Разъём 3,5 мм (наушники)"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth (гарнитура)"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth-колонка / наушники"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB / модуль-колонка"
        else -> "Другое устройство"
    }
    private fun scanOuts() { outs = ModsPrefs.outputs(this) }
    private fun outNames() = if (outs.isEmpty()) listOf("По умолчанию")
        else outs.map { typeName(it.type) + (it.productName?.let { n -> " · $n" } ?: "") }

    // переносной микрофон в караоке = проводной (если подключён), иначе встроенный телефона
    private fun wiredMic(): android.media.AudioDeviceInfo? {
        val am = getSystemService(AUDIO_SERVICE) as android.media.AudioManager
        // Takes the first wired or USB headset input. A null result means recording stays on the
        // built-in microphone.
        return am.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS).firstOrNull {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE
        }
    }

    private fun chosenOut() = outs.getOrNull(outIdx)

    private fun pill(t: String, bg: Int = 0xFF2A2A33.toInt(), f: () -> Unit) = TextView(this).apply {
        text = t; textSize = 20f; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
        setPadding(24, 28, 24, 28)
        background = GradientDrawable().apply { cornerRadius = 28f; setColor(bg) }
        setOnClickListener { f() }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 18 }
    }

    private fun label(t: String, size: Float = 16f, color: Int = 0xFFBBBBCC.toInt()) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); setPadding(4, 18, 4, 4)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        scanOuts()
        // вывод по умолчанию = сохранённый, если нет — динамик телефона, иначе первый
        outIdx = outs.indexOfFirst { ModsPrefs.key(it) == ModsPrefs.saved(this) }.let { if (it >= 0) it
            else outs.indexOfFirst { o -> o.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }.let { h -> if (h >= 0) h else 0 } }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(36, 48, 36, 48) }
        root.addView(label("🎤 Караоке", 28f, 0xFFFFFFFF.toInt()))
        root.addView(label("Подключи микрофон к разъёму, выбери минус и нажми «Петь». Луч" +
            "ше слушать в наушниках или через колонку, чтобы музыка не попадала в микрофон."))

        bPick = pill("🎵 Минус: без музыки") { pickBacking() }; root.addView(bPick)

        root.addView(label("Готовые минусы (скачиваются один раз):"))
        for (m in MINUSES) root.addView(pill("${m[0]}", 0xFF3A2A55.toInt()) { loadMinus(m[0], m[1], m[2] == "1") })

        // караоке-текст, бежит во время песни
        lyr = TextView(this).apply { textSize = 20f; setTextColor(0xFF9B88B3.toInt()); gravity = Gravity.CENTER; setPadding(8,24,8,24); visibility = android.view.View.GONE }
        root.addView(lyr!!)

        root.addView(label("Куда играть звук:"))
        val sp = Spinner(this); spOut = sp
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, outNames())
        sp.setSelection(outIdx)
        sp.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) { outIdx = pos }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {} }
        root.addView(sp)

        micInfo = label(""); root.addView(micInfo!!)

        bRec = pill("⏺  Петь (запись)", 0xFFB3261E.toInt()) { toggleRec() }; root.addView(bRec)
        bPlay = pill("▶  Послушать с минусом") { playBack() }
        bShare = pill("📤  Поделиться записью") { share() }
        root.addView(bPlay); root.addView(bShare)
        bPlay.visibility = android.view.View.GONE; bShare.visibility = android.view.View.GONE

        status = label("", 16f, 0xFFFFD27A.toInt()); root.addView(status)
        setContentView(ScrollView(this).apply { addView(root) })
        refreshMic()
        tickLyrics()
    }
    private fun refreshMic() {
        val wm = wiredMic()
        micInfo!!.text = if (wm != null) "Микрофон: проводной (${wm.productName ?: "гарнитура"})"
            else "Микрофон: встроенный (проводной не найден — вставь штекер до конца)"
    }
    override fun onResume() { super.onResume(); val prev = chosenOut()?.let { ModsPrefs.key(it) }; scanOuts(); refreshMic()
        spOut?.let { s -> s.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, outNames())
            outIdx = outs.indexOfFirst { ModsPrefs.key(it) == prev }.let { if (it >= 0) it else 0 }; s.setSelection(outIdx) } }

    private fun pickBacking() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), 41)

    override fun onActivityResult(rq: Int, res: Int, data: Intent?) {
        super.onActivityResult(rq, res, data)
        // The request code 41 matches the one used in pickBacking.
        if (rq == 41 && res == Activity.RESULT_OK && data?.data != null) {
            backing = data.data
            // A failed query or a missing display name falls back to the generic name "файл".
            val name = runCatching {
                contentResolver.query(backing!!, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME)) else null }
            }.getOrNull()
            backingName = name ?: "файл"
            bPick.text = "🎵 Минус: $backingName"
            lyrOn = false; lyr?.visibility = android.view.View.GONE
        }
    }

    private fun loadMinus(title: String, url: String, withLyrics: Boolean) {
        // The cache name comes from the last path segment of the URL, so two URLs ending in the
        // same segment share one file.
        val local = File(filesDir, "minus-${url.substringAfterLast('/')}")
        // A cached file is reused only if it is larger than 500000 bytes. A smaller file is
        // downloaded again.
        if (local.exists() && local.length() > 500_000) { useMinus(local, title, withLyrics); return }
        status.text = "Скачиваю минус (один раз)…"
        Thread {
            try {
                // Адрес сайта песен — настройка songsBase (по умолчанию songs.example).
                val base = getSharedPreferences("zhorik", MODE_PRIVATE).getString("songsBase", null) ?: "https://songs.example"
                val c = (URL(url.replace("https://songs.example", base)).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 30000 }
                // Downloads into a temporary file and renames it after the copy. A broken download
                // therefore never sits under the cached name.
                val tmp = File.createTempFile("minus", ".tmp", filesDir)
                try { c.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out) } }
                tmp.renameTo(local) } finally { tmp.delete() }
                ui.post { useMinus(local, title, withLyrics) }
            } catch (e: Exception) { ui.post { status.text = "Не скачалось: проверь интернет и попробуй ещё раз." } }
        }.start()
    }

    private fun useMinus(f: File, title: String, withLyrics: Boolean) {
        backing = android.net.Uri.fromFile(f); backingName = title
        bPick.text = "🎵 Минус: $title"
        lyrOn = withLyrics
        lyr?.visibility = if (withLyrics) android.view.View.VISIBLE else android.view.View.GONE
        if (withLyrics) lyr?.text = "Нажми «Петь»: слова побегут сами."
        status.text = "Минус готов. Нажми «Петь»."
    }

    // текст подсвечивает строку по позиции минуса (даже без интернета — текст в приложении)
    private fun tickLyrics() {
        val mp = mpBack
        if (lyrOn && mp != null) {
            val t = runCatching { mp.currentPosition / 1000.0 }.getOrDefault(0.0)
            val ts = KonSong.times; val ls = KonSong.lines
            var cur = -1
            // cur becomes the last line whose start time is at or before t. Example: with times
            // [0, 4.5, 9] and t = 5.2, cur is 1.
            for (i in ts.indices) if (t >= ts[i]) cur = i
            val sb = android.text.SpannableStringBuilder()
            // Shows one line before the current line and two after it, skipping indexes outside
            // the lyrics.
            for (i in (cur - 1)..(cur + 2)) {
                if (i in ls.indices) {
                    val start = sb.length
                    sb.append(ls[i]).append("\n")
                    if (i == cur) {
                        sb.setSpan(android.text.style.ForegroundColorSpan(0xFFFFFFFF.toInt()), start, sb.length, 0)
                        sb.setSpan(android.text.style.RelativeSizeSpan(1.3f), start, sb.length, 0)
                        sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, sb.length, 0)
                    }
                }
            }
            // Before the first line starts, cur is -1 and a row of notes is shown first.
            if (cur < 0) sb.insert(0, "♪  ♪  ♪\n")
            lyr?.text = sb
        }
        // Reschedules itself every 200 ms until the activity is destroyed, even when lyrics are
        // off.
        ui.postDelayed({ tickLyrics() }, 200)
    }

    // ---- запись ----
    private fun toggleRec() { if (recording) stopRec() else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRec() else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 5) }
    override fun onRequestPermissionsResult(rq: Int, p: Array<out String>, gr: IntArray) {
        super.onRequestPermissionsResult(rq, p, gr)
        // The request code 5 matches the one used in toggleRec.
        if (rq == 5 && gr.firstOrNull() == PackageManager.PERMISSION_GRANTED) startRec() else if (rq == 5) status.text = "Нужно разрешение на микрофон."
    }

    private fun startRec() {
        // Stops any playback so that a previous take does not play during the new recording.
        stopPlay()
        // освобождаем микрофон для записи
        WakeService.instance?.releaseMic(true)
        val min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The buffer is twice the larger of the platform minimum and 8192 bytes, so it is never
        // smaller than 16384 bytes.
        val ar = try { AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, kotlin.math.max(min, 8192) * 2) }
        catch (e: Exception) { status.text = "Не удалось открыть микрофон."; WakeService.instance?.releaseMic(false); return }
        if (ar.state != AudioRecord.STATE_INITIALIZED) { status.text = "Микрофон занят другим приложением."; ar.release(); WakeService.instance?.releaseMic(false); return }
        // предпочитаем проводной (гарнитурный) микрофон, если он подключён
        wiredMic()?.let { wm -> runCatching { ar.setPreferredDevice(wm) } }
        val dir = File(getExternalFilesDir("Karaoke"), ""); dir.mkdirs()
        val f = File(dir, "pesnya-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.wav")
        voiceFile = f; rec = ar; recording = true
        ar.startRecording()
        backing?.let { u -> val mp = MediaPlayer(); runCatching {
            mpBack = mp.apply { setDataSource(this@KaraokeActivity, u)
                // setPreferredDevice on MediaPlayer is used only on API 28 and above.
                if (android.os.Build.VERSION.SDK_INT >= 28) chosenOut()?.let { o -> setPreferredDevice(o) }
                // When the backing track finishes during recording, the recording stops with it.
                prepare(); start(); setOnCompletionListener { ui.post { if (recording) stopRec() } } }
        }.onFailure { runCatching { mp.release() } } }
        recThread = Thread {
            val buf = ByteArray(8192); var total = 0L
            // Writes 44 zero bytes as a placeholder so samples start where a WAV header ends. The
            // real header is written over them once the total byte count is known.
            runCatching { FileOutputStream(f).use { out -> out.write(ByteArray(44))
            // Runs until recording turns false. A negative read result is an error code and ends
            // the loop; zero is ignored.
            while (recording) { val n = ar.read(buf, 0, buf.size); if (n > 0) { out.write(buf, 0, n); total += n } else if (n < 0) break }
            } }
            // Seeks back to byte 0 and overwrites the placeholder. If this fails, the file keeps a
            // zeroed header.
            runCatching { RandomAccessFile(f, "rw").use { it.seek(0); it.write(wavHeader(total, 44100)) } }
        }.also { it.start() }
        bRec.text = "⏹  Стоп"; status.text = "Идёт запись… пой!"; bPlay.visibility = android.view.View.GONE; bShare.visibility = android.view.View.GONE
    }

    /**
     * Builds the 44-byte header of a 16-bit mono PCM WAV. Byte rate is sr * 2 and block align is
     * 2. The RIFF size is 36 + len. Example: 10 s at 44100 Hz gives len 882000, so the RIFF size
     * is 882036 and the data size is 882000.
     */
    private fun wavHeader(len: Long, sr: Int): ByteArray {
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()); b.putInt((36 + len).toInt()); b.put("WAVEfmt ".toByteArray())
        b.putInt(16); b.putShort(1); b.putShort(1); b.putInt(sr); b.putInt(sr * 2); b.putShort(2); b.putShort(16)
        b.put("data".toByteArray()); b.putInt(len.toInt()); return b.array()
    }

    private fun stopRec() {
        // Clears the flag first so the recording thread's loop exits.
        recording = false
        runCatching { mpBack?.stop(); mpBack?.release() }; mpBack = null
        // The order matters: stop() ends the blocking read, join waits up to 2 s for the thread to
        // close the file, and only then is the recorder released.
        runCatching { rec?.stop() }; recThread?.join(2000); runCatching { rec?.release() }; rec = null
        WakeService.instance?.releaseMic(false)
        bRec.text = "⏺  Петь (запись)"
        // A file longer than 44 bytes holds at least one sample past the header.
        voiceFile?.takeIf { it.length() > 44 }?.let { status.text = "Записано. Нажми «Послушать»."; bPlay.visibility = android.view.View.VISIBLE; bShare.visibility = android.view.View.VISIBLE }
            ?: run { status.text = "Запись пустая — проверь микрофон." }
    }

    private fun playBack() {
        stopPlay(); val f = voiceFile ?: return
        runCatching {
            mpVoice = MediaPlayer(); mpVoice?.apply { setDataSource(f.absolutePath); if (android.os.Build.VERSION.SDK_INT >= 28) chosenOut()?.let { o -> setPreferredDevice(o) }; prepare() }
            // Both players are prepared before either starts, so the two start calls run back to
            // back.
            backing?.let { u -> mpBack = MediaPlayer(); mpBack?.apply { setDataSource(this@KaraokeActivity, u); if (android.os.Build.VERSION.SDK_INT >= 28) chosenOut()?.let { o -> setPreferredDevice(o) }; prepare() } }
            mpBack?.start(); mpVoice?.start()
            // Completion is tied to the voice track. Whatever remains of the backing track is cut
            // off by stopPlay.
            mpVoice?.setOnCompletionListener { ui.post { stopPlay(); status.text = "Готово." } }
            status.text = "Играет запись…"
        }.onFailure { runCatching { mpVoice?.release() }; mpVoice = null; runCatching { mpBack?.release() }; mpBack = null
            status.text = "Не удалось проиграть." }
    }
    private fun stopPlay() {
        runCatching { mpVoice?.stop(); mpVoice?.release() }; mpVoice = null
        // While recording, mpBack is the backing track the singer is hearing, so it is left
        // playing.
        if (!recording) { runCatching { mpBack?.stop(); mpBack?.release() }; mpBack = null }
    }

    private fun share() {
        val f = voiceFile ?: return
        // The authority must match the authority declared for the FileProvider. Otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Поделиться записью"))
    }

    override fun onDestroy() { ui.removeCallbacksAndMessages(null); if (recording) stopRec(); stopPlay(); runCatching { mpBack?.release() }; super.onDestroy() }
}
