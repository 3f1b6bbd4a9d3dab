// Stand-in for the Claude Messages API (POST /v1/messages) on 127.0.0.1: answers computed from the request, 401 for unknown keys.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

/** Knows the keys in [keys]; [start] returns the base address to put into Prefs.aiBase. */
class AiStandIn(private val keys: Set<String>) {
    private var server: HttpServer? = null
    private var n = 0

    /** Requests answered so far (bodies as sent), newest last. */
    val seen = mutableListOf<JSONObject>()

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, error("api_error", it.toString())) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/v1/messages")
            return reply(ex, 404, error("not_found_error", "Not found: ${ex.requestMethod} ${ex.requestURI.path}"))
        val key = ex.requestHeaders.getFirst("x-api-key")
        if (key == null || key !in keys) return reply(ex, 401, error("authentication_error", "invalid x-api-key"))
        if (ex.requestHeaders.getFirst("anthropic-version").isNullOrBlank())
            return reply(ex, 400, error("invalid_request_error", "anthropic-version: header is required"))
        val req = runCatching { JSONObject(ex.requestBody.bufferedReader().readText()) }.getOrNull()
            ?: return reply(ex, 400, error("invalid_request_error", "body is not JSON"))
        val msgs = req.optJSONArray("messages") ?: JSONArray()
        val maxTokens = req.optInt("max_tokens", 0)
        if (req.optString("model").isBlank() || maxTokens < 1 || msgs.length() == 0)
            return reply(ex, 400, error("invalid_request_error", "model, max_tokens and messages are required"))
        val last = msgs.getJSONObject(msgs.length() - 1)
        if (last.optString("role") != "user")
            return reply(ex, 400, error("invalid_request_error", "the last message must be from the user"))
        synchronized(seen) { seen += req }

        // What the user said last, and how many pictures came with it.
        var text = ""; var images = 0
        when (val c = last.opt("content")) {
            is String -> text = c
            is JSONArray -> for (i in 0 until c.length()) {
                val part = c.getJSONObject(i)
                if (part.optString("type") == "image") images++
                if (part.optString("type") == "text") text += part.optString("text")
            }
        }
        var words = buildString {
            append("Вы спросили: «").append(text.trim().take(200)).append("».")
            if (images > 0) append(" Картинок в вопросе: ").append(images).append(".")
            append(" Реплик в разговоре: ").append(msgs.length()).append(".")
        }.split(' ')
        val stop = if (words.size > maxTokens) { words = words.take(maxTokens); "max_tokens" } else "end_turn"
        val inTokens = req.toString().split(Regex("\\s+")).size
        reply(ex, 200, JSONObject()
            .put("id", "msg_standin_${++n}").put("type", "message").put("role", "assistant")
            .put("model", req.optString("model"))
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", words.joinToString(" "))))
            .put("stop_reason", stop).put("stop_sequence", JSONObject.NULL)
            .put("usage", JSONObject().put("input_tokens", inTokens).put("output_tokens", words.size)))
    }

    private fun error(type: String, message: String) =
        JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message))

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
