// Stand-in for the update server (apps.example): serves the files of a folder (version file, APK) over HTTP on 127.0.0.1.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val root: File) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Base address to put in Updater's server setting. */
    val url get() = "http://127.0.0.1:${http.address.port}/"

    fun start() = apply {
        http.createContext("/") { x ->
            val f = File(root, x.requestURI.path.removePrefix("/"))
            val ok = f.isFile && f.canonicalPath.startsWith(root.canonicalPath)
            val body = if (ok) f.readBytes() else "not found".toByteArray()
            if (ok && f.name.endsWith(".json")) x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
