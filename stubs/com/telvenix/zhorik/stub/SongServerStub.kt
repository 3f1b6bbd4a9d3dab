// Stand-in for the song servers (Suno CDN mirrors, songs site, song cloud API): serves a folder's audio files on 127.0.0.1.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * GET /a/b.mp3 sends root/a/b.mp3; a folder path lists its files as {"songs":[{name, size}]}
 * (the cloud API), and a folder path with ?f=name sends that file. Anything else is 404.
 */
class SongServerStub(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = File(root, URLDecoder.decode(ex.requestURI.rawPath, "UTF-8"))
            val f = ex.requestURI.rawQuery?.removePrefix("f=")?.let { File(path, URLDecoder.decode(it, "UTF-8")) } ?: path
            val body = when {
                !f.canonicalPath.startsWith(root.canonicalPath) -> null
                f.isFile -> f.readBytes()
                f.isDirectory -> JSONObject().put("songs", JSONArray(f.listFiles()!!.filter { it.isFile }
                    .map { JSONObject().put("name", it.name).put("size", it.length()) })).toString().toByteArray()
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
