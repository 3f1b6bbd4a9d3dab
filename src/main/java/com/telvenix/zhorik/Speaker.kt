/*
 * Speaks text aloud through the platform TextToSpeech engine or, for voice names starting with
 * "pro:", through MP3 audio fetched over HTTP from ElevenLabs on a background thread. The engine
 * is usable only after onInit sets ready; until then speak just posts its callback. Each utterance
 * gets a random UUID, and its completion callback waits in pending until finish runs it on an
 * engine or player end event. When Route names an output device, built-in speech is synthesized to
 * a cache WAV file listed in routedUtts and played by a MediaPlayer, opening SCO first when Route
 * says so. Successful pro audio also goes through that player path.
 */
package com.telvenix.zhorik

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.widget.Toast

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/** Text-to-speech with the built-in engine or an ElevenLabs "pro:" voice, optionally routed to another output device. */
class Speaker(context: Context, private val onReady: (() -> Unit)? = null) : TextToSpeech.OnInitListener {

    private val appCtx = context.applicationContext
    private val prefs = Prefs(context)
    private var ready = false
    /**
     * Main-thread handler: pending is filled and drained only inside its posts, so that map needs
     * no lock.
     */
    private val main = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, () -> Unit>()

    /**
     * The engine binds asynchronously, so ready stays false until onInit reports SUCCESS.
     */
    private val tts: TextToSpeech = TextToSpeech(appCtx, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts.language = Lang.locale(appCtx)
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) {
                    // onDone arrives on an engine thread while speak writes routedUtts on main,
                    // hence the lock. A routed id means the WAV file is complete, so it is played
                    // instead of finished, and the callback waits for playback to end.
                    val routed = utteranceId?.let { synchronized(routedUtts) { routedUtts.remove(it) } }
                    if (routed != null) { main.post { playRouted(utteranceId!!, routed) } } else finish(utteranceId)
                }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { finish(utteranceId) }
                override fun onError(utteranceId: String?, errorCode: Int) { finish(utteranceId) }
                override fun onStop(utteranceId: String?, interrupted: Boolean) { finish(utteranceId) }
            })
            ready = true
            // onReady is called on the main thread, and only after a successful init.
            onReady?.let { cb -> main.post { cb() } }
        }
    }

    // Голоса устройства для текущего языка приложения, офлайн-голоса первыми.
    fun russianVoices(): List<Voice> = try {
        // Voices are matched by bare language code. The sort puts false before true, so offline
        // voices come first, then by name. Any engine exception yields an empty list.
        val lang = Lang.current(appCtx).code
        (tts.voices ?: emptySet())
            .filter { it.locale.language == lang }
            .sortedWith(compareBy({ it.isNetworkConnectionRequired }, { it.name }))
    } catch (e: Exception) {
        emptyList()
    }

    /** Applies rate, pitch and voice; the defaults come from the saved settings. */
    fun apply(rate: Float = prefs.rate, pitch: Float = prefs.pitch, voiceName: String = prefs.voice) {
        // Calls made before init are ignored.
        if (!ready) return
        tts.setSpeechRate(rate)
        tts.setPitch(pitch)
        // An empty name, a "pro:" name, or a name not among the current-language voices falls back
        // to the app locale's default voice.
        val v = if (voiceName.isNotEmpty() && !voiceName.startsWith("pro:"))
            russianVoices().find { it.name == voiceName } else null
        if (v != null) tts.setVoice(v) else tts.language = Lang.locale(appCtx)
    }

    // utteranceId → свежесинтезированный файл, который надо воспроизвести через устройство маршрута,
    // а не основным путём TTS.
    private val routedUtts = HashMap<String, File>()
    private var mp: MediaPlayer? = null

    /**
     * Speak with whatever voice is selected + current settings. "pro:" voices go through ElevenLabs.
     * Если задано устройство маршрута, встроенный голос синтезируется в файл и играется через плеер.
     * @param then called when the utterance finishes, or right away if nothing is spoken
     */
    fun speak(text: String, then: (() -> Unit)? = null) {
        val clean = clean(text)
        // Nothing to say, or engine not ready: the callback is posted at once and nothing is
        // spoken.
        if (!ready || clean.isBlank()) { if (then != null) main.post(then); return }
        val id = UUID.randomUUID().toString()
        // This post is queued before any finish post for the same id, so the callback is
        // registered before it can be looked up.
        if (then != null) main.post { pending[id] = then }

        // The engine's input limit minus one. With a limit of 4000, spoken keeps the first 3999
        // characters.
        val max = TextToSpeech.getMaxSpeechInputLength() - 1
        val voiceName = prefs.voice
        val spoken = if (clean.length > max) clean.substring(0, max) else clean
        if (voiceName.startsWith("pro:")) {
            // Pro gets up to 1500 characters of the cleaned text. Its fallback reuses the same id,
            // so the pending callback still fires from the built-in engine.
            pro(id, clean.take(1500), voiceName.removePrefix("pro:"), prefs.rate) {
                main.post { apply(); tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, Bundle(), id) }
            }
        } else {
            main.post {
                apply()
                if (Route.voice(appCtx) != null) {
                    stopRouted()
                    val f = File(appCtx.cacheDir, "say-$id.wav")
                    synchronized(routedUtts) { routedUtts[id] = f }
                    // If queuing the file synthesis fails, the routed entry is dropped and the
                    // text is spoken directly, so onDone finishes the id normally.
                    if (tts.synthesizeToFile(spoken, Bundle(), f, id) != TextToSpeech.SUCCESS) {
                        synchronized(routedUtts) { routedUtts.remove(id) }
                        tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, Bundle(), id)
                    }
                } else tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, Bundle(), id)
            }
        }
    }

    /**
     * True while an SCO link opened by playRouted still needs closing.
     */
    private var scoOpen = false

    private fun playRouted(id: String, f: File) {
        stopRouted()
        val out = Route.voice(appCtx)
        if (Route.isSco(out)) {
            scoOpen = true
            // Playback starts only in the callback after SCO opens, using the call stream.
            Route.openSco(appCtx, out!!) { startRouted(id, f, true) }   // поток голосовой связи
        } else {
            startRouted(id, f, false)
        }
    }

    private fun startRouted(id: String, f: File, call: Boolean) {
        val player = MediaPlayer()
        // The voice-communication usage sends audio over the SCO call path; other routes use the
        // assistant usage.
        val usage = if (call) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_ASSISTANT
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            player.setDataSource(f.absolutePath)
            Route.applyVoice(appCtx, player)
            player.setOnCompletionListener { stopRouted(); f.delete(); finish(id) }
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            player.setOnErrorListener { _, _, _ -> stopRouted(); f.delete(); finish(id); true }
            player.prepare()
            player.start()
            // mp is set only after start succeeds. The catch below releases the local player
            // itself, because mp does not hold it.
            mp = player
        } catch (e: Exception) {
            runCatching { player.release() }
            stopRouted(); f.delete(); finish(id)
        }
    }

    private fun stopRouted() {
        // stop and release are wrapped separately, so a state exception from stop still lets
        // release run.
        mp?.let { runCatching { it.stop() }; runCatching { it.release() } }
        // The delayed close checks mp and scoOpen again, so a routed playback started within 600
        // ms keeps the link open.
        mp = null
        // SCO закрываем с задержкой, если за это время ничего не начало играть.
        if (scoOpen) { scoOpen = false; main.postDelayed({ if (mp == null && !scoOpen) Route.closeSco(appCtx) }, 600) }
    }

    /** Preview a voice without touching the saved settings. */
    fun preview(text: String, rate: Float, pitch: Float, voiceName: String) {
        // The pro preview does not need the engine to be ready. Its fallback is empty, so a
        // failure only shows the message, and the fixed "preview" id has no pending callback.
        if (voiceName.startsWith("pro:")) {                        // превью голоса Pro
            tts.stop()
            pro("preview", clean(text), voiceName.removePrefix("pro:"), rate) { }
            return
        }
        if (!ready) return
        // Explicit arguments change the engine but not the saved settings. The next speak calls
        // apply() and restores the saved ones.
        apply(rate, pitch, voiceName)
        tts.speak(clean(text), TextToSpeech.QUEUE_FLUSH, Bundle(), "preview")
    }

    // Голос из ElevenLabs; при неудаче — сообщение и fallback.
    private fun pro(id: String, text: String, preset: String, rate: Float, fallback: () -> Unit) {
        Thread {
            val f = File(appCtx.cacheDir, "pro-$id.mp3")
            // Reason shown to the user; it stays blank for exceptions such as network failures.
            var why = ""
            val ok = runCatching {
                val key = prefs.elevenKey
                // error() throws inside runCatching, which turns the result into false.
                if (key.isBlank()) { why = "нужен ваш ключ ElevenLabs в настройках"; error("nokey") }
                val vid = IDS[preset] ?: error("voice")
                val c = (URL(prefs.elevenBase + "/v1/text-to-speech/$vid?output_format=mp3_44100_128")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 8000; readTimeout = 20000
                    setRequestProperty("content-type", "application/json")
                    setRequestProperty("xi-api-key", key)
                    setRequestProperty("accept", "audio/mpeg")
                }
                try {
                // скорость голоса привязана к «скорости речи» в настройках
                val elevSpeed = (0.7f + 0.5f * ((rate.coerceIn(0.5f, 2.0f) - 0.5f) / 1.5f)).toDouble()
                val body = JSONObject()
                    .put("text", text).put("model_id", "eleven_multilingual_v2")
                    .put("voice_settings", JSONObject().put("stability", 0.62).put("similarity_boost", 0.8).put("speed", elevSpeed))
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                if (c.responseCode != 200) {
                    // Up to 90 characters of the server's error body become the reason.
                    val err = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty().take(90)
                    why = if (err.isBlank()) "код ${c.responseCode}" else err
                    error("tts")
                }
                c.inputStream.use { ins -> f.outputStream().use { ins.copyTo(it) } }
                // Only a file larger than 1000 bytes counts as success.
                f.length() > 1000L
                } finally { c.disconnect() }
            }.getOrDefault(false)
            if (ok) main.post { playRouted(id, f) }     // воспроизведение через устройство маршрута
            else {
                f.delete()
                val msg = "Живой голос не получился (${why.ifBlank { "нет сети" }}) — говорю голосом робота"
                runCatching { ChatStore.diag = msg }   // в диагностику
                main.post { Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show() } // и тостом
                // The fallback runs on this worker thread; speak's fallback posts its work to
                // main.
                fallback()
            }
        }.start()
    }

    fun stop() { tts.stop(); stopRouted() }

    fun shutdown() {
        // Drops queued posts, including callback registrations and any delayed SCO close.
        main.removeCallbacksAndMessages(null)
        pending.clear()
        tts.stop(); stopRouted(); tts.shutdown()
    }

    private fun finish(id: String?) {
        id ?: return
        // remove makes each callback run at most once, even if several end events arrive.
        main.post { pending.remove(id)?.invoke() }   // вызвать колбэк только этой фразы
    }

    private fun clean(s: String): String {
        var t = s.replace(Regex("⟦[\\s\\S]*?⟧"), " ")  // блоки в ⟦…⟧
        t = t.replace(Regex("[*_#`>|]"), " ")
        // Emoji and symbol code-point ranges become spaces.
        t = t.replace(Regex("[\\x{1F000}-\\x{1FFFF}\\x{2600}-\\x{27BF}]"), " ")
        t = t.replace(Regex("https?://\\S+"), "ссылка")
        t = t.replace(Regex("\\s+"), " ").trim()
        return t
    }

    /**
     * PRO and IDS use the same seven keys; a preset missing from IDS makes pro fail with a blank
     * reason.
     */
    companion object {
        /** (key, название) */
        val PRO: List<Pair<String, String>> = listOf(
            "muzh-starshe" to "мужской, старше, спокойный",
            "muzh-nizkiy" to "мужской, низкий, глубокий",
            "muzh-sredniy" to "мужской, средних лет",
            "muzh-molodoy" to "мужской, молодой",
            "zhen-starshe" to "женский, мягкий, зрелый",
            "zhen-srednyaya" to "женский, тёплый",
            "zhen-molodaya" to "женский, молодой"
        )

        // ElevenLabs voice ids per preset key
        val IDS = mapOf(
            "muzh-molodoy" to "TX3LPaxmHKxFdv7VOQHJ",
            "muzh-sredniy" to "onwK4e9ZLuTAKqWW03F9",
            "muzh-starshe" to "pqHfZKP75CvOlQylNhV4",
            "muzh-nizkiy" to "nPczCjzI2devNBz1zQrb",
            "zhen-molodaya" to "pFZP5JQG7iQjIQuC4Bku",
            "zhen-srednyaya" to "XB0fDUnXU5powFXDhCwa",
            "zhen-starshe" to "XrExE9yKIg1WjnnlVkGX"
        )
    }
}
