/*
 * Records family voices as sets of speaker embeddings from the Vosk library, stored under a name
 * and a form of address. Tapping the record button checks the name and microphone permission, then
 * calls startRec. startRec fetches the speaker model on a worker thread if needed, loads both
 * models, and hands over to beginLoop on the UI thread. beginLoop takes the microphone from
 * WakeService and starts a MicLoop whose listener collects one vector per accepted phrase.
 * finishRec saves the vectors through Voices.save, redraws the list and restarts background
 * listening. A non-null loop marks a recording in progress, and vecs, step, who and call belong to
 * that session.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.SpeakerModel
import org.vosk.android.RecognitionListener

/**
 * Запись голосов семьи (спикер-эмбеддинги Vosk).
 *
 * Человек читает вслух фразы, из каждой берётся голосовой «отпечаток»,
 * и набор отпечатков сохраняется под именем и обращением.
 *
 * На время записи фоновый слух отпускает микрофон (WakeService.releaseMic),
 * а после записи он перезапускается.
 */
class VoicesActivity : AppCompatActivity() {

    /**
     * Palette used for main text, secondary text and the tint of the primary button.
     */
    private val ink = Color.parseColor("#1A1C24")
    private val muted = Color.parseColor("#646978")
    private val brand = Color.parseColor("#2F6FDB")

    /**
     * Filled in onCreate; button() also appends to it, so button() must only run after box is
     * assigned.
     */
    private lateinit var box: LinearLayout        // основной вертикальный контейнер
    private lateinit var list: LinearLayout       // блок со списком голосов
    private lateinit var status: TextView
    private lateinit var prompt: TextView
    private lateinit var recBtn: Button

    // состояние записи
    private var loop: MicLoop? = null
    /**
     * Owned by the activity: startRec closes old instances before replacing them, and onDestroy
     * closes the current ones.
     */
    private var model: Model? = null
    private var spk: SpeakerModel? = null
    /**
     * One embedding per accepted phrase, cleared when each recording starts; step counts accepted
     * phrases and indexes PHRASES.
     */
    private val vecs = mutableListOf<FloatArray>()
    /**
     * Read from the input fields when record is tapped and used by finishRec when saving.
     */
    private var who = ""
    private var call = ""
    private var step = 0

    // фразы, которые человеку предлагается прочитать вслух
    private val PHRASES = listOf(
        "Привет, Жорик! Какая сегодня погода в Вильнюсе?",
        "Включи, пожалуйста, мою любимую музыку и сделай погромче.",
        "Напомни мне завтра утром позвонить маме и купить хлеба.",
        "Расскажи что-нибудь интересное про звёзды и космос.",
        "Спасибо, Жорик, ты мне очень помог. До встречи!"
    )

    /**
     * Registered as a field initializer so registration happens before the activity starts. When
     * permission is granted, startRec runs with the who and call already read by the tap that
     * asked.
     */
    private val askMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { ok -> if (ok) startRec() else toast("Нужен доступ к микрофону") }

