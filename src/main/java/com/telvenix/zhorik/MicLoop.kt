package com.telvenix.zhorik

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper

import java.io.IOException
import kotlin.math.abs

import org.vosk.Recognizer
import org.vosk.android.RecognitionListener

/**
 * Микрофон → распознаватель Vosk. Звук (16 бит, моно) читается в своём потоке кусками по 0,2 с
 * и отдаётся Recognizer; результаты и громкость куска (0..1, для level) приходят в главный поток.
 * После shutdown() ни один колбэк больше не приходит.
 */
class MicLoop(private val rec: Recognizer, private val sampleRate: Float, private val level: (Float) -> Unit) {

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    private var audio: AudioRecord? = null
    private var thread: Thread? = null

    /** Открывает микрофон и начинает слушать; IOException — микрофон не открылся. */
    fun startListening(listener: RecognitionListener) {
        val rate = sampleRate.toInt()
        val chunk = rate / 5 * 2
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, chunk * 2))
        if (ar.state != AudioRecord.STATE_INITIALIZED) { ar.release(); throw IOException("микрофон занят") }
        ar.startRecording()
        audio = ar
        running = true
        thread = Thread({
            val buf = ByteArray(chunk)
            while (running) {
                val n = ar.read(buf, 0, buf.size)
                if (n < 0) { post { listener.onError(IOException("микрофон не отдаёт звук ($n)")) }; break }
                // самый громкий отсчёт куска
                var peak = 0
                for (i in 0 until n - 1 step 2) {
                    val s = abs((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8))
                    if (s > peak) peak = s
                }
                val done = rec.acceptWaveForm(buf, n)
                val json = if (done) rec.result else rec.partialResult
                post {
                    level(peak / 32768f)
                    if (done) listener.onResult(json) else listener.onPartialResult(json)
                }
            }
        }, "mic-loop").apply { isDaemon = true; start() }
    }

    private fun post(r: () -> Unit) { main.post { if (running) r() } }

    fun shutdown() {
        running = false
        audio?.let { runCatching { it.stop() } }
        thread?.join(1000)
        audio?.let { runCatching { it.release() } }
        audio = null; thread = null
    }
}
