/*
 * Keeps several pet profiles and guesses what a pet wants from a short video. All profiles are one
 * JSON array in shared preferences; each pet object holds name, species, breed, notes, a diary, a
 * "learned" list of confirmed guesses and a "wrong" list. A camera or gallery video goes to
 * analyze, which pulls frames and an audio description off the main thread, builds a length-capped
 * prompt from the profile, the chosen context and recent confirmed guesses, and calls
 * Brain.askPet. show parses the tagged reply, logs it to the diary and offers feedback or a
 * verification round. Every state change ends with draw, which rebuilds the whole screen from the
 * fields.
 */
package com.telvenix.zhorik

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * «Переводчик с питомцев»: по короткому видео со звуком подсказывает, чего хочет питомец.
 * Питомцев может быть несколько (кошка, собака, птица), и у каждого свой дневник
 * и память о том, что хозяин подтверждал или отвергал.
 */
class PetsActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout
    /**
     * Working copy of all profiles; pet objects are edited in place and the whole array is written
     * back by save.
     */
    private var pets = JSONArray()
    /**
     * Index of the selected pet; reads go through pet(), which returns null when the index is out
     * of range.
     */
    private var cur = 0
    /**
     * Set from the start of analyze until the Brain callback runs; while it is set, analyze
     * ignores new videos and draw shows the waiting line.
     */
    private var busy = false
    private var busyPet: JSONObject? = null                   // питомец, чьё видео сейчас разбирается
    /**
     * File the camera is told to write into; kept across activity recreation via
     * onSaveInstanceState so the capture result can still find it.
     */
    private var videoOut: File? = null
    private var note = ""                                     // своими словами
    /**
     * One flag per CONTEXT_ITEMS entry at the same index; read both when building the prompt and
     * when saving a confirmed fact.
     */
    private val picked = BooleanArray(CONTEXT_ITEMS.size)
    /**
     * Reply text with all tags stripped; the answer card and the feedback buttons appear only
     * while it is non-null.
     */
    private var result: String? = null
    private var urgent: String? = null
    private var lastEntry = -1                                // запись в дневнике под обратную связь
    private var verifyOf: String? = null                      // догадка, которую проверяем
    /**
     * Diary index of the guess being verified, or -1; when show finds it set, the reply counts as
     * feedback on that entry instead of becoming a new entry.
     */
    private var verifyEntry = -1

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // cur is 0 in a fresh instance, so the check only guards a list that came back shorter; a
        // missing or corrupt stored list loads as empty.
        pets = load(); if (cur >= pets.length()) cur = 0
        // Restores only the pending camera file; result, picked, note and the verification fields
        // start fresh after recreation.
        videoOut = b?.getString("videoOut")?.let { File(it) }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(24))
            setBackgroundColor(Color.parseColor(BG))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor(BG)); addView(root) })
        draw()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        videoOut?.let { outState.putString("videoOut", it.path) }
    }

    private fun sp() = getSharedPreferences("pets", MODE_PRIVATE)
    /**
     * Unparseable stored JSON yields an empty list instead of a crash, and the next save
     * overwrites it.
     */
    private fun load(): JSONArray = try { JSONArray(sp().getString("list", "[]")) } catch (t: Throwable) { JSONArray() }
    /**
     * apply writes asynchronously; callers invoke it after each in-place change to a pet object.
     */
    private fun save() = sp().edit().putString("list", pets.toString()).apply()
    private fun pet(): JSONObject? = if (pets.length() > 0 && cur in 0 until pets.length()) pets.getJSONObject(cur) else null
    /**
     * Any species other than cat or bird, including a missing one, shows as dog, matching the
     * default chosen in form.
     */
    private fun emo(s: String) = when (s) { "cat" -> "🐱"; "bird" -> "🐦"; else -> "🐶" }
    private fun spName(s: String) = when (s) { "cat" -> "кошка"; "bird" -> "птица"; else -> "собака" }

    // ----- экран -----

    private fun draw() {
        // Clears and rebuilds from state on every call, so handlers only change fields and call
        // draw again.
        root.removeAllViews()
        root.addView(tv("🐾 Переводчик с питомцев", 26f, GOLD, true).apply { gravity = Gravity.CENTER })
        root.addView(
            tv(
                "Собаки, кошки и птицы не говорят, но показывают: позой, ушами, перьями, хвостом, голосом. " +
                    "Сними короткое видео со звуком, и Искусственный Разум подскажет, чего хочет питомец: " +
                    "гулять, есть, играть, в туалет, внимания или ему больно. Это оценка, а не диагноз.",
                14f, MUTED,
            ),
        )
        val p = pet()
        // With no pets only the add button is offered, since every later control needs a selected
        // pet.
        if (p == null) {
            root.addView(btn("➕ Добавить питомца") { form(null) })
            return
        }

        // вкладки питомцев
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for (i in 0 until pets.length()) {
            val pt = pets.getJSONObject(i)
            val on = i == cur
            val b = Button(this).apply {
                text = "${emo(pt.optString("species"))} ${pt.optString("name")}"
                isAllCaps = false; setTextColor(Color.parseColor(if (on) "#14121c" else "#FFE2A6"))
                background = GradientDrawable().apply { cornerRadius = dpToPx(20).toFloat(); setColor(Color.parseColor(if (on) GOLD else "#2C2418")) }
                // Switching tabs drops the previous pet's answer and verification, so feedback
                // cannot be written into another pet's diary.
                setOnClickListener { cur = i; result = null; urgent = null; lastEntry = -1; verifyOf = null; verifyEntry = -1; draw() }
            }
            row.addView(b, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dpToPx(8) })
        }
        row.addView(Button(this).apply {
            text = "➕"; isAllCaps = false; setTextColor(Color.parseColor("#FFE2A6"))
            background = GradientDrawable().apply { cornerRadius = dpToPx(20).toFloat(); setColor(Color.parseColor("#2C2418")) }
            setOnClickListener { form(null) }
        })
        root.addView(HorizontalScrollView(this).apply { addView(row) })

        // Blank parts are skipped: species cat with empty breed and notes "shy" reads "кошка ·
        // shy".
        root.addView(tv(listOf(spName(p.optString("species")), p.optString("breed"), p.optString("notes")).filter { it.isNotBlank() }.joinToString(" · "), 14f, MUTED))
        val learned = p.optJSONArray("learned")
        if ((learned?.length() ?: 0) > 0) {
            root.addView(tv("Приложение уже запомнило ${learned!!.length()} подтверждённых случаев и учитывает их.", 13f, MUTED))
        }

        // действие
        root.addView(btn("🎥 Снять видео (до 15 секунд)", GOLD, "#14121c") { shoot() })
        root.addView(btn("🖼 Выбрать видео из галереи") {
            try { pick.launch("video/*") } catch (t: Throwable) { toast("Не получилось открыть галерею.") }
        })
        val ctxCount = picked.count { it }
        root.addView(
            btn(
                if (ctxCount > 0) "Что было до этого: выбрано $ctxCount" else "Что было до этого? (кормили, гуляли…)",
            ) { askContext() },
        )
        root.addView(
            EditText(this).apply {
                hint = "Что ты заметил? Например: ходит к двери и скулит"
                // setText runs before the watcher is attached, so re-seeding the field from note
                // on each redraw does not fire it.
                setText(note); setTextColor(Color.parseColor(TEXT)); setHintTextColor(Color.parseColor(MUTED))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                    override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                    // Keeps the typed text in note, because draw throws this EditText away on
                    // every redraw.
                    override fun afterTextChanged(s: Editable?) { note = s?.toString() ?: "" }
                })
            },
        )

        if (busy) root.addView(tv("⏳ Смотрю кадры и слушаю звук…", 18f, GOLD, true))

        result?.let { text ->
            val urg = urgent
            if (urg != null) root.addView(tv("⚠️ Срочно: $urg", 18f, "#ff8a80", true))
            root.addView(tv(text, 17f, TEXT).apply {
                setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
                background = GradientDrawable().apply { cornerRadius = dpToPx(12).toFloat(); setColor(Color.parseColor("#24231f")) }
            })
            // отзыв хозяина о последней догадке: угадал, не то или проверить реакцией питомца
            if (lastEntry >= 0) {
                root.addView(tv("Угадали?", 14f, MUTED))
                root.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(btn("✅ Угадал") { feedback(true) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dpToPx(6) })
                    addView(btn("❌ Не то") { feedback(false) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                root.addView(btn("🔁 Проверить на его языке: я правильно понял?") { startVerify() })
            }
        }

        // дневник
        val diary = p.optJSONArray("diary")
        if (diary != null && diary.length() > 0) {
            root.addView(tv("Дневник", 18f, GOLD, true))
            val fmt = SimpleDateFormat("d MMM, HH:mm", Locale("ru"))
            // At most the last 8 of up to 60 entries, newest first: with 20 entries, indices 19
            // down to 12.
            val from = max(0, diary.length() - 8)
            for (i in diary.length() - 1 downTo from) {
                val e = diary.getJSONObject(i)
                // ok is 1 after confirmation, -1 after rejection and 0 while unrated.
                val mark = when (e.optInt("ok")) { 1 -> "✅ "; -1 -> "❌ "; else -> "• " }
                root.addView(tv("$mark${fmt.format(Date(e.optLong("t")))} — ${e.optString("guess")}${if (e.optBoolean("urgent")) " ⚠️" else ""}", 14f, TEXT))
            }
        }

        root.addView(btn("✏ Изменить питомца", "#24231f", MUTED) { form(p) })
        // Deleting removes the current pet, selects the first one and clears the per-analysis
        // state; JSONArray.remove needs API 19.
        root.addView(btn("🗑 Удалить питомца", "#24231f", "#ff8a80") {
            AlertDialog.Builder(this).setTitle("Удалить ${p.optString("name")}?").setMessage("Профиль и дневник исчезнут с телефона.")
                .setPositiveButton("Удалить") { _, _ -> pets.remove(cur); cur = 0; save(); result = null; lastEntry = -1; verifyOf = null; verifyEntry = -1; draw() }
                .setNegativeButton("Отмена", null).show()
        })
    }

    /**
     * When editing, old is the same object stored in pets, so the puts below change it in place
     * and only a new pet is appended.
     */
    private fun form(old: JSONObject?) {
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(4)) }
        val name = EditText(this).apply { hint = "Имя (например, Мася)"; setText(old?.optString("name") ?: "") }
        val breed = EditText(this).apply { hint = "Порода/вид и возраст (сфинкс, 4 года; волнистый попугай)"; setText(old?.optString("breed") ?: "") }
        val habits = EditText(this).apply { hint = "Привычки (ленивая, боится шума…)"; setText(old?.optString("notes") ?: "") }
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val rbCat = RadioButton(this).apply { text = "🐱 Кошка"; id = 1001 }
        val rbDog = RadioButton(this).apply { text = "🐶 Собака"; id = 1002 }
        val rbBird = RadioButton(this).apply { text = "🐦 Птица"; id = 1003 }
        group.addView(rbCat); group.addView(rbDog); group.addView(rbBird)
        // A missing or unknown species preselects dog, so exactly one button is always checked.
        when (old?.optString("species")) { "cat" -> rbCat.isChecked = true; "bird" -> rbBird.isChecked = true; else -> rbDog.isChecked = true }
        c.addView(name); c.addView(group); c.addView(breed); c.addView(habits)
        AlertDialog.Builder(this).setTitle(if (old == null) "Новый питомец" else "Питомец").setView(c)
            .setPositiveButton("Сохранить") { _, _ ->
                val entry = old ?: JSONObject().put("id", System.currentTimeMillis()).put("learned", JSONArray()).put("diary", JSONArray())
                // A blank name falls back to "Питомец"; the species else branch stores dog.
                entry.put("name", name.text.toString().trim().ifEmpty { "Питомец" })
                    .put("species", when { rbCat.isChecked -> "cat"; rbBird.isChecked -> "bird"; else -> "dog" })
                    .put("breed", breed.text.toString().trim())
                    .put("notes", habits.text.toString().trim())
                // A new pet is appended and selected; result is cleared so an earlier answer is
                // not shown under it.
                if (old == null) { pets.put(entry); cur = pets.length() - 1 }
                save(); result = null; draw()
            }.setNegativeButton("Отмена", null).show()
    }

    private fun askContext() {
        // The dialog edits a copy, so dismissing it with back leaves picked unchanged; Готово
        // copies every flag back and Сбросить clears them all.
        val checked = picked.copyOf()
        AlertDialog.Builder(this).setTitle("Что было до записи?")
            .setMultiChoiceItems(CONTEXT_ITEMS, checked) { _, i, ok -> checked[i] = ok }
            .setPositiveButton("Готово") { _, _ -> for (i in checked.indices) picked[i] = checked[i]; draw() }
            .setNegativeButton("Сбросить") { _, _ -> picked.fill(false); draw() }
            .show()
    }

    // ----- запись / выбор видео -----

    private val camPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) shoot() else toast("Разреши Жорику камеру — без этого телефон её не даёт.")
    }

    private fun shoot() {
        // Without camera permission it asks first; camPerm calls shoot again once permission is
        // granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            camPerm.launch(Manifest.permission.CAMERA); return
        }
        // Each capture gets a new timestamped file in cache/photos.
        val dir = File(cacheDir, "photos").apply { mkdirs() }
        val out = File(dir, "pet_${System.currentTimeMillis()}.mp4")
        videoOut = out
        // Needs a FileProvider with authority "<package>.files" whose paths cover this directory;
        // getUriForFile throws otherwise.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", out)
        // Limits recording to 15 seconds; quality 0 requests the low-quality setting.
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Putting the URI in clip data lets the read and write grant flags cover it for the camera
        // app.
        intent.clipData = ClipData.newRawUri("", uri)
        // If no app can take the intent, a toast is shown and videoOut stays pointing at the
        // unwritten file.
        try { videoRes.launch(intent) } catch (e: Exception) { toast("Не получилось открыть камеру.") }
    }

    private val videoRes = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val out = videoOut
        // Cancel, a missing file or a zero-length file all count as failure; only a non-empty file
        // is analysed.
        if (res.resultCode == Activity.RESULT_OK && out != null && out.exists() && out.length() > 0) analyze(Uri.fromFile(out))
        else toast("Видео не записалось.")
    }

    /**
     * GetContent returns null on cancel, and then nothing happens.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) analyze(uri) }

    // ----- анализ -----

    /** Дневниковый перевод: кадры + звук + память + проверка прежней догадки. */
    private fun analyze(uri: Uri) {
        // A video with no pet selected is dropped with a hint.
        val p = pet() ?: run { toast("Сначала добавь питомца."); return }
        if (busy) return
        // busyPet remembers the exact object being analysed so show can locate it after tabs
        // change or pets are deleted.
        busy = true; result = null; urgent = null; lastEntry = -1; busyPet = p
        draw()
        // Deep copy through JSON text, so the prompt describes the profile as it was when the
        // video arrived.
        val petRef = JSONObject(p.toString())
        val ctx = CONTEXT_ITEMS.filterIndexed { i, _ -> picked[i] }
        val userNote = note.trim()
        // Context, note and pending verification are captured now; later UI changes do not affect
        // this request.
        val verify = verifyOf

        // Frame decoding and PetAudio.describe run on a plain thread; all UI and state work
        // returns through runOnUiThread.
        Thread {
            val frames = frames(uri)
            val audio = PetAudio.describe(this, uri)
            runOnUiThread {
                // No frames means the video could not be read; busy is cleared and no request is
                // sent.
                if (frames.isEmpty()) {
                    busy = false; toast("Не получилось прочитать видео. Сними ещё раз."); draw(); return@runOnUiThread
                }
                val head = buildString {
                    append("Питомец: ").append(petRef.optString("name")).append(", ")
                    append(spName(petRef.optString("species")))
                    if (petRef.optString("breed").isNotBlank()) append(", ").append(petRef.optString("breed"))
                    if (petRef.optString("notes").isNotBlank()) append(". Привычки: ").append(petRef.optString("notes"))
                    if (ctx.isNotEmpty()) append(". Что было до записи: ").append(ctx.joinToString(", "))
                    if (userNote.isNotEmpty()) append(". Хозяин пишет: ").append(userNote)
                    val learned = petRef.optJSONArray("learned")
                    if (learned != null && learned.length() > 0) {
                        append(". Раньше хозяин подтверждал: ")
                        // Only the four most recent confirmed facts are sent: with 10 learned
                        // entries, indices 6 to 9.
                        append(((max(0, learned.length() - 4) until learned.length()).joinToString("; ") { learned.optString(it) }))
                    }
                }
                val tail = buildString {
                    if (verify != null) {
                        append(". Проверка догадки: раньше предположили «").append(verify).append("»; хозяин спросил питомца на его языке, на видео его реакция: это «да», «нет» или непонятно")
                    }
                    append(". ").append(audio)
                    append(" Кадры: ").append(frames.size).append(" подряд из видео, по времени слева направо. Что хочет питомец?")
                }
                // The prompt is capped at 1150 characters and the tail wins: a 400-character tail
                // leaves 750 for the head; a tail over 1150 drops the head and is itself cut.
                val args = (head.take(max(0, 1150 - tail.length)) + tail).take(1150)
                // busy is cleared first in the callback, so both success and failure leave the
                // screen free for the next video.
                Brain.askPet(this, frames, args) { r ->
                    busy = false
                    r.onSuccess { show(it) }
                    r.onFailure { toast(it.message ?: "Не получилось. Попробуй ещё раз."); draw() }
                }
            }
        }.start()
    }

    private fun frames(uri: Uri): List<String> {
        val out = ArrayList<String>()
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(this, uri)
            val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val durUs = durMs * 1000L
            var i = 0
            while (i < 6) {
                // Samples the middles of six equal slices: a 12 s video gives 1, 3, 5, 7, 9 and 11
                // s; unknown duration takes all six at 0. CLOSEST_SYNC snaps to key frames, so
                // neighbours can repeat.
                val bmp = mmr.getFrameAtTime(if (durUs > 0) (i * 2 + 1) * durUs / 12 else 0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                if (bmp != null) {
                    // Caps the longest side at 768: 1920×1080 gets scale 0.4 and becomes 768×432;
                    // smaller frames are left as they are.
                    val scale = 768f / maxOf(bmp.width, bmp.height)
                    val small = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
                    val bos = ByteArrayOutputStream()
                    small.compress(Bitmap.CompressFormat.JPEG, 72, bos)
                    // NO_WRAP keeps each frame a single line of Base64 with no line breaks.
                    out.add(Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP))
                }
                i++
            }
        } catch (e: Exception) {
            // оставляем кадры, которые успели прочитать
        } finally {
            runCatching { mmr.release() }
        }
        var total = out.sumOf { it.length }
        // Drops frames from the end while more than two remain and the Base64 total exceeds
        // 2,500,000 characters.
        while (out.size > 2 && total > 2_500_000) total -= out.removeAt(out.size - 1).length
        return out
    }

    /** Показать перевод и записать в дневник: догадку, срочность, и что было подтверждено. */
    fun show(raw: String) {
        // Each tag is matched by its key up to the closing bracket; a missing likely-want tag
        // yields an empty string, a missing urgent tag yields null.
        val want = Regex("⟦ВЕРОЯТНО:\\s*([^⟧]*)⟧").find(raw)?.groupValues?.get(1)?.trim().orEmpty()
        val urg = Regex("⟦СРОЧНО:\\s*([^⟧]*)⟧").find(raw)?.groupValues?.get(1)?.trim()
        val verify = Regex("⟦ПОДТВЕРЖДЕНО:\\s*([^⟧]*)⟧").find(raw)?.groupValues?.get(1)?.trim()?.lowercase().orEmpty()
        // Every bracketed tag is removed from the shown text, including ones with keys not parsed
        // above.
        result = raw.replace(Regex("⟦[^⟧]*⟧"), "").trim()
        urgent = urg
        val target = busyPet
        busyPet = null
        // Identity comparison finds the analysed object even if its index moved; at is null when
        // that pet was deleted meanwhile.
        val at = (0 until pets.length()).firstOrNull { pets.getJSONObject(it) === target }
        if (at != null) cur = at

        val verified = verifyEntry
        verifyOf = null; verifyEntry = -1
        // A verification reply rates the old entry: text starting with "да" or "нет", in any case,
        // becomes positive or negative feedback; any other answer is only shown.
        if (verified >= 0) {
            // ответ на проверку: засчитываем «да/нет» как отзыв, иначе просто показываем перевод
            lastEntry = verified
            when {
                verify.startsWith("да") -> { feedback(true); return }
                verify.startsWith("нет") -> { feedback(false); return }
                else -> { draw(); return }
            }
        }

        // A reply for a deleted pet is shown but not logged; with no busyPet the current pet
        // receives the entry.
        val p = if (target == null || at != null) pet() else null
        if (p != null) {
            val diary = p.optJSONArray("diary") ?: JSONArray().also { p.put("diary", it) }
            // The guess is the tag text, or the first 60 characters of the cleaned reply when the
            // tag is absent or empty.
            diary.put(JSONObject().put("t", System.currentTimeMillis()).put("guess", want.ifEmpty { result!!.take(60) }).put("ok", 0).put("urgent", urg != null))
            // Keeps the newest 60 entries by dropping from the front, then points lastEntry at the
            // new last one.
            while (diary.length() > 60) diary.remove(0)
            lastEntry = diary.length() - 1
            save()
        }
        draw()
    }

    /** «Проверить на его языке»: снимает его реакцию на ту догадку. */
    private fun startVerify() {
        val p = pet() ?: return
        val diary = p.optJSONArray("diary") ?: return
        // Verification needs a still-valid diary entry to refer to; otherwise the button does
        // nothing.
        if (lastEntry !in 0 until diary.length()) return
        val guess = diary.getJSONObject(lastEntry).optString("guess")
        verifyOf = guess
        // Both fields are set before the dialog, so a video from either button goes through
        // analyze with this guess; Отмена clears them.
        verifyEntry = lastEntry
        AlertDialog.Builder(this)
            .setTitle("Спроси его на его языке")
            .setMessage(
                "Сделай так, как подсказано в ответе выше: тон голоса, знакомое слово, предмет (поводок, миска, игрушка) или жест. " +
                    "Потом сними его реакцию на 10–15 секунд. Я скажу, значит ли она «да» или «нет».",
            )
            .setPositiveButton("🎥 Снять реакцию") { _, _ -> shoot() }
            .setNeutralButton("🖼 Из галереи") { _, _ -> try { pick.launch("video/*") } catch (t: Throwable) {} }
            .setNegativeButton("Отмена") { _, _ -> verifyOf = null; verifyEntry = -1 }
            .show()
    }

    /** Обратная связь: угадал или нет. Подтверждённое уходит в память. */
    private fun feedback(ok: Boolean) {
        val p = pet() ?: return
        val diary = p.optJSONArray("diary") ?: return
        // Feedback applies to the entry at lastEntry of the currently selected pet.
        if (lastEntry !in 0 until diary.length()) return
        val e = diary.getJSONObject(lastEntry)
        e.put("ok", if (ok) 1 else -1)
        if (ok) {
            val learned = p.optJSONArray("learned") ?: JSONArray().also { p.put("learned", it) }
            // The fact uses context and note as they stand at feedback time, with at most the
            // first two selected context items.
            val ctx = CONTEXT_ITEMS.filterIndexed { i, _ -> picked[i] }.take(2).joinToString(", ")
            val fact = e.optString("guess") + (if (ctx.isNotEmpty()) " (было: $ctx)" else "") +
                (if (note.isNotBlank()) ", " + note.trim() else "")
            // A fact is cut to 120 characters, e.g. "гулять (было: Давно не гуляли), скулит у
            // двери"; only the newest 20 are kept.
            learned.put(fact.take(120))
            while (learned.length() > 20) learned.remove(0)
        } else {
            val wrong = p.optJSONArray("wrong") ?: JSONArray().also { p.put("wrong", it) }
            // A rejected guess is stored cut to 60 characters, keeping the newest 10.
            wrong.put(e.optString("guess").take(60))
            while (wrong.length() > 10) wrong.remove(0)
        }
        // Clearing lastEntry hides the buttons, so each entry is rated once from this screen.
        lastEntry = -1
        save()
        toast(if (ok) "Запомнил: так ${p.optString("name")} говорит." else "Понял, учту.")
        draw()
    }

    /**
     * Truncates toward zero: density 2.75 turns 16 dp into 44 px.
     */
    private fun dpToPx(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()
    private fun tv(t: String, size: Float = 16f, color: String = TEXT, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = size; setTextColor(Color.parseColor(color)); setPadding(0, dpToPx(6), 0, dpToPx(6))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * Full-width button with a top margin; the bg and fg defaults match the tab buttons' colours.
     */
    private fun btn(t: String, bg: String = "#2C2418", fg: String = "#FFE2A6", click: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 16f; setTextColor(Color.parseColor(fg))
        background = GradientDrawable().apply { cornerRadius = dpToPx(12).toFloat(); setColor(Color.parseColor(bg)) }
        setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dpToPx(8) }
        setOnClickListener { click() }
    }

    companion object {
        private const val BG = "#14121c"; private const val TEXT = "#f2ece0"; private const val MUTED = "#a8a49b"
        private const val GOLD = "#e8c46a"
        /**
         * Order matters: picked uses the same indices, and the dialog lists items in this order.
         */
        private val CONTEXT_ITEMS = arrayOf(
            "Только что поел", "Давно не ел", "Миска с водой пустая", "Недавно гуляли", "Давно не гуляли",
            "Недавно играли", "Давно не играли", "Лоток или туалет давно", "Остался один надолго",
            "В доме гости или шум", "Была еда не по правилам", "Что-то съел с земли или со стола",
            "Клетку давно не чистили", "Клетка накрыта или темно", "Давно не летала", "Громкий шум или хищник рядом",
        )
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
         * activity.
         */
        fun open(c: Context) { c.startActivity(Intent(c, PetsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