    /**
     * Builds the whole screen in code; the order of addView calls is the order on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Голоса семьи"
        val ctx: Context = this

        box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 64)
        }

        // Local helpers that capture ctx and box and append straight to the container.
        fun addHeading(t: String) {
            box.addView(TextView(ctx).apply {
                text = t; textSize = 19f; setTextColor(ink)
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setPadding(0, 28, 0, 6)
            })
        }
        fun addParagraph(t: String) {
            box.addView(TextView(ctx).apply { text = t; textSize = 15f; setTextColor(muted) })
        }
        // Returns the new field so the caller can read its text later, and also appends it to box.
        fun field(hint: String): EditText = EditText(ctx).apply {
            this.hint = hint
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setTextColor(ink); textSize = 17f
        }.also { box.addView(it) }

        box.addView(TextView(ctx).apply {
            text = "🗣 Голоса семьи"; textSize = 26f; setTextColor(ink)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })
        // The assistant's name is read from Prefs each time it is used in the text.
        addParagraph(
            "Каждый человек один раз говорит 5 фраз — ${Prefs(ctx).name} запоминает его голос " +
            "и потом обращается по имени: «Да, мама», «Слушаю, Жора».\n\n" +
            "Всё считается на самом телефоне, без интернета. Голосовые отпечатки " +
            "хранятся только в этом телефоне и никуда не отправляются.\n\n" +
            "Незнакомому голосу ${Prefs(ctx).name} отвечает вежливо, но звонки и " +
            "личные дела семьи по чужому голосу не делает. SOS работает для любого голоса."
        )

        addHeading("Записанные голоса")
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(list)

        addHeading("Добавить голос")
        val nameF = field("Имя (например: Жора, Люда, Таня)")
        val callF = field("Как обращаться (например: Жора, мама, бабушка)")
        prompt = TextView(ctx).apply {
            textSize = 22f; setTextColor(ink)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setPadding(0, 18, 0, 6)
        }; box.addView(prompt)
        status = TextView(ctx).apply { textSize = 15f; setTextColor(muted) }
        box.addView(status)

        recBtn = button("🎙 Записать голос", primary = true) {
            // While recording, the same button stops it and commits only with at least 3 vectors.
            // For example, 2 phrases give commit=false and the "at least 3" message.
            if (loop != null) return@button finishRec(vecs.size >= 3)
            who = nameF.text.toString().trim()
            call = callF.text.toString().trim()
            // A name that is empty after trimming stops here, before any permission check.
            if (who.isEmpty()) { toast("Напишите имя"); return@button }
            // Without permission the request is launched and its callback runs startRec, so this
            // tap ends here.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) { askMic.launch(Manifest.permission.RECORD_AUDIO); return@button }
            startRec()
        }

        addHeading("Честно о границах")
        addParagraph(
            "• Узнавание по голосу — не замок: похожие голоса (например, брата) " +
            "иногда путаются, а простуда или шум мешают узнать своего.\n" +
            "• Лучше записывать в тишине, обычным голосом, телефон в руке.\n" +
            "• Если ${Prefs(ctx).name} часто не узнаёт — удалите голос и запишите ещё раз."
        )

        // The ScrollView wraps the container so the long page can scroll.
        setContentView(ScrollView(ctx).apply {
            setBackgroundColor(Color.parseColor("#F4F5F8"))
            addView(box)
        })
        drawList()
    }

    /**
     * Creates and styles a button and appends it to the end of box, so where it appears depends on
     * when it is called.
     */
    private fun button(t: String, primary: Boolean = false, f: () -> Unit): Button =
        Button(this).apply {
            text = t; isAllCaps = false; textSize = 17f
            if (primary) {
                setTextColor(Color.WHITE)
                backgroundTintList = android.content.res.ColorStateList.valueOf(brand)
            }
            setOnClickListener { f() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 14 }
        }.also { box.addView(it) }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /**
     * Rebuilds the list from scratch each time; it is called at setup, after a save and after a
     * delete.
     */
    private fun drawList() {
        list.removeAllViews()
        val ctx: Context = this
        val people = Voices.people(ctx)
        if (people.isEmpty()) {
            list.addView(TextView(ctx).apply {
                text = "Пока никого. Начните с себя 🙂"; textSize = 15f; setTextColor(muted)
            })
        }
        people.forEach { vp ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(0, 8, 0, 8)
            }
            row.addView(TextView(ctx).apply {
                text = "👤 ${vp.name} — обращаюсь «${vp.call}»"
                textSize = 17f; setTextColor(ink)
                layoutParams = LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // The view tag holds a two-tap confirmation. Each redraw creates new buttons, so an
            // unconfirmed "Точно?" resets.
            val del = Button(ctx).apply {
                text = "Удалить"; isAllCaps = false
                setOnClickListener {
                    // первое нажатие спрашивает подтверждение, второе удаляет
                    if (tag == "sure") {
                        // After removing, the list is redrawn and background listening is
                        // restarted.
                        Voices.remove(ctx, vp.name); drawList(); restartListening()
                    } else { tag = "sure"; text = "Точно?" }
                }
            }
            row.addView(del); list.addView(row)
        }
    }

    // ---- запись голоса -------------------------------------------------

    private fun startRec() {
        // Without the main speech model it only shows a hint and returns, leaving the button
        // enabled.
        if (!ModelLoader.isReady(this)) {
            toast("Сначала один раз включите «Вызов голосом» на главном экране — " +
                  "скачается модель речи.")
            return
        }
        // Disabled during preparation so a second tap cannot start a parallel worker; beginLoop or
        // the catch block enables it again.
        recBtn.isEnabled = false
        status.text = "Готовлю…"
        // The download and model loading block, so they run off the UI thread.
        Thread {
            try {
                // Progress values arrive on the worker and are posted to the UI thread.
                if (!Voices.spkReady(this)) Voices.downloadSpk(this) { p ->
                    runOnUiThread { status.text = "Один раз скачиваю модель голосов (≈13 МБ): $p%" }
                }
                val m = Model(ModelLoader.dir(this).absolutePath)
                val s = SpeakerModel(Voices.spkDir(this).absolutePath)
                // New models are swapped in on the UI thread; old ones are closed first, and
                // runCatching keeps a failing close from stopping the swap.
                runOnUiThread {
                    runCatching { spk?.close() }; runCatching { model?.close() }
                    model = m; spk = s; beginLoop()
                }
            } catch (t: Throwable) {
                runOnUiThread {
                    recBtn.isEnabled = true
                    status.text = "Не получилось подготовить запись: ${t.message}. " +
                        "Проверьте интернет и попробуйте ещё раз."
                }
            }
        }.start()
    }

    private fun beginLoop() {
        // фоновый слух отпускает микрофон на время записи
        WakeService.getInstance()?.releaseMic(true)
        // Resets the session so vectors from an earlier attempt are never mixed in.
        vecs.clear(); step = 0
        try {
            // Recognizer and MicLoop both use 16000 Hz, so the rates match.
            val rec = Recognizer(model!!, 16000f, spk!!)
            val l = MicLoop(rec, 16000f) { }
            l.startListening(listener)
            // loop is set only after startListening succeeds, so a failure leaves the "not
            // recording" state intact.
            loop = l
        } catch (e: Exception) {
            status.text = "Микрофон недоступен: ${e.message}"
            recBtn.isEnabled = true
            WakeService.getInstance()?.releaseMic(false)
            return
        }
        recBtn.isEnabled = true
        recBtn.text = "⏹ Закончить"
        showStep()
    }

    private fun showStep() {
        // step stays within 0..4 here, because onResult finishes instead once step reaches 5; step
        // 2 shows "3 из 5".
        prompt.text = "Скажите (${step + 1} из ${PHRASES.size}):\n«${PHRASES[step]}»"
        status.text = "Говорите обычным голосом. Записано фраз: ${vecs.size}"
    }

    private fun finishRec(commit: Boolean) {
        // loop is cleared before shutdown, so a later finishRec from onError or onDestroy does not
        // shut it down twice.
        loop?.let { loop = null; it.shutdown() }
        recBtn.text = "🎙 Записать голос"
        prompt.text = ""
        if (commit && vecs.isNotEmpty()) {
            Voices.save(this, who, call, vecs.toList())
            status.text = "✅ Запомнил голос: $who (${vecs.size} фраз). " +
                "Скажите «Привет, ${Prefs(this).name}» — проверьте, узнаю ли."
            drawList()
        } else {
            // One or two vectors without a commit get the "at least 3 phrases" message; zero
            // vectors just report a stop.
            status.text = if (vecs.size in 1..2) "Нужно хотя бы 3 фразы — запишите ещё раз."
                          else "Запись остановлена."
        }
        // Background listening restarts whatever the outcome.
        restartListening()
    }

    /**
     * Only onResult and onError act; partial and final results and timeouts are ignored.
     */
    private val listener = object : RecognitionListener {
        override fun onPartialResult(h: String?) {}
        override fun onFinalResult(h: String?) {}
        override fun onError(e: Exception?) {
            status.text = "Ошибка микрофона: ${e?.message}"; finishRec(vecs.size >= 3)
        }
        override fun onTimeout() {}
        override fun onResult(jsonText: String?) {
            // A null or malformed result is dropped silently.
            val js = runCatching { JSONObject(jsonText ?: "{}") }.getOrNull() ?: return
            // Results without a speaker vector are skipped and do not advance the phrase.
            val arr = js.optJSONArray("spk") ?: return            // эмбеддинг получен
            val frames = js.optInt("spk_frames", 0)
            // Under 100 frames the phrase is rejected; for example, 80 frames shows the hint, and
            // step and the prompt stay the same.
            if (frames < 100) { status.text = "Коротко получилось — скажите фразу целиком"; return }
            // The JSON numbers become a float vector of the same length.
            val v = FloatArray(arr.length()) { arr.getDouble(it).toFloat() }
            vecs.add(v)
            step++
            if (step >= PHRASES.size) finishRec(commit = true) else showStep()
        }
    }

    /**
     * Does nothing when the service is not running; otherwise it stops the service and starts it
     * again 800 ms later.
     */
    private fun restartListening() {
        WakeService.getInstance() ?: return
        WakeService.stop(this)
        // запуск с задержкой, пока микрофон освобождается
        window.decorView.postDelayed({ WakeService.start(this) }, 800)
    }

    override fun onDestroy() {
        // An ongoing recording is discarded before the models are closed, and finishRec also
        // restarts listening.
        if (loop != null) finishRec(false)
        runCatching { spk?.close() }; runCatching { model?.close() }
        super.onDestroy()
    }
}
