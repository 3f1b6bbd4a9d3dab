/*
 * Lets a computer on the same local network download files picked on the phone and upload files
 * back to it through a browser, using a small HTTP/1.1 server built on plain sockets. Files enter
 * the list from the picker or from share intents, both going through add, and refresh redraws the
 * address and the list. start opens the listening socket, and a daemon accept loop hands each
 * connection to its own thread running serve. serve parses the request, checks the first path
 * segment against code, then returns the page, streams a file or calls save. Server threads read
 * items while the UI thread writes it, uploads reach got through runOnUiThread, and onCreate must
 * build the views before start and refresh.
 */
package com.telvenix.zhorik

import android.content.ContentValues
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import kotlin.concurrent.thread
import kotlin.random.asKotlinRandom

/**
 * «На компьютер»: телефон поднимает крошечный сервер в локальной сети, а компьютер в
 * обычном браузере скачивает выбранные файлы и присылает свои обратно.
 * Все адреса — под /код с экрана; с чужим кодом сервер отвечает 404, а после 20 чужих
 * кодов закрывается, чтобы 9000 кодов нельзя было перебрать.
 */
class TransferActivity : AppCompatActivity() {

    /**
     * One file offered for download; size is -1 when the provider does not report it, which head
     * and size() both handle.
     */
    private data class Item(val uri: Uri, val name: String, val size: Long, val mime: String)

    /**
     * The position in this list is the index a download URL refers to, so entries are only
     * appended, never reordered.
     */
    private val items = mutableListOf<Item>()
    /**
     * Names of received uploads, appended only on the UI thread.
     */
    private val got = mutableListOf<String>()
    /**
     * Four-digit secret drawn from SecureRandom over 1000..9999, so 9000 possible values, fixed
     * for this activity instance.
     */
    private val code = (1000..9999).random(SecureRandom().asKotlinRandom()).toString()
    private var server: ServerSocket? = null
    /**
     * Volatile because onDestroy and the lockout in serve clear it from threads other than the
     * accept loop.
     */
    @Volatile private var running = false
    /**
     * Atomic because several connection threads may count wrong codes at the same time.
     */
    private val misses = java.util.concurrent.atomic.AtomicInteger()
    private lateinit var addrView: TextView
    private lateinit var listView: TextView

