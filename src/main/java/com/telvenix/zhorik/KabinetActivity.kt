/*
 * Hosts a bundled HTML page in a WebView and exposes the inner Bridge to its scripts as window.Zh,
 * so the page can reach dialing, SMS, the mail app, contact picking, the call log, backup files
 * and Kabinet storage. Work that ends in another screen (contact pick, permission request,
 * restore) reports back by evaluating a global script function such as onContact, onPerm or
 * onRestore. Each such call is guarded with window.x&&, so a page without that handler ignores it.
 * pendingBackup is shared state: backup() must set it before saveDoc launches, because the save
 * callback writes whatever it holds. A "phone" extra is forwarded to the page only after the page
 * calls ready(), or at once in onNewIntent.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Нативная оболочка кабинета: веб-логика работает в WebView, нативным
// остаётся только то, к чему браузер доступа не имеет: звонок/SMS/письмо,
// телефонная книга, журнал звонков, экспорт/импорт JSON.
class KabinetActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Text written out by the saveDoc callback; only backup() assigns it.
     */
    private var pendingBackup = ""

    /**
     * A cancelled pick has no data URI and returns early; query failures are swallowed by
     * runCatching. Only the first row of the picked phone URI is read.
     */
    private val pickPhone = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val u = r.data?.data ?: return@registerForActivityResult
        runCatching {
            contentResolver.query(
                u, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null
            )?.use { c ->
                if (c.moveToFirst()) {
                    val name = c.getString(0).orEmpty()
                    val num = c.getString(1).orEmpty()
                    // JSONObject.quote produces an escaped, double-quoted literal, so a name
                    // containing quotes cannot break the script.
                    js("window.onContact&&onContact(${JSONObject.quote(name)},${JSONObject.quote(num)})")
                }
            }
        }
    }

    /**
     * The page only gets a signal to re-check via onPerm, not which permissions were granted.
     */
    private val perms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { js("window.onPerm&&onPerm()") }

    private val saveDoc = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { u ->
        if (u != null) runCatching {
            contentResolver.openOutputStream(u)
                ?.use { it.write(pendingBackup.toByteArray()) }
            toast("Копия сохранена ✓")
        }.onFailure { toast("Не удалось сохранить копию") }
    }

    private val openDoc = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { u ->
        if (u != null) runCatching {
            // A null stream becomes "", so onRestore then receives an empty string.
            val text = contentResolver.openInputStream(u)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            js("window.onRestore&&onRestore(${JSONObject.quote(text)})")
        }
    }

    /**
     * post moves evaluation onto the WebView's thread; this is needed because bridge methods such
     * as ready() run off the UI thread.
     */
    private fun js(code: String) = web.post { web.evaluateJavascript(code, null) }
    private fun toast(t: String) = runOnUiThread {
        Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
    }
    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    inner class Bridge {
        @JavascriptInterface fun load(): String = Kabinet.load(this@KabinetActivity)

        @Throws(IOException::class)
        @JavascriptInterface fun save(t: String) = Kabinet.save(this@KabinetActivity, t)

        @JavascriptInterface fun setReminders(j: String) =
            Kabinet.setReminders(this@KabinetActivity, j)

        @JavascriptInterface fun call(p: String) = runOnUiThread {
            // Keeps digits and '+', for example "+7 (912) 345-67-89" becomes "+79123456789".
            val clean = p.filter { it.isDigit() || it == '+' }
            val uri = Uri.parse("tel:$clean")
            // CALL — сразу вызов; DIAL — страховка, если разрешения нет.
            val a = if (granted(Manifest.permission.CALL_PHONE)) Intent.ACTION_CALL
                    else Intent.ACTION_DIAL
            runCatching { startActivity(Intent(a, uri)) }
        }

        @JavascriptInterface fun sms(nums: String, body: String) = runOnUiThread {
            runCatching {
                // ';' separates several recipients, and encode leaves ';' and '+' unescaped so the
                // SMS app still sees separate numbers.
                val uri = Uri.parse("smsto:" + Uri.encode(nums, ";+"))
                startActivity(Intent(Intent.ACTION_SENDTO, uri)
                    .putExtra("sms_body", body))
            }.onFailure { toast("Не нашлось приложения для СМС") }
        }

        @JavascriptInterface fun mail() = runOnUiThread {
            runCatching {
                // Opens the email app's main screen; no address or text is passed.
                startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                    Intent.CATEGORY_APP_EMAIL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { toast("Не нашлось почтового приложения") }
        }

        @JavascriptInterface fun pickContact() = runOnUiThread {
            runCatching {
                pickPhone.launch(Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            }
        }

        @JavascriptInterface fun askCalls() = runOnUiThread {
            // Shares its result handler with the startup request, so the page hears back through
            // onPerm.
            perms.launch(arrayOf(Manifest.permission.READ_CALL_LOG,
                                 Manifest.permission.READ_PHONE_STATE))
        }

        // Журнал звонков: не больше 60 номеров, без повторов
        // (номера сравниваются по последним 8 цифрам).
        @JavascriptInterface fun recentCalls(): String {
            // Without the permission the page gets an empty JSON array instead of an error.
            if (!granted(Manifest.permission.READ_CALL_LOG)) return "[]"
            val out = JSONArray()
            val seen = HashSet<String>()
            val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
            runCatching {
                // Rows come newest first, so the first row seen for a number keeps its latest
                // call; the loop stops at 60 entries.
                contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.TYPE, CallLog.Calls.DATE),
                    null, null, CallLog.Calls.DATE + " DESC"
                )?.use { c ->
                    while (c.moveToNext() && out.length() < 60) {
                        val num = c.getString(0) ?: continue
                        // "+7 912 345-67-89" and "8 912 345 67 89" both give the key "23456789"
                        // and count as one number.
                        val key = num.filter(Char::isDigit).takeLast(8)
                        // Keys shorter than 6 digits are skipped; add returning false means the
                        // number was already seen.
                        if (key.length < 6 || !seen.add(key)) continue
                        // Rejected calls are reported as missed; every type not listed here is
                        // reported as incoming.
                        val dir = when (c.getInt(2)) {
                            CallLog.Calls.OUTGOING_TYPE -> "out"
                            CallLog.Calls.MISSED_TYPE,
                            CallLog.Calls.REJECTED_TYPE -> "miss"
                            else -> "in"
                        }
                        out.put(JSONObject()
                            .put("number", num)
                            .put("name", c.getString(1).orEmpty())
                            .put("type", dir)
                            .put("when", fmt.format(Date(c.getLong(3)))))
                    }
                }
            }
            // If the query throws partway, the entries collected so far are still returned.
            return out.toString()
        }

        @JavascriptInterface fun backup(t: String) = runOnUiThread {
            // Must be assigned before launch, because saveDoc's callback reads it.
            pendingBackup = t
            runCatching {
                // The suggested name is kabinet- plus the current date as yyyy-MM-dd; the US
                // locale keeps the digits Latin.
                saveDoc.launch("kabinet-" + SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(Date()) + ".json")
            }
        }

        @JavascriptInterface fun restore() = runOnUiThread {
            runCatching {
                openDoc.launch(arrayOf("application/json", "text/plain", "*/*"))
            }
        }

        @JavascriptInterface fun ready() {
            // The page calls this once its handlers exist, so the startup intent's phone is
            // delivered only when newFromCall can receive it.
            handle(intent)
        }
    }

    // Номер из extra «phone» передаётся в веб-часть один раз: extra сразу удаляется.
    private fun handle(i: Intent?) {
        val phone = i?.getStringExtra("phone")
        if (phone != null) {
            // Removing the extra stops a later ready() call, for example after a page reload, from
            // delivering the same number again.
            i?.removeExtra("phone")
            js("window.newFromCall&&newFromCall(${JSONObject.quote(phone)})")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.statusBarColor = Color.parseColor("#7B1E2B")

        Kabinet.channel(this)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Внутри WebView остаются только файлы приложения,
                // остальные ссылки открываются внешним приложением.
                override fun shouldOverrideUrlLoading(
                    v: WebView, r: WebResourceRequest
                ): Boolean {
                    // File URLs load inside the WebView. Returning true for all other URLs stops
                    // the WebView from loading them, and if no app can open the link, nothing
                    // happens.
                    if (r.url.scheme == "file") return false
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                    return true
                }
            }
            // The name "Zh" is how page scripts refer to the bridge.
            addJavascriptInterface(Bridge(), "Zh")
            loadUrl("file:///android_asset/kabinet/index.html")
        }
        // -1 is MATCH_PARENT for both width and height.
        setContentView(web, ViewGroup.LayoutParams(-1, -1))

        // Системный «назад» сначала закрывает открытое окно (.sheet)
        // внутри кабинета и только если его нет — закрывает сам кабинет.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // evaluateJavascript hands back a JSON-encoded result, so 1 arrives as "1"; any
                // other result finishes the activity.
                web.evaluateJavascript("(function(){var s=document.querySelector('.sheet');" +
                    "if(s){s.remove();return 1}return 0})()") { res ->
                    if (res != "1") finish()
                }
            }
        })

        // Недостающие разрешения запрашиваем сразу при запуске.
        val needed = buildList {
            // POST_NOTIFICATIONS is requested at runtime only from API 33 on.
            if (Build.VERSION.SDK_INT >= 33 &&
                !granted(Manifest.permission.POST_NOTIFICATIONS))
                add(Manifest.permission.POST_NOTIFICATIONS)
            // READ_PHONE_STATE is requested together with the call log, and only while call-log
            // access is missing.
            if (!granted(Manifest.permission.READ_CALL_LOG)) {
                add(Manifest.permission.READ_CALL_LOG)
                add(Manifest.permission.READ_PHONE_STATE)
            }
        }
        if (needed.isNotEmpty()) perms.launch(needed.toTypedArray())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later ready() calls see this intent; handle forwards its phone right
        // away.
        setIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy.
        web.destroy()
        super.onDestroy()
    }
}
