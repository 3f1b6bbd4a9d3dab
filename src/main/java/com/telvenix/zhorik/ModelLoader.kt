/*
 * Resolves which speech model to use from the voice language, falling back to Russian, and derives
 * its directory, fallback size and ready marker from that code. download fetches the ZIP from the
 * base URL held in Prefs and reports a percentage while unpacking the stream straight into a
 * scratch directory. It then moves that directory into place and writes the marker last. Any
 * exception before that point leaves isReady false rather than reporting a half-installed model.
 * Every function calls code() anew, so a language change between calls points them at another
 * directory.
 */
package com.telvenix.zhorik

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Скачивает и распаковывает голосовую модель Vosk на устройство.
 * Сохраняется в filesDir, каталог "model-<язык>", — дальше работает офлайн.
 */
object ModelLoader {

    internal const val BASE = "https://alphacephei.com/vosk/models/"

    // язык → (файл модели, размер в МБ для прогресса, если сервер не сообщил длину)
    internal val MODELS = mapOf(
        "ru" to ("vosk-model-small-ru-0.22.zip" to 45),
        "uk" to ("vosk-model-small-uk-v3-nano.zip" to 73),
        "en" to ("vosk-model-small-en-us-0.15.zip" to 40),
        "pl" to ("vosk-model-small-pl-0.22.zip" to 50),
        "de" to ("vosk-model-small-de-0.15.zip" to 45),
        "it" to ("vosk-model-small-it-0.22.zip" to 48),
        "fr" to ("vosk-model-small-fr-0.22.zip" to 41),
        "es" to ("vosk-model-small-es-0.42.zip" to 39)
    )

    /** Код языка модели (по Lang.voice), "ru" если такой модели нет. */
    fun code(context: Context): String {
        val voice = Lang.voice(context)
        return if (voice in MODELS) voice else "ru"
    }

    /**
     * Fallback size used only for progress; getValue cannot throw here because code() only ever
     * returns keys of MODELS.
     */
    fun sizeMb(context: Context): Int = MODELS.getValue(code(context)).second

    fun dir(context: Context): File = File(context.filesDir, "model-${code(context)}")

    fun isReady(context: Context): Boolean =
        File(dir(context), ".ready").exists()

    /** Скачивает ZIP и распаковывает в каталог модели. progress: 0..100. */
    fun download(context: Context, progress: (Int) -> Unit) {
        val target = dir(context)
        val (file, sizeMb) = MODELS.getValue(code(context))
        // The scratch directory is emptied first, so leftovers of an aborted download never mix
        // into the new model.
        val tmp = File(context.filesDir, "model-tmp")
        tmp.deleteRecursively()
        tmp.mkdirs()

        // This is blocking network I/O, so download must run off the main thread.
        val conn = (URL(Prefs(context).modelBase + file).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20000
            readTimeout = 60000
            instanceFollowRedirects = true
        }
        try {
            // Non-2xx statuses abort before any file is written; the finally still disconnects.
            if (conn.responseCode !in 200..299) {
                throw Exception("сервер ответил ${conn.responseCode}")
            }
            // Without a Content-Length the table size is used, e.g. 45 for ru gives 45,000,000
            // bytes; a larger real archive is clamped to 100 below.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: sizeMb * 1_000_000L
            var done = 0L
            var last = -1
            // Counts the compressed bytes as they arrive; the buffered wrapper pulls through this
            // three-argument read.
            val counting = object : FilterInputStream(conn.inputStream) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    if (n > 0) {
                        done += n
                        // Example: 22,500,000 of 45,000,000 bytes gives 50; progress is called
                        // only when the integer percent changes, so at most 101 times.
                        val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                        if (pct != last) { last = pct; progress(pct) }
                    }
                    return n
                }
            }

            ZipInputStream(counting.buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    // в архиве всё лежит внутри корневой папки — снимаем её,
                    // чтобы файлы оказались прямо в target
                    val rel = entry.name.substringAfter('/', "")
                    if (rel.isNotEmpty()) {
                        val out = File(tmp, rel)
                        // защита от "zip slip" — путь должен остаться внутри tmp
                        if (!out.canonicalPath.startsWith(tmp.canonicalPath)) {
                            throw Exception("неверный архив")
                        }
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            // copyTo stops at the end of the current entry, not the end of the
                            // archive.
                            FileOutputStream(out).use { zip.copyTo(it) }
                        }
                    }
                    entry = zip.nextEntry
                }
            }
        } finally {
            conn.disconnect()
        }

        // The old model is deleted only after the whole archive has unpacked without error.
        target.deleteRecursively()
        if (!tmp.renameTo(target)) {
            throw Exception("не удалось сохранить модель")
        }
        // Written last, so isReady turns true only once all files are in place.
        File(target, ".ready").writeText("ok")
    }
}