    /**
     * Registered as a field initializer so it exists before the activity starts; picked URIs are
     * deduplicated by add, then the list is redrawn.
     */
    private val pick: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> uris.forEach(::add); refresh() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "На компьютер"
        // Keeps the display on while this screen, and with it the server, is in use.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val ink = Color.parseColor("")
        val dim = Color.parseColor("")
        val red = Color.parseColor("")

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 64)
        }
        TextView(this).apply {
            text = "💻 Файлы на компьютер"
            textSize = 26f; setTextColor(ink)
            typeface = Typeface.DEFAULT_BOLD
        }.also(col::addView)
        TextView(this).apply {
            text = ""
            textSize = 16f; setTextColor(dim); setPadding(0, 16, 0, 8)
        }.also(col::addView)
        // Selectable so the address can be copied as well as read.
        addrView = TextView(this).apply {
            textSize = 24f; setTextColor(red)
            typeface = Typeface.DEFAULT_BOLD
            setTextIsSelectable(true)
        }
        col.addView(addrView)
        TextView(this).apply {
            text = "Пока этот экран открыт, компьютер видит только файлы, которые ты выбрал. " +
                "С компьютера можно прислать файлы сюда — они лягут в «Загрузки/Жорик»."
            textSize = 15f; setTextColor(dim); setPadding(0, 12, 0, 0)
        }.also(col::addView)

        Button(this).apply {
            text = "📎 Выбрать файлы на телефоне"
            isAllCaps = false; textSize = 18f
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(red)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = 24 }
            setOnClickListener { pick.launch(arrayOf("*/*")) }
        }.also(col::addView)

        listView = TextView(this).apply {
            textSize = 16f; setTextColor(ink); setPadding(0, 20, 0, 0)
        }
        col.addView(listView)
        setContentView(ScrollView(this).apply { addView(col) })

        // Shared files are taken before the server starts, and refresh runs last so it can show
        // the port actually bound.
        takeShared(intent)
        start()
        refresh()
    }

    /**
     * A new share while the screen is open adds to the existing list; the server keeps running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeShared(intent); refresh()
    }

    /** Принять файлы, которыми поделились в Жорика через «Поделиться». */
    private fun takeShared(intent: Intent?) {
        // A null intent, or any action other than the two SEND kinds, adds nothing.
        intent ?: return
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val uris = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                uris?.forEach(::add)
            }
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                val uri = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                else intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                uri?.let(::add)
            }
        }
    }

    /**
     * A URI already in the list is skipped; if the query fails or has no usable columns, the name
     * stays "file" and the size stays -1.
     */
    private fun add(u: Uri) {
        if (items.any { it.uri == u }) return
        var name = "file"; var size = -1L
        runCatching {
            contentResolver.query(u, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                        ?.let { name = c.getString(it) ?: name }
                    // The size is taken only when the column exists and is not null.
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }
                        ?.let { size = c.getLong(it) }
                }
            }
        }
        items += Item(u, name, size,
            contentResolver.getType(u) ?: "application/octet-stream")
    }

    private fun refresh() {
        val ip = localIp()
        addrView.text = if (ip == null) "" else "http://$ip:${server?.localPort ?: 8080}/$code"
        val sb = StringBuilder()
        sb.append(if (items.isEmpty()) "Файлы ещё не выбраны." else "Готово к скачиванию (${items.size}):\n")
        items.forEach { sb.append("${it.name}  ${size(it.size)}\n") }
        if (got.isNotEmpty()) {
            sb.append("\nПришло с компьютера:\n")
            got.forEach { sb.append("$it\n") }
        }
        listView.text = sb.toString()
    }

    /**
     * Returns the first site-local IPv4 address of any interface that is up and not loopback, or
     * null when there is none or enumeration throws.
     */
    private fun localIp(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }?.hostAddress
    }.getOrNull()

    // ---- сервер ----

    private fun start() {
        // Tries port 8080 first; if binding fails, port 0 lets the system pick a free port, which
        // refresh reads from localPort.
        val s = runCatching { ServerSocket(8080) }.getOrElse { ServerSocket(0) }
        server = s; running = true
        thread(isDaemon = true) {
            while (running) {
                // Closing the server makes accept throw, which ends the loop even while it is
                // blocked waiting.
                val c = runCatching { s.accept() }.getOrNull() ?: break
                // Errors in one request are swallowed and its socket is always closed, so one bad
                // client cannot stop the loop.
                thread(isDaemon = true) { runCatching { serve(c) }; runCatching { c.close() } }
            }
        }
    }

    /**
     * running is cleared before the socket is closed so the accept loop exits instead of retrying.
     */
    override fun onDestroy() { running = false; runCatching { server?.close() }; super.onDestroy() }

    /**
     * Reads one byte at a time so that everything after the blank header line stays in the stream
     * for save; each byte becomes one char, and null is returned only at end of stream with
     * nothing read.
     */
    private fun readLine(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val ch = inp.read()
            if (ch < 0) return if (sb.isEmpty()) null else sb.toString()
            if (ch == '\n'.code) return sb.toString().trimEnd(*charArrayOf())
            sb.append(ch.toChar())
        }
    }

    /**
     * Content-Length is left out for a negative length; extra must carry its own CRLF, and
     * Connection: close matches one request per socket.
     */
    private fun head(out: OutputStream, status: String, type: String, len: Long, extra: String = "") {
        val h = "HTTP/1.1 $status\r\nContent-Type: $type\r\n" +
            (if (len >= 0) "Content-Length: $len\r\n" else "") + extra +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        out.write(h.toByteArray())
    }

    /**
     * The length is the byte count of the UTF-8 body, so Cyrillic text is counted correctly.
     */
    private fun text(out: OutputStream, status: String, type: String, body: String) {
        val b = body.toByteArray()
        head(out, status, "$type; charset=utf-8", b.size.toLong())
        out.write(b)
    }

    private fun serve(c: Socket) {
        val inp = c.getInputStream().buffered()
        val out = c.getOutputStream()
        // A request line like "GET /4821 HTTP/1.1" splits into method, target and version; the
        // query string is dropped.
        val req = readLine(inp) ?: return
        val parts = req.split(" ")
        if (parts.size < 2) return
        val method = parts[0]
        val path = parts[1].substringBefore("?")
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val l = readLine(inp) ?: break
            if (l.isEmpty()) break
            // Names are lowercased so lookups like "x-name" ignore client casing; lines without a
            // colon are ignored and a repeated header keeps its last value.
            l.indexOf(':').takeIf { it > 0 }?.let {
                headers[l.substring(0, it).trim().lowercase()] = l.substring(it + 1).trim()
            }
        }
        val seg = path.trim(*charArrayOf()).split("/")
        if (seg.isEmpty() || seg[0] != code) {
            // Only first segments as long as the code count as guesses; the twentieth stops
            // accepting and closes the socket for the rest of this activity's life.
            if (seg.firstOrNull()?.length == code.length && misses.incrementAndGet() >= 20) {
                running = false; runCatching { server?.close() }
            }
            text(out, "404 Not Found", "text/html",
                "<meta charset=utf-8><body style='font:20px system-ui;padding:40px'>Код не подходит. " +
                    "Посмотри адрес на экране Жорика.</body>")
            return
        }
        when {
            // страничка со ссылками и формой загрузки
            method == "GET" && seg.size == 1 ->
                text(out, "", "text/html", page())
            // отдать файл i на скачивание
            method == "GET" && seg.size == 3 && seg[1] == "" -> {
                // A non-numeric or out-of-range index gives a 404.
                val i = seg[2].toIntOrNull()
                val it = i?.let { items.getOrNull(it) }
                if (it == null) { text(out, "404 Not Found", "text/plain", "нет файла"); return }
                // URLEncoder writes spaces as "+", so they become %20 for the filename* form: "my
                // file.pdf" becomes my%20file.pdf.
                val esc = URLEncoder.encode(it.name, "UTF-8").replace("+", "%20")
                val stream = contentResolver.openInputStream(it.uri)
                if (stream == null) text(out, "404 Not Found", "text/plain", "нет файла")
                else stream.use { src ->
                    head(out, "", it.mime, it.size,
                        "Content-Disposition: attachment; filename*=UTF-8''$esc\r\n")
                    // Copies in 64 KiB chunks, so large files are never held in memory at once.
                    val buf = ByteArray(65536)
                    while (true) { val n = src.read(buf); if (n < 0) break; out.write(buf, 0, n) }
                }
            }
            // принять файл с компьютера
            method == "PUT" && seg.size == 2 && seg[1] == "" -> {
                // The page script percent-encodes the name with encodeURIComponent; a missing
                // header gives "file".
                val name = URLDecoder.decode(headers["x-name"] ?: "file", "UTF-8")
                // The name is cut to 120 characters.
                val safe = name.replace(Regex(""), "_").take(120)
                // A missing or unparsable length becomes -1, making save read until the client
                // closes.
                val len = headers["content-length"]?.toLongOrNull() ?: -1L
                // Uses the same buffered stream that read the headers, so body bytes already
                // buffered are not lost.
                save(safe, inp, len)
                // got is only changed on the UI thread, like refresh's views.
                runOnUiThread { got += safe; refresh() }
                text(out, "", "text/plain", "")
            }
            else -> text(out, "404 Not Found", "text/plain", "?")
        }
        out.flush()
    }

    /**
     * API 29 and later insert a Downloads entry through MediaStore; older versions write into
     * app-specific external storage. If no stream opens, the body is not read.
     */
    private fun save(name: String, inp: InputStream, len: Long) {
        val outStream: OutputStream? = if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "")
            }
            contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?.let { contentResolver.openOutputStream(it) }
        } else {
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "")
            dir.mkdirs(); FileOutputStream(File(dir, name))
        }
        outStream?.use {
            val buf = ByteArray(65536)
            var left = len
            // left counts bytes still expected, with -1 meaning read to end of stream; for len
            // 100000 the reads ask for 65536, then 34464, then left reaches 0.
            while (left != 0L) {
                val want = if (left < 0 || left >= buf.size) buf.size else left.toInt()
                val n = inp.read(buf, 0, want)
                if (n < 0) break
                it.write(buf, 0, n)
                if (left > 0) left -= n
            }
        }
    }

    /**
     * Applied to each file name before it is placed in the page's HTML.
     */
    private fun esc(s: String) =
        s.replace("&", "").replace("<", "").replace(">", "")
            .replace("\"", "&quot;")

    /**
     * Each link carries the item's index and a download attribute; the script sends files one at a
     * time, awaiting each PUT with its encoded name header before the next, and shows the result
     * per file.
     */
    private fun page(): String {
        val files = if (items.isEmpty()) ""
        else items.mapIndexed { i, it ->
            "<a class=f href='/" + code + "" + i + "' download>⬇️ ${esc(it.name)} " +
                "<small>${size(it.size)}</small></a>"
        }.joinToString("")
        return """<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>Жорик — файлы</title>
<style>body{font:18px/1.5 system-ui,sans-serif;max-width:760px;margin:0 auto;padding:24px;background:#F4F5F8;color:#1A1C24}h1{color:#E11D2A}.f{display:block;background:#fff;border-radius:14px;padding:14px 16px;margin:8px 0;color:#1A1C24;text-decoration:none;box-shadow:0 1px 3px #0002}.f small{color:#646978}.n{color:#646978}
#drop{border:3px dashed #E11D2A;border-radius:18px;padding:28px;text-align:center;margin-top:24px;background:#fff}button{font:700 18px system-ui;background:#E11D2A;color:#fff;border:0;border-radius:12px;padding:12px 18px;cursor:pointer}</style>
<h1>💻 Файлы с телефона</h1>$files
<p><button onclick='location.reload()'>🔄 Обновить список</button></p>
<div id=drop><b>📤 На телефон</b><p class=n>Перетащи файлы сюда или выбери — они лягут в «Загрузки/Жорик».</p><input type=file id=fi multiple><p id=st></p></div>
<script>
const st=document.getElementById('st');
async function send(fs){for(const f of fs){st.textContent='Отправляю '+f.name+'…';const r=await fetch('/$code/up',{method:'PUT',headers:{'x-name':encodeURIComponent(f.name)},body:f});st.textContent=r.ok?'✅ '+f.name+' — на телефоне':'Не получилось: '+f.name}}
document.getElementById('fi').onchange=e=>send(e.target.files);
const d=document.getElementById('drop');d.ondragover=e=>{e.preventDefault()};d.ondrop=e=>{e.preventDefault();send(e.dataTransfer.files)};
</script>"""
    }

    /**
     * Negative sizes mean unknown; below one million, bytes round up to thousands, so 1500 gives 2
     * and 1 gives 1; larger sizes are shown in decimal millions.
     */
    private fun size(b: Long): String = when {
        b < 0 -> ""; b < 1_000_000 -> "${(b + 999) / 1000}"
        else -> "".format(b / 1_000_000.0)
    }
}
