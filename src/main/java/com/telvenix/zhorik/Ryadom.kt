/*
 * Finds real places near the phone's location and then routes, dials or opens a map for them. ask
 * builds a dialog whose single field is filled either by typing or by a SpeechRecognizer that
 * starts listening straight away, and a final result or the Find button hands the query to find.
 * find posts the coordinates, the query and the open flag as JSON on a background thread. Back on
 * the main thread it turns the reply into an error toast, a list in showList, or, for action
 * "call", the first place that has a phone. Each chosen place ends in confirmGo, which offers
 * navigate, call and openMap, while parse extracts a query and its action from tagged AI replies.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Выезд в дорогу: водитель говорит «ближайший магазин запчастей» —
 * Жорик берёт GPS ТЕЛЕФОНА, ищет настоящие места через Google Places
 * на сервере сайта, показывает список
 * (рейтинг, открыто/закрыто, расстояние) и ведёт в Waze. Одно поле — и текст,
 * и голос. Если AI назвал место в
 * ответе (⟦МЕСТО:…⟧) — Жорик сам находит его рядом и возит.
 */
object Ryadom {

    /**
     * Default search endpoint, used by site() only when the "ryadom" prefs hold no "site" value.
     */
    private const val SITE = "https://app.example/api/ryadom"
    // Адрес поиска мест — настройка site в prefs "ryadom", по умолчанию SITE.
    private fun site(c: Context) = c.getSharedPreferences("ryadom", Context.MODE_PRIVATE).getString("site", null) ?: SITE
    /**
     * Main-thread handler: find does its network work on a plain Thread and must post all dialog
     * and toast work back through this.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Открыть диалог места: напиши/скажи голосом или нажми 🎤. */
    fun ask(a: Activity) {
        val dp = a.resources.displayMetrics.density
        // The live recognizer, or null when idle; stop(), listen() and the mic click handler all
        // share this one captured variable to decide between starting and stopping.
        var rec: SpeechRecognizer? = null

        val input = EditText(a).apply {
            hint = "Что найти рядом? напр. «суши, которые работают»"
            setSingleLine()
        }

        // Кнопка микрофона — внутри диалога, рядом с полем.
        val mic = TextView(a).apply {
            text = "🎤"; textSize = 30f; gravity = Gravity.CENTER
            setPadding((10 * dp).toInt(), 0, (6 * dp).toInt(), 0)
            contentDescription = "Сказать голосом"
        }
        // Поле ЗАНИМАЕТ диалог насколько может; 🎤 — в свой размер справа.
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), 0)
            addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) // поле — на всё доступное
            addView(mic) // кружок — в свой размер, впритык к правому краю
        }

        // Built before listen() so the recognizer callbacks can dismiss it once a final result
        // arrives; the positive button closes the dialog even when the query is empty, it just
        // skips the search.
        val dlg: AlertDialog = AlertDialog.Builder(a)
            .setTitle("📍 Поехать рядом")
            .setMessage("Нажмите 🎤 и скажите, что нужно поблизости, или впишите — найду ближайшее и проложу маршрут в Waze.")
            .setView(row)
            .setPositiveButton("Найти") { _, _ ->
                val q = input.text.toString().trim()
                if (q.isNotEmpty()) find(a, q)
            }
            .setNegativeButton("Отмена", null)
            .create()

        // Idempotent: the dismiss listener calls it again after onResults has already stopped, and
        // runCatching plus the null reset keep that second call harmless.
        fun stop() {
            runCatching { rec?.destroy() }; rec = null; mic.text = "🎤"
        }
        fun listen() {
            // Without the permission the request is only fired and the method returns; nothing
            // resumes listening after the grant, so the user has to tap 🎤 again, as the toast
            // says.
            if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 731)
                Toast.makeText(a, "Разрешите микрофон и нажмите 🎤 ещё раз", Toast.LENGTH_LONG).show()
                return
            }
            if (!SpeechRecognizer.isRecognitionAvailable(a)) {
                Toast.makeText(a, "На телефоне нет распознавания речи — впишите текстом", Toast.LENGTH_LONG).show()
                return
            }
            // Destroys any earlier recognizer before creating a new one, so at most one session
            // holds the microphone.
            stop()
            val sr = SpeechRecognizer.createSpeechRecognizer(a)
            rec = sr
            mic.text = "🔴"                       // РЕЖИМ ЗАПИСИ — видно по цвету, не перепутаешь
            input.hint = "Слушаю… говорите"
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(p: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(v: Float) {}
                override fun onBufferReceived(b: ByteArray?) {}
                override fun onEndOfSpeech() {}
                // Any recognizer error ends the session and restores the idle icon, so the next
                // mic tap starts fresh instead of stopping.
                override fun onError(e: Int) { stop(); input.hint = "Не расслышал — нажмите 🎤 ещё раз или впишите" }
                override fun onPartialResults(res: Bundle?) {
                    val p = res?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    if (p != null) input.setText(p)   // вживую вписываем, что он слышит
                }
                override fun onResults(res: Bundle?) {
                    val text = res?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim().orEmpty()
                    stop()
                    // Only the first hypothesis is used; dismissing triggers stop() through the
                    // dismiss listener and the search runs with the spoken text exactly as the
                    // Find button would.
                    if (text.isNotEmpty()) { input.setText(text); dlg.dismiss(); find(a, text) }   // услышал → ищем место
                    else input.hint = "Не расслышал — нажмите 🎤 ещё раз"
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // Partial results are what let onPartialResults write text into the field while the
            // user is still speaking.
            sr.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form")
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Lang.tag(a))
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            )
        }
        mic.setOnClickListener { if (rec != null) stop() else listen() }   // нажал — старт; повторный тап по 🔴 — стоп
        // Covers every way the dialog closes (Find, Cancel, back, or onResults) so the microphone
        // never outlives it.
        dlg.setOnDismissListener { stop() }   // закрыл диалог — глушим микрофон
        dlg.show()
        // Called after show() so the red icon and the "listening" hint are already visible when
        // recording begins.
        listen()                              // сразу слушаем — говори без лишних тапов
    }

    /** Ищет места рядом с телефоном через сервер сайта и показывает результат.
     *  action "call" — сразу меню первого места с телефоном, иначе — список. */
    fun find(a: Activity, q: String, open: Boolean = true, action: String = "go") {
        // A missing or failing location lookup both give null here, and the search stops before
        // any network call.
        val loc = runCatching { Sos.lastKnown(a) }.getOrNull()
        if (loc == null) {
            Toast.makeText(a, "Не вижу, где вы сейчас. Включите геолокацию и разрешите её Жорику.", Toast.LENGTH_LONG).show(); return
        }
        Toast.makeText(a, "Ищу «$q» рядом…", Toast.LENGTH_SHORT).show()
        // Network I/O cannot run on the main thread, so the request runs on a background thread
        // and the outcome is captured as a Result for the posted handler.
        Thread {
            val res = runCatching {
                // Example body: {"lat":55.7,"lon":37.6,"q":"sushi","open":true}; note the key is
                // "lon" here while places come back with "lng".
                val body = JSONObject().put("lat", loc.latitude).put("lon", loc.longitude).put("q", q).put("open", open).toString()
                val c = URL(site(a)).openConnection() as HttpURLConnection
                try {
                // Timeouts are 15 s to connect and 20 s to read; doOutput must be set before
                // writing the POST body.
                c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 20000; c.doOutput = true
                c.setRequestProperty("content-type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
                val code = c.responseCode
                // Non-200 replies are still read as JSON from the error stream so the server's
                // "error" field can be shown; any failure here, parsing included, makes the Result
                // a failure.
                val text = (if (code == 200) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
                JSONObject(text)
                } finally { c.disconnect() }
            }
            main.post {
                // The activity may have closed during the request; showing a toast or dialog on it
                // then would be unsafe, so the result is dropped.
                if (a.isFinishing || a.isDestroyed) return@post
                val obj = res.getOrNull()
                if (obj != null) {
                    val err = obj.optString("error")
                    if (err.isNotEmpty()) {
                        // Known server error codes get fixed messages; any other code shows the
                        // server's "why" text, falling back to the query itself.
                        val msg = when (err) {
                            "key", "off" -> "Поиск мест ещё не подключён. Нужно добавить ключ Google Places в настройках сайта."
                            "origin" -> "Открой это в приложении Жорика."
                            else -> "Не получилось найти. Попробуйте ещё раз: «${obj.optString("why", q)}»."
                        }
                        Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
                    } else {
                        val arr = obj.optJSONArray("places")
                        // A missing "places" array and an empty one are treated the same: nothing
                        // found.
                        if (arr == null || arr.length() == 0) {
                            Toast.makeText(a, "Рядом не нашёл «$q». Скажите иначе.", Toast.LENGTH_LONG).show()
                        } else if (action == "call") {
                            // первое место с телефоном — сразу его меню (звонок с подтверждением)
                            var first: JSONObject? = null
                            // Scans in server order and stops at the first non-blank phone, so the
                            // place offered is the earliest listed one that can be called.
                            for (i in 0 until arr.length()) { val p = arr.getJSONObject(i); if (p.optString("phone").isNotBlank()) { first = p; break } }
                            if (first != null) confirmGo(a, first)
                            else { Toast.makeText(a, "У ближайших мест нет телефона — показываю списком.", Toast.LENGTH_LONG).show(); showList(a, q, arr) }
                        } else {
                            showList(a, q, arr)
                        }
                    }
                }
                // A failed Result leaves obj null, so only this connection toast appears and the
                // branches above are skipped.
                if (res.exceptionOrNull() != null)
                    Toast.makeText(a, "Нет связи с поиском мест. Проверьте интернет.", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Список найденного. Нажал строку — подтверждаем и ведём. */
    private fun showList(a: Activity, q: String, arr: JSONArray) {
        val labels = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Distance is shown as the server sends it, in km, and left out when "dist" is null.
            val dist = if (p.isNull("dist")) "" else "📍${p.optDouble("dist")} км  "
            // maybeClosed wins over the open flag; a null "open" shows no status at all.
            val open = when {
                p.optBoolean("maybeClosed", false) -> "⚠ может быть закрыто"
                p.isNull("open") -> ""
                p.optBoolean("open") -> "🟢 открыто"
                else -> "🔴 закрыто"
            }
            // Rating 0 or missing is hidden; for example 4.5 adds "  ⭐4.5".
            val rate = if (p.optDouble("rating", 0.0) > 0.0) "  ⭐${p.optDouble("rating")}" else ""
            // Three lines per entry, e.g. "Shop\n📍1.2 км  🟢 открыто  ⭐4.5\naddress"; the label
            // index equals the array index, which the item click relies on.
            labels.add("${p.optString("name")}\n$dist$open$rate\n${p.optString("addr")}")
        }
        // если место ОДНО — сразу его меню, без списка
        if (arr.length() == 1) { confirmGo(a, arr.getJSONObject(0)); return }
        // Reached only with two or more places, since a single place has already gone straight to
        // confirmGo.
        AlertDialog.Builder(a)
            .setTitle("📍 Рядом: $q")
            .setItems(labels.toTypedArray()) { _, which -> confirmGo(a, arr.getJSONObject(which)) }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /** Меню места: поехать / позвонить / открыть на карте. */
    private fun confirmGo(a: Activity, p: JSONObject) {
        val name = p.optString("name")
        val phone = p.optString("phone")
        // Маршрут строим сами по координатам (waze:// → https → Google → geo:).
        val opts = ArrayList<Pair<String, () -> Unit>>()
        // Coordinates are read as "lat" and "lng"; optDouble yields NaN when either is missing.
        opts += ("🚗 Поехать (Waze)") to { navigate(a, p.optDouble("lat"), p.optDouble("lng"), name) }
        // The call option exists only with a phone, so item positions shift; labels and actions
        // come from the same opts list, keeping each position matched to its action.
        if (phone.isNotBlank()) opts += ("📞 Позвонить  $phone") to { call(a, phone) }
        opts += ("🗺 Открыть на карте") to { openMap(a, p) }
        val msg = p.optString("addr")
        val dist = if (p.isNull("dist")) "" else "\n📍 ${p.optDouble("dist")} км от вас"
        val phoneLine = if (phone.isNotBlank()) "\n📞 $phone" else ""
        // The title view is created from the builder's context so it picks up the dialog's theme.
        val b = AlertDialog.Builder(a)
        // A message would hide the list, so the lines stand under the name in the title.
        val dp = a.resources.displayMetrics.density
        val head = TextView(b.context).apply {
            text = "$name\n$msg$dist$phoneLine"; textSize = 18f
            setPadding((24 * dp).toInt(), (20 * dp).toInt(), (24 * dp).toInt(), (8 * dp).toInt())
        }
        // Tapping an item runs the lambda at the same index in opts.
        b.setCustomTitle(head)
            .setItems(opts.map { it.first }.toTypedArray()) { _, which -> opts[which].second() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /** Открыть звонилку с номером места. */
    fun call(c: Context, phone: String) {
        runCatching {
            // Spaces are stripped from the number; ACTION_DIAL only opens the dialer with it
            // filled in and does not place the call.
            c.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replace(" ", ""))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Toast.makeText(c, "Не получилось открыть звонилку.", Toast.LENGTH_LONG).show() }
    }

    /** Ведём к координатам: Waze → Waze через веб → Google → карта (геолокация без навигатора). */
    fun navigate(c: Context, lat: Double, lng: Double, name: String) {
        // Each attempt returns from navigate on success; if startActivity throws (for instance no
        // app for that intent), runCatching swallows it and the next fallback is tried.
        runCatching {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=$lat,$lng&navigate=yes")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply { setPackage("com.waze") }
            c.startActivity(i); return
        }
        runCatching {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=$lat,$lng&navigate=yes")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply { setPackage("com.waze") }
            c.startActivity(i); return
        }
        // Google Maps navigation intent, restricted to its package, used only after both Waze
        // attempts fail.
        runCatching {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply { setPackage("com.google.android.apps.maps") }
            c.startActivity(i); return
        }
        // Last resort: any app handling geo: URIs, with the encoded name as the pin label; only if
        // this fails too does the user see a toast.
        runCatching {
            val enc = Uri.encode(name)
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng($enc)")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Toast.makeText(c, "Не нашёл карту на телефоне. Установите Waze или Google Карты.", Toast.LENGTH_LONG).show() }
    }

    /** Открыть место на карте: по mapsUri, иначе geo: по координатам. */
    internal fun openMap(c: Context, p: JSONObject) {
        // Uses the server's mapsUri when it is not blank, otherwise builds a plain geo: URI from
        // lat and lng.
        val uri = p.optString("mapsUri").ifBlank { "geo:${p.optDouble("lat")},${p.optDouble("lng")}" }
        // A failure to open a map is ignored silently, unlike navigate and call.
        runCatching { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Разбираем ответ AI. Возвращаем пару (строка поиска, тип): ⟦ЗВОНОК:…⟧ → "call",
     * ⟦МЕСТО:…⟧ → "go"; если метки нет — null.
     */
    fun parse(reply: String): Pair<String, String>? {
        // The call tag is checked first, so a reply holding both tags yields "call"; only the
        // first match counts, and the text cannot contain ⟧.
        Regex("⟦\\s*ЗВОНОК\\s*:\\s*([^⟧]+)⟧", RegexOption.IGNORE_CASE).find(reply)
            ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it to "call" }
        // Example: "…⟦МЕСТО: шиномонтаж⟧" gives ("шиномонтаж", "go"); a tag with only spaces after
        // the colon is skipped.
        Regex("⟦\\s*МЕСТО\\s*:\\s*([^⟧]+)⟧", RegexOption.IGNORE_CASE).find(reply)
            ?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it to "go" }
        // Null when neither tag holds non-blank text.
        return null
    }
}
