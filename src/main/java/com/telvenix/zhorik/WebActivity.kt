/*
 * Runs one screen that wraps a WebView under a bar with a back-to-app button and a share button,
 * and gives pages three JavaScript bridges: speech and audio, saving and sharing files, and
 * home-screen shortcuts. Each page start sets ourPage from the URL host. Every bridge call except
 * stop, ready and stopAudio checks ourPage first, and so does the step that writes the stored key
 * and code into page storage. Native results come back to the page by calling the optional
 * functions window.__zHeard, __zEnd and __zAEnd through evaluateJavascript on the UI thread.
 * ownDialog is set just before the screen opens its own system UI, so onPause can tell that pause
 * apart from leaving.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import java.util.Locale

import org.json.JSONObject

// Внутреннее окно для веб-экранов: «В Жорика» закрывает окно, «Поделиться» — системный шэр адреса страницы,
// системная кнопка «назад» сначала идёт назад внутри сайта.
class WebActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any bridge or result callback can fire, and those callbacks use
     * it directly.
     */
    private lateinit var web: WebView
    /**
     * Set to true before launching the file picker, the mic permission dialog or the recognizer,
     * read in onPause, and cleared in onResume.
     */
    @Volatile private var ownDialog = false
    // Страница последней загрузки — наша или чужой сайт. Мосты для страницы работают только на нашей.
    @Volatile private var ourPage = true

    // Результат распознавания речи отдаём странице через __zHeard.
    private val hear = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val words = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull() ?: ""
        // JSONObject.quote makes the recognized text a quoted, escaped JS string, so a quote or
        // newline in it can't break the script. A cancelled result sends an empty string, and the
        // && guard makes the call do nothing when the page has no handler.
        web.evaluateJavascript("window.__zHeard&&window.__zHeard(${JSONObject.quote(words)})", null)
    }
    /**
     * Holds the WebView's pending chooser callback, which must be answered exactly once and then
     * cleared.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data
        // If nothing is pending, because the callback was already answered, the result is dropped.
        val cb = fileCb ?: run { return@registerForActivityResult }
        // Passing null tells WebView the choice was cancelled. Otherwise exactly one URI is
        // returned.
        cb.onReceiveValue(if (r.resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null)
        fileCb = null
    }
    /**
     * Holds the page's permission request while the system runtime-permission dialog is open. The
     * result then grants all requested resources or denies them.
     */
    private var micReq: PermissionRequest? = null
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        micReq?.let { if (ok) it.grant(it.resources) else it.deny() }
        micReq = null
    }

    // Нативный TTS; ready() сообщает странице, инициализирован ли он.
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only when the engine's init callback reports SUCCESS.
     */
    @Volatile private var ttsReady = false

    companion object {
        /**
         * onCreate reads the "url" extra set here.
         */
        fun open(a: Activity, url: String) {
            a.startActivity(Intent(a, WebActivity::class.java).putExtra("url", url))
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        supportActionBar?.hide()
        // When no url extra is given, the default start page is used.
        val start = intent.getStringExtra("url") ?: "https://brightpages.example/"

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(Color.parseColor("#1A1C24"))
            addView(btn("← В Жорика") { finish() })
            // The zero-width, weight-1 spacer takes up the free width and pushes the share button
            // to the right edge.
            addView(TextView(this@WebActivity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(btn("📤 Поделиться") { share() })
        }

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets a page start audio from script without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            // The page sees the app marker at the end of its user agent string.
            settings.userAgentString = settings.userAgentString + " Zhorik"
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // With false, only the in-memory cache is cleared. Together with LOAD_NO_CACHE, pages
            // load from the network.
            clearCache(false)

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    w: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
                ): Boolean {
                    // A second chooser while one is pending answers the old callback with null
                    // first, so WebView isn't left waiting on it.
                    fileCb?.onReceiveValue(null); fileCb = cb
                    ownDialog = true
                    // Returning true promises WebView that cb will be called. If the launch
                    // throws, cb is answered with null and false is returned.
                    return try { pickFile.launch(p.createIntent()); true }
                    catch (_: Throwable) { fileCb = null; cb.onReceiveValue(null); false }
                }
                override fun onPermissionRequest(req: PermissionRequest) {
                    // Микрофон только для страниц с нашего домена.
                    val h = req.origin?.host ?: ""
                    // Only the exact host or one of its subdomains passes. The leading dot in the
                    // suffix rejects a host like "xbrightpages.example", and a null origin becomes
                    // "" and is denied.
                    if (h != "brightpages.example" && !h.endsWith(".brightpages.example")) { req.deny(); return }
                    // The runtime permission check, the launcher and grant all run on the UI
                    // thread.
                    runOnUiThread {
                        if (ContextCompat.checkSelfPermission(this@WebActivity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                            req.grant(req.resources)
                        } else {
                            // ownDialog stops onPause from releasing the service mic while the
                            // system dialog covers the screen.
                            micReq = req; ownDialog = true
                            askMic.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(v: WebView, u: String?, f: android.graphics.Bitmap?) {
                    // A null or unparsable URL gives an empty host, which counts as a foreign
                    // page.
                    val h = try { Uri.parse(u).host ?: "" } catch (_: Throwable) { "" }
                    ourPage = h == "brightpages.example" || h.endsWith(".brightpages.example")
                    // Ушли на чужой сайт — озвучка нашей страницы прекращается.
                    if (!ourPage) tts?.stop()
                    // Свой ключ/код — только на наших страницах (не дать их чужому сайту).
                    if (ourPage) {
                        // Non-blank values only. For example, apiKey "abc" with a blank familyCode
                        // produces one setItem statement. Each statement is wrapped in a JS
                        // try/catch, so a page without storage does not throw.
                        val p = Prefs(this@WebActivity)
                        val js = StringBuilder()
                        if (p.apiKey.isNotBlank()) js.append("try{localStorage.setItem('sf-own-key',")
                            .append(JSONObject.quote(p.apiKey)).append(")}catch(e){}")
                        if (p.familyCode.isNotBlank()) js.append("try{localStorage.setItem('sf-family-code',")
                            .append(JSONObject.quote(p.familyCode)).append(")}catch(e){}")
                        if (js.isNotEmpty()) { try { v.evaluateJavascript(js.toString(), null) } catch (_: Throwable) {} }
                    }
                }
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    val u = r.url
                    // Non-http schemes such as mailto: go to the system. If no app handles them
                    // the exception is swallowed, and returning true keeps WebView from loading
                    // them.
                    if (u.scheme != "http" && u.scheme != "https") {
                        try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Throwable) {}
                        return true
                    }
                    return false  // http(s) — в этом же WebView
                }
            }
        }
        // The progress listener runs on a TTS thread, so onDone posts to the UI thread before
        // touching the WebView. onError calls onDone, so the page gets __zEnd on failure as well.
        tts = TextToSpeech(this) { st -> ttsReady = st == TextToSpeech.SUCCESS }.also { t ->
            t.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                @Deprecated("") override fun onError(id: String?) { onDone(id) }
                override fun onDone(id: String?) {
                    // Конец фразы → сообщить странице через __zEnd.
                    runOnUiThread { try { web.evaluateJavascript("window.__zEnd&&window.__zEnd()", null) } catch (_: Throwable) {} }
                }
            })
        }
        // The names registered here are the global object names scripts call. They are added
        // before loadUrl, so the first page gets them.
        web.addJavascriptInterface(ZhorikTTS(), "ZhorikTTS")
        web.addJavascriptInterface(ZhorikFiles(), "ZhorikFiles")
        web.addJavascriptInterface(ZhorikOkna(), "ZhorikOkna")
        web.loadUrl(start)

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The WebView's zero height with weight 1
            // fills whatever the bar leaves.
            addView(bar, LinearLayout.LayoutParams(-1, -2))
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // «назад» в WebView — сначала внутри сайта, и только потом закрыть окно
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (web.canGoBack()) web.goBack() else finish() }
        })
    }

    private fun btn(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 18f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
        setPadding(36, 28, 36, 28); gravity = Gravity.CENTER; setOnClickListener { onClick() }
    }

    private fun share() {
        // Before any page has loaded there is no URL, and nothing is shared.
        val url = web.url ?: return
        // For example, title "Okna" gives "Okna\n" + url, while a blank title shares only the URL.
        val t = web.title?.takeIf { it.isNotBlank() }?.let { "$it\n" } ?: ""
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t + url),
            "Поделиться"))
    }

    /**
     * Resuming always clears ownDialog and calls releaseMic(true). Nothing happens when the
     * service instance is null.
     */
    override fun onResume() { super.onResume(); ownDialog = false; WakeService.instance?.releaseMic(true) }
    /**
     * Only a pause not caused by this screen's own dialog calls releaseMic(false).
     */
    override fun onPause() { if (!ownDialog) WakeService.instance?.releaseMic(false); super.onPause() }

    // Нативный плеер для аудио наших страниц; по окончании или ошибке сообщает странице через __zAEnd.
    private var mp: MediaPlayer? = null
    /**
     * stop() can throw in some player states, so it is wrapped, while release and clearing the
     * field always happen.
     */
    private fun stopMp() { mp?.let { runCatching { it.stop() }; it.release() }; mp = null }
    private fun playMp(url: String, posMs: Int) {
        // Only one player exists at a time, and any earlier one is torn down first.
        stopMp()
        // Если звук медиапотока выключен — включаем.
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (am.isStreamMute(AudioManager.STREAM_MUSIC))
            // Unmuting failures are ignored, and playback goes ahead either way.
            runCatching { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0) }
        fun onEnd() { runCatching { web.evaluateJavascript("window.__zAEnd&&window.__zAEnd()", null) } }
        mp = MediaPlayer().apply {
            setAudioAttributes(android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
            // With posMs 0 or less, playback starts from the beginning.
            setOnPreparedListener { if (posMs > 0) it.seekTo(posMs); it.start() }
            setOnCompletionListener { stopMp(); onEnd() }
            // Returning true marks the error as handled, so the completion listener does not also
            // fire and __zAEnd is sent once.
            setOnErrorListener { _, _, _ -> stopMp(); onEnd(); true }
            // A bad URL or a failed prepare takes the same cleanup-and-notify path as a playback
            // error.
            runCatching { setDataSource(url); prepareAsync() }
                .onFailure { stopMp(); onEnd() }
        }
    }
    /**
     * Playback ends whenever the screen stops being visible.
     */
    override fun onStop() { stopMp(); super.onStop() }

    override fun onDestroy() { stopMp(); tts?.stop(); tts?.shutdown(); web.destroy(); super.onDestroy() }

    // ── мост для страниц: сохранить картинку/PDF или отдать их в системный шэр ──────
    // Данные приходят как data:-URL (base64); для шэра пишем в кэш и отдаём FileProvider-URI.
    inner class ZhorikFiles {
        // data:…;base64,… → байты
        private fun bytes(b64: String) = android.util.Base64.decode(b64.substringAfter(","), android.util.Base64.DEFAULT)
        /**
         * Decodes the part of the data URL after the first comma, then writes it as a PDF to
         * Downloads/Bright Pages. Bridge methods run on a WebView background thread, so the toast
         * is posted to the UI thread. Any exception returns false.
         */
        @JavascriptInterface
        fun savePdf(b64: String, name: String): Boolean {
            if (!ourPage) return false
            val a = this@WebActivity
            return try {
                val data = bytes(b64)
                // Each character outside letters, digits, '.', '_' and '-' becomes '_', so '/'
                // can't leave the folder. "Моя книга.pdf" becomes "_________.pdf". Only an empty
                // result falls back to the default name: "   " becomes "___".
                val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "kniga.pdf" }
                // Below API 29 the file goes straight into the public folder by path. From 29 it
                // goes through a MediaStore insert.
                if (Build.VERSION.SDK_INT < 29) {
                    val d = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Bright Pages")
                    d.mkdirs(); java.io.File(d, safe).writeBytes(data)
                } else {
                    val cv = android.content.ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Bright Pages")
                    }
                    // If the insert is refused, false is returned and nothing is written.
                    val uri = a.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return false
                    a.contentResolver.openOutputStream(uri)?.use { it.write(data) }
                }
                a.runOnUiThread { Toast.makeText(a, "Книга сохранена: Загрузки/Bright Pages", Toast.LENGTH_LONG).show() }
                true
            } catch (t: Throwable) { false }
        }
        @JavascriptInterface
        fun sharePdf(b64: String, name: String, text: String): Boolean {
            if (!ourPage) return false
            return try {
                val a = this@WebActivity
                // Shared files go to cache/photos, and a file with the same name is overwritten.
                // getUriForFile throws unless a FileProvider with authority packageName + ".files"
                // covers this folder, and the catch then returns false.
                val dir = java.io.File(a.cacheDir, "photos").apply { mkdirs() }
                val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "kniga.pdf" }
                val f = java.io.File(dir, safe); f.writeBytes(bytes(b64))
                val uri = androidx.core.content.FileProvider.getUriForFile(a, a.packageName + ".files", f)
                // true is returned once the file is written, before the chooser opens. Chooser
                // failures are swallowed.
                a.runOnUiThread {
                    try { a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Отправить бабушке или дедушке")) } catch (_: Throwable) {}
                }
                true
            } catch (t: Throwable) { false }
        }

        /**
         * Same flow as savePdf, but writes a PNG through MediaStore.Images into Pictures/Bright
         * Pages.
         */
        @JavascriptInterface
        fun save(b64: String, name: String): Boolean {
            if (!ourPage) return false
            val a = this@WebActivity
            return try {
                val data = bytes(b64)
                val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "raskraska.png" }
                if (Build.VERSION.SDK_INT < 29) {
                    val d = java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bright Pages")
                    d.mkdirs(); java.io.File(d, safe).writeBytes(data)
                } else {
                    val cv = android.content.ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Bright Pages")
                    }
                    val uri = a.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
                    a.contentResolver.openOutputStream(uri)?.use { it.write(data) }
                }
                a.runOnUiThread { Toast.makeText(a, "Сохранено в галерею: Pictures/Bright Pages", Toast.LENGTH_LONG).show() }
                true
            } catch (t: Throwable) { false }
        }

        /**
         * Same flow as sharePdf, with image/png and a different default name.
         */
        @JavascriptInterface
        fun share(b64: String, name: String, text: String): Boolean {
            if (!ourPage) return false
            return try {
                val a = this@WebActivity
                val dir = java.io.File(a.cacheDir, "photos").apply { mkdirs() }
                val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "raskraska.png" }
                val f = java.io.File(dir, safe); f.writeBytes(bytes(b64))
                val uri = androidx.core.content.FileProvider.getUriForFile(a, a.packageName + ".files", f)
                a.runOnUiThread {
                    try { a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Отправить бабушке или дедушке")) } catch (_: Throwable) {}
                }
                true
            } catch (t: Throwable) { false }
        }
    }

    // Ярлык «Окон» на рабочий стол: просим лаунчер закрепить ярлык, открывающий это окно с адресом.
    inner class ZhorikOkna {
        @JavascriptInterface
        fun pin(name: String, url: String) {
            // Только наш домен и путь /okna/ — чужой адрес в ярлык не попадёт.
            if (!ourPage) return
            if (!Regex("^https://([a-z0-9-]+\\.)?brightpages\\.example/okna/").containsMatchIn(url)) return
            val a = this@WebActivity
            a.runOnUiThread {
                val ok = try {
                    // Launching the shortcut reopens this screen, and onCreate reads the url extra
                    // from it.
                    val open = Intent(a, WebActivity::class.java)
                        .setAction(Intent.ACTION_VIEW).putExtra("url", url)
                    // The ID comes from the name's hash, so the same name reuses one shortcut ID.
                    // The short label keeps the first 20 characters.
                    val si = ShortcutInfoCompat.Builder(a, "okna-${name.hashCode()}")
                        .setShortLabel(name.take(20))
                        .setLongLabel("Окна: " + name)
                        .setIcon(IconCompat.createWithResource(a, a.applicationInfo.icon))
                        .setIntent(open).build()
                    // If pinning is unsupported, && skips the request. A true result means the
                    // request went to the launcher, not that the user accepted it.
                    ShortcutManagerCompat.isRequestPinShortcutSupported(a) &&
                            ShortcutManagerCompat.requestPinShortcut(a, si, null)
                } catch (_: Throwable) { false }
                if (!ok) Toast.makeText(a, "Этот экран не даёт добавить ярлык", Toast.LENGTH_LONG).show()
            }
        }
    }

    inner class ZhorikTTS {
        // Речь, распознавание и плеер доступны только нашей странице.
        @JavascriptInterface
        fun speak(text: String, lang: String) {
            // An empty language uses ru-RU, and setLanguage failures are ignored. The text is cut
            // to 3900 characters, under the engine's 4000-character input limit. QUEUE_FLUSH drops
            // any speech already playing.
            if (!ourPage) return
            val t = tts ?: return
            runCatching { t.setLanguage(Locale.forLanguageTag(lang.ifBlank { "ru-RU" })) }
            t.setSpeechRate(0.95f)
            t.speak(text.take(3900), TextToSpeech.QUEUE_FLUSH, null, "sf")
            // конец речи → __zEnd в onDone listener выше
        }

        /** speak2: pitch и rate ограничиваются диапазоном 0.5–1.5.
         *  Голос выбирается из локальных голосов языка — первый, чьё имя похоже на мужской. */
        @JavascriptInterface
        fun speak2(text: String, lang: String, pitch: Float, rate: Float) {
            if (!ourPage) return
            val t = tts ?: return
            runCatching { t.setLanguage(Locale.forLanguageTag(lang.ifBlank { "ru-RU" })) }
            try {
                // Keeps voices of the engine's current language that work offline.
                val voices = t.voices
                    ?.filter { it.locale.language == t.language?.language && !it.isNetworkConnectionRequired }
                // Мужской голос — по имени, но без «female»
                val maleRe = Regex("male|#m|-m-|ruc|rud|rue|ruf")
                // Takes the first lowercase name that matches and does not contain "female". That
                // exclusion is needed because "female" itself contains "male".
                val picked = voices?.firstOrNull { v ->
                    v.name.lowercase().let { n -> maleRe.containsMatchIn(n) && !n.contains("female") }
                }
                if (picked != null) t.setVoice(picked)
            } catch (_: Throwable) { /* голос не выбрался — pitch всё равно сдвинет */ }
            // Values are clamped, for example pitch 2.0 becomes 1.5 and 0.2 becomes 0.5. The pitch
            // and chosen voice stay set for later speak() calls, which reset only the rate.
            t.setPitch(pitch.coerceIn(0.5f, 1.5f))
            t.setSpeechRate(rate.coerceIn(0.5f, 1.5f))
            t.speak(text.take(3900), TextToSpeech.QUEUE_FLUSH, null, "sf")
        }
        @JavascriptInterface
        fun listen(lang: String) {
            if (!ourPage) return
            runOnUiThread {
                try {
                    ownDialog = true  // свой диалог — onPause не отпускает микрофон службы
                    // If no recognizer app exists, the catch sends an empty result so the page
                    // isn't left waiting.
                    hear.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang.ifBlank { "ru-RU" }))
                } catch (_: Throwable) {
                    web.evaluateJavascript("window.__zHeard&&window.__zHeard('')", null)
                }
            }
        }
        /**
         * Not limited to our pages. The TTS stop runs on the bridge thread, while the player is
         * stopped on the UI thread.
         */
        @JavascriptInterface fun stop() { tts?.stop(); runOnUiThread { stopMp() } }
        @JavascriptInterface fun ready(): Boolean = ttsReady
        @JavascriptInterface fun play(url: String, posMs: Int) {
            // только адреса нашего домена
            if (!ourPage) return
            // Only https URLs on the domain or one subdomain label are played. The player is built
            // on the UI thread, where stopMp and the listeners also run.
            if (!Regex("^https://([a-z0-9-]+\\.)?brightpages\\.example/").containsMatchIn(url)) return
            runOnUiThread { playMp(url, posMs) }
        }
        @JavascriptInterface fun stopAudio() { runOnUiThread { stopMp() } }
    }
}
