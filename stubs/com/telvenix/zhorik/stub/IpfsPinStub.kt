// Stand-in for the vault's IPFS pinning (POST bytes to backup.example/api/seif-pin) and an IPFS gateway (GET /ipfs/<cid>) on 127.0.0.1.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * POST /api/seif-pin with the bytes answers {"cid": …}: a CIDv1 (raw codec, sha2-256 multihash, base32) of the
 * bytes, as IPFS makes it for a single raw block; an empty body gets the error form. GET /ipfs/<cid> gives the
 * pinned bytes back, 404 for a cid never pinned.
 */
class IpfsPinStub {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pinned = ConcurrentHashMap<String, ByteArray>()

    /** Gateway base for the "gateway" setting of prefs "seif". */
    val gateway: String get() = "http://127.0.0.1:${server.address.port}"
    /** Pin address for the "pin" setting of prefs "seif". */
    val pin: String get() = "$gateway/api/seif-pin"

    init {
        server.createContext("/api/seif-pin") { ex ->
            val bytes = ex.requestBody.readBytes()
            if (ex.requestMethod != "POST" || bytes.isEmpty()) return@createContext reply(ex, 400, JSONObject().put("error", "empty").put("why", "нет данных").toString().toByteArray())
            val cid = cid(bytes)
            pinned[cid] = bytes
            reply(ex, 200, JSONObject().put("cid", cid).toString().toByteArray())
        }
        server.createContext("/ipfs/") { ex ->
            val got = pinned[ex.requestURI.path.removePrefix("/ipfs/").trimEnd('/')]
            reply(ex, if (got == null) 404 else 200, got ?: "no link named in this path".toByteArray())
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun cid(bytes: ByteArray): String {
        val raw = byteArrayOf(0x01, 0x55, 0x12, 0x20) + MessageDigest.getInstance("SHA-256").digest(bytes)
        val abc = "abcdefghijklmnopqrstuvwxyz234567"
        val out = StringBuilder("b")
        var buf = 0; var bits = 0
        for (b in raw) {
            buf = (buf shl 8) or (b.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; out.append(abc[(buf shr bits) and 31]) }
        }
        if (bits > 0) out.append(abc[(buf shl (5 - bits)) and 31])
        return out.toString()
    }
}
