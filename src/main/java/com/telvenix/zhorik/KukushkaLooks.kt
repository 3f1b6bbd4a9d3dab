/*
 * Keeps a catalog of cuckoo-clock dial looks in looks.json and their images under filesDir/kuk,
 * downloading missing files from a configurable site over HTTP. parse turns the catalog into Look
 * records, and look picks one by id, defaulting to the id saved in preferences. loadList and fetch
 * run get on a background thread and post results to the main thread through a Handler. Both get
 * and ready treat a file as present only when it exceeds 100 bytes.
 */
package com.telvenix.zhorik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Каталог циферблатов кукушки (looks.json): фото круга, цвет и центр стрелок, глаза.
 *
 * Каталог и фото лежат в filesDir/kuk и докачиваются с сайта.
 */
object KukushkaLooks {

    private const val SITE = "https://looks.example/media/kukushki/"

    private fun prefs(c: Context) = c.getSharedPreferences("kukushka", Context.MODE_PRIVATE)
    // Адрес каталога — настройка site, по умолчанию SITE.
    private fun site(c: Context) = prefs(c).getString("site", null) ?: SITE
    /**
     * An empty id means no look is chosen: look then returns null and ready returns true.
     */
    fun current(c: Context) = prefs(c).getString("look", "") ?: ""
    fun setCurrent(c: Context, id: String) = prefs(c).edit().putString("look", id).apply()

    /**
     * mkdirs runs on every call, so the directory exists before any read or write.
     */
    private fun dir(c: Context) = File(c.filesDir, "kuk").apply { mkdirs() }
    fun file(c: Context, name: String) = File(dir(c), name)

    data class Eye(val box: IntArray, val iris: IntArray, val lid: Int)
    data class Look(
        val id: String, val name: String,
        val dx: Float, val dy: Float, val r: Float,
        val hands: Int, val mx: Float, val my: Float,
        val eyes: List<Eye>
    )

    /**
     * Any failure (missing file, bad JSON, absent key, unparsable colour) yields an empty list for
     * the whole catalog, not just for the bad entry.
     */
    fun parse(c: Context): List<Look> = runCatching {
        val arr = JSONObject(file(c, "looks.json").readText()).getJSONArray("looks")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The dial array holds dx, dy, r in that order.
            val dial = o.getJSONArray("dial")
            val eyes = o.getJSONArray("eyes")
            Look(
                id = o.getString("id"),
                name = o.getString("name"),
                dx = dial.getDouble(0).toFloat(),
                dy = dial.getDouble(1).toFloat(),
                r = dial.getDouble(2).toFloat(),
                hands = Color.parseColor(o.getString("hands")),
                mx = o.getDouble("mx").toFloat(),
                my = o.getDouble("my").toFloat(),
                eyes = (0 until eyes.length()).map { j ->
                    val e = eyes.getJSONObject(j)
                    // box must have at least four ints and iris at least three, otherwise the
                    // exception empties the catalog.
                    Eye(
                        IntArray(4) { e.getJSONArray("box").getInt(it) },
                        IntArray(3) { e.getJSONArray("iris").getInt(it) },
                        Color.parseColor(e.getString("lid"))
                    )
                }
            )
        }
    }.getOrDefault(emptyList())

    /** Циферблат по id (по умолчанию текущий). null — если id пуст или его нет в каталоге. */
    fun look(c: Context, id: String = current(c)): Look? =
        if (id.isEmpty()) null else parse(c).find { it.id == id }

    /**
     * ready and fetch both use this list of the main image plus the el, er, il, ir variants.
     */
    private fun files(id: String) =
        listOf("$id.webp", "${id}el.webp", "${id}er.webp", "${id}il.webp", "${id}ir.webp")

    /** Все пять фоток на месте (пустой id считается готовым). */
    fun ready(c: Context, id: String): Boolean =
        id.isEmpty() || files(id).all { file(c, it).length() > 100 }

    private fun get(c: Context, name: String, force: Boolean = false): Boolean {
        val f = file(c, name)
        // Files of 100 bytes or less count as missing or broken and are downloaded again.
        if (!force && f.length() > 100) return true
        return runCatching {
            val con = (URL(site(c) + name).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 30_000
            }
            val code = con.responseCode
            if (code != 200) { con.disconnect(); error("http $code") }
            // The body is first written to a .part sibling and only then renamed over the target.
            val tmp = File(f.path + ".part")
            con.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
            tmp.renameTo(f)
        }.isSuccess
    }

    /**
     * Каталог обновляем не чаще раза в день, затем докачиваем миниатюры;
     * список отдаётся в главном потоке.
     */
    fun loadList(c: Context, done: (List<Look>) -> Unit) {
        val app = c.applicationContext
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        Thread {
            // A missing file has lastModified 0, so it is always stale. 86_400_000 ms is 24 hours.
            val stale = System.currentTimeMillis() - file(app, "looks.json").lastModified() > 86_400_000L
            get(app, "looks.json", stale)
            val l = parse(app)
            // неудачная миниатюра просто пропускается, попробуем в следующий раз
            l.forEach { get(app, "${it.id}-t.webp") }
            // The list comes from whatever catalog is on disk, so a failed refresh still delivers
            // the cached one.
            main.post { done(l) }
        }.start()
    }

    /**
     * Gives null when the thumbnail is missing or can't be decoded.
     */
    fun thumb(c: Context, id: String): Bitmap? =
        runCatching { BitmapFactory.decodeFile(file(c, "$id-t.webp").path) }.getOrNull()

    /** Все пять фоток циферблата; результат отдаётся в главном потоке. */
    fun fetch(c: Context, id: String, done: (Boolean) -> Unit) {
        val app = c.applicationContext
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        // all stops at the first failed download, so later files are not tried and done gets
        // false.
        Thread { val ok = files(id).all { get(app, it) }; main.post { done(ok) } }.start()
    }
}
