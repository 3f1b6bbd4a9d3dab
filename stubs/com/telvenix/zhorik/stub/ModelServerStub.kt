// Stand-in for the Vosk model server on 127.0.0.1: GET /<name>.zip zips the folder root/<name> (entries under "<name>/"), anything else 404.
package com.telvenix.zhorik.stub

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** [base] goes into Prefs.modelBase. */
class ModelServerStub(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/").removeSuffix(".zip")
            val dir = File(root, name)
            val body = if (ex.requestURI.path.endsWith(".zip") && name.isNotEmpty() && !name.contains("..") && dir.isDirectory)
                zip(dir) else null
            if (body == null) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            ex.close()
        }
        server.start()
    }

    private fun zip(dir: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry(dir.name + "/")); z.closeEntry()
            dir.walkTopDown().drop(1).forEach { f ->
                val rel = dir.name + "/" + f.relativeTo(dir).invariantSeparatorsPath
                if (f.isDirectory) { z.putNextEntry(ZipEntry("$rel/")); z.closeEntry() }
                else { z.putNextEntry(ZipEntry(rel)); f.inputStream().use { it.copyTo(z) }; z.closeEntry() }
            }
        }
        return out.toByteArray()
    }

    fun stop() = server.stop(0)
}
