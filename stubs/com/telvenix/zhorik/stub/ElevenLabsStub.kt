// Stand-in for the ElevenLabs text-to-speech API (POST /v1/text-to-speech/<voice_id>) on 127.0.0.1: audio made from the posted text, 401 for unknown keys.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlin.math.ceil

/**
 * Knows the keys in [keys] (header xi-api-key) and the voices in [voices]. The answer is MPEG-1 Layer III at
 * 44.1 kHz, 128 kbit/s (output_format mp3_44100_128), mono: silent frames, 65 ms of speech for each character
 * of the text, divided by voice_settings.speed.
 */
class ElevenLabsStub(private val keys: Set<String>, private val voices: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Texts voiced so far, newest last. */
    val said = mutableListOf<String>()

    /** Base address for the "elevenBase" setting of prefs "zhorik". */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/text-to-speech/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, error("internal", it.toString())) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val voice = ex.requestURI.path.removePrefix("/v1/text-to-speech/")
        if (ex.requestMethod != "POST") return reply(ex, 405, error("method_not_allowed", "Method Not Allowed"))
        val key = ex.requestHeaders.getFirst("xi-api-key")
        if (key == null || key !in keys) return reply(ex, 401, error("invalid_api_key", "Invalid API key"))
        if (voice !in voices) return reply(ex, 404, error("voice_not_found", "A voice with voice_id $voice was not found."))
        val format = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("output_format=") }?.substringAfter('=') ?: "mp3_44100_128"
        if (format != "mp3_44100_128") return reply(ex, 400, error("invalid_output_format", "Unsupported output_format $format"))
        val req = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrNull()
        val text = req?.optString("text").orEmpty()
        if (text.isBlank()) return reply(ex, 400, error("invalid_text", "text must not be empty"))
        synchronized(said) { said += text }
        val speed = req!!.optJSONObject("voice_settings")?.optDouble("speed", 1.0) ?: 1.0
        // one frame holds 1152 samples at 44.1 kHz (26.1 ms) and 144 * 128000 / 44100 = 417 bytes
        val frames = ceil(text.length * 0.065 / speed / (1152 / 44100.0)).toInt()
        val audio = ByteArrayOutputStream()
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte() }
        repeat(frames) { audio.write(frame) }
        ex.responseHeaders.add("content-type", "audio/mpeg")
        reply(ex, 200, audio.toByteArray())
    }

    private fun error(status: String, message: String) =
        JSONObject().put("detail", JSONObject().put("status", status).put("message", message)).toString().toByteArray()

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        if (code != 200) ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
