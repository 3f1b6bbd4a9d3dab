/*
 * Decodes the first audio track of a media file and measures loudness and zero-crossing rate over
 * fixed windows of its first channel. It then turns those measurements into one Russian sentence
 * describing the sounds. describe drives the extractor and decoder and feeds decoded samples into
 * running per-window sums. Each full window appends one RMS value and one pitch estimate to two
 * parallel lists, which summarize reads by shared index to find bursts, durations, median pitch,
 * peak level and a loudness trend. Any Exception becomes a fixed message, and the finally block
 * releases the decoder and extractor.
 */
package com.telvenix.zhorik

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Анализ звуковой записи питомца: находит "всплески" громкости (отдельные звуки)
 * и описывает их словами — количество, длительность, громкость и примерную высоту.
 */
object PetAudio {

    /**
     * Picks the first track whose MIME type starts with "audio/", decodes at most about 20 seconds
     * of it, and returns summarize's text or a fixed message.
     */
    fun describe(ctx: Context, uri: Uri): String {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        return try {
            extractor.setDataSource(ctx, uri, null)
            var trackIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                // A track with no MIME string is treated as "" and so is never chosen.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) {
                    trackIndex = i; format = f; break
                }
            }
            if (trackIndex < 0 || format == null) return "В записи нет звука."
            extractor.selectTrack(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return ""
            // Falls back to 44100 Hz and one channel when the format omits these keys.
            val sampleRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 44100
            val channels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
            // Keeps the channel modulo below from dividing by zero if the format reports zero
            // channels.
            val ch = maxOf(channels, 1)

            val dec = MediaCodec.createDecoderByType(mime)
            decoder = dec
            dec.configure(format, null, null, 0)
            dec.start()

            // At 44100 Hz a window is 44100 / 20 = 2205 samples. The maxOf keeps it at least 1 for
            // rates under 20.
            val chunkSize = maxOf(sampleRate / 20, 1) // окно ~50 мс
            val frameEnergies = mutableListOf<Float>()
            val frameHz = mutableListOf<Float>()

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            // не больше ~20 секунд отсчётов первого канала
            val maxFrames = 20L * sampleRate
            var totalFrames = 0L
            // Caps loop passes so a decoder that never reports end of stream cannot loop forever.
            var guard = 0

            // считаем RMS и число переходов через ноль в окне (оценка высоты)
            var sumSq = 0.0
            var windowFrames = 0
            var zeroCrossings = 0
            var lastSign = 0
            var chIndex = 0

            while (!outputDone && totalFrames < maxFrames && guard++ < 200_000) {
                if (!inputDone) {
                    val inIdx = dec.dequeueInputBuffer(5000)
                    if (inIdx >= 0) {
                        val buf = dec.getInputBuffer(inIdx)
                        // A null input buffer is handled like the end of the data and queues
                        // end-of-stream.
                        val size = if (buf != null) extractor.readSampleData(buf, 0) else -1
                        if (size < 0) {
                            dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            dec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = dec.dequeueOutputBuffer(info, 5000)
                if (outIdx >= 0) {
                    val outBuf = dec.getOutputBuffer(outIdx)
                    if (outBuf != null && info.size > 0) {
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        // Reads the output as 16-bit samples in native byte order, interleaved by
                        // channel.
                        val shortBuf = outBuf.order(ByteOrder.nativeOrder()).asShortBuffer()
                        while (shortBuf.remaining() > 0) {
                            val s = shortBuf.get()
                            // chIndex runs across buffers, so the interleave position carries
                            // over. With two channels, samples 0, 2, 4 and so on are used.
                            if (chIndex % ch == 0) { // берём только первый канал
                                val v = s.toDouble()
                                sumSq += v * v
                                windowFrames += 1
                                totalFrames += 1
                                // Zero counts as positive. lastSign is never reset between
                                // windows, so a crossing at a window edge is counted in the new
                                // window.
                                val sign = if (s >= 0) 1 else -1
                                if (lastSign != 0 && sign != lastSign) zeroCrossings += 1
                                lastSign = sign

                                // окно заполнено — сохраняем RMS и частоту окна
                                if (windowFrames >= chunkSize) {
                                    // Dividing by 32768 maps full-scale 16-bit audio to about 1.0.
                                    val rms = (sqrt(sumSq / windowFrames.toDouble()) / 32768.0).toFloat()
                                    // Two crossings make one cycle. For example, 44 crossings in
                                    // 2205 samples at 44100 Hz (0.05 s) give 22 / 0.05 = 440 Hz.
                                    val hz = (zeroCrossings.toDouble() / 2.0 / (windowFrames.toDouble() / sampleRate)).toFloat()
                                    frameEnergies.add(rms)
                                    frameHz.add(hz)
                                    sumSq = 0.0
                                    windowFrames = 0
                                    zeroCrossings = 0
                                }
                            }
                            chIndex += 1
                        }
                    }
                    dec.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }

            summarize(frameEnergies, frameHz)
        } catch (e: Exception) {
            "Звук разобрать не удалось."
        } finally {
            // Each release is wrapped on its own so that one failure does not skip the others.
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { extractor.release() }
        }
    }

    private fun summarize(energies: List<Float>, hz: List<Float>): String {
        if (energies.isEmpty()) return "Звук очень короткий."
        // Assumes each entry covers the 50 ms window chosen in describe.
        val frameSec = 0.05f
        val total = energies.size * frameSec
        val maxE = energies.maxOrNull() ?: 0f
        // Below 0.01 of full scale, roughly -40 dB, the recording is called nearly silent.
        if (maxE < 0.01f) return "Звук в записи почти тихий (длина %.0f с).".format(total)

        val sorted = energies.sorted()
        val median = sorted[sorted.size / 2]
        // For example, median 0.02 and peak 0.4 give max(0.06, max(0.1, 0.01)) = 0.1.
        val thr = maxOf(median * 3f, maxOf(0.25f * maxE, 0.01f))

        val bursts = mutableListOf<IntArray>()
        var inBurst = false
        var startIdx = 0
        var lastIdx = 0
        for ((i, e) in energies.withIndex()) {
            if (e > thr) {
                if (!inBurst) { inBurst = true; startIdx = i }
                lastIdx = i
            } else if (inBurst && (i - lastIdx) > 2) {
                bursts.add(intArrayOf(startIdx, lastIdx)); inBurst = false
            }
        }
        // Closes a burst still open when the data ends.
        if (inBurst) bursts.add(intArrayOf(startIdx, lastIdx))

        if (bursts.isEmpty()) return "Громких звуков нет, только фон (длина %.0f с).".format(total)

        val durs = bursts.map { (it[1] - it[0] + 1) * frameSec }
        val maxDur = durs.max()
        // Includes the short quiet gaps that were merged into bursts.
        val totalBurst = bursts.sumOf { it[1] - it[0] + 1 } * frameSec

        val hzSamples = mutableListOf<Float>()
        for (b in bursts) {
            // Only loud windows give pitch samples, clamped to 60–8000 Hz.
            for (i in b[0]..b[1]) if (energies[i] > thr) hzSamples.add(hz[i].coerceIn(60f, 8000f))
        }
        // Takes the upper middle value when the count is even.
        val medianHz = if (hzSamples.isEmpty()) 0f else hzSamples.sorted()[hzSamples.size / 2]

        val typ = when {
            medianHz < 300 -> "низкая"
            medianHz < 800 -> "средняя"
            medianHz < 2500 -> "высокая"
            else -> "очень высокая, как у птиц"
        }
        // Peak level in dB relative to full scale, truncated toward zero. For example, 0.4 gives
        // -7.96, which becomes -7, so the sound is "громкий".
        val db = (20 * Math.log10(maxOf(maxE.toDouble(), 1e-5))).toInt()
        val loudness = when {
            db > -12 -> "громкий"
            db > -25 -> "средней громкости"
            else -> "тихий"
        }
        // Six or more bursts take precedence over a burst of one second or longer.
        val frequency = when {
            bursts.size >= 6 -> "частые короткие звуки"
            maxDur >= 1.0f -> "протяжный звук"
            bursts.size == 1 -> "один короткий звук"
            else -> "несколько звуков"
        }
        // Compares the mean of the first and last thirds. With fewer than three windows, each uses
        // a single window.
        val head = energies.take(maxOf(energies.size / 3, 1)).average()
        val tail = energies.takeLast(maxOf(energies.size / 3, 1)).average()
        val trend = when {
            tail > head * 1.6 -> ", громкость нарастает"
            head > tail * 1.6 -> ", громкость затихает"
            else -> ""
        }

        return ("Звук (запись %.0f с): %s, %s; всплесков %d, самый длинный %.1f с, " +
                "всего звучит %.1f с; высота примерно %d Гц (%s)%s.").format(
            total, loudness, frequency, bursts.size, maxDur, totalBurst,
            medianHz.toInt(), typ, trend,
        )
    }

}
