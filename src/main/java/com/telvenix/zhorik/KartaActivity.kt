package com.telvenix.zhorik

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** 🩺 Медкарта «Amice Care Medicus»: карта текущего профиля семьи, вид для врача, лекарства на сегодня. */
class KartaActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout
    private val RED = Color.parseColor("#C62828")
    private fun col(id: Int) = getColor(id)
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // фото анализа из галереи
    val pickLab: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            val f = File(Karta.dir(this), "lab_${System.currentTimeMillis()}.jpg")
            contentResolver.openInputStream(uri)!!.use { inp -> f.outputStream().use { inp.copyTo(it) } }
            addLab(f)
        }.onFailure { toast("Не получилось взять фото.") }
    }
    private var shot: File? = null
    private val takeLab = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = shot; shot = null
        if (ok && f != null && f.exists()) addLab(f)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shot = savedInstanceState?.getString("shot")?.let { File(it) }
        title = "🩺 Медкарта"
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(30)); setBackgroundColor(col(R.color.bg)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(col(R.color.bg)); addView(root) })
        // из напоминания о таблетках — сразу «Сегодня»
        if (intent.getBooleanExtra("today", false)) todayView() else show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        shot?.let { outState.putString("shot", it.absolutePath) }
    }

    /** Карта текущего профиля. */
    fun show() {
        root.removeAllViews()
        root.addView(text("👤 " + Karta.curName(this) + "  ▾", 22f, col(R.color.brand), true).apply { setPadding(dp(4), dp(4), dp(4), dp(4)); setOnClickListener { profileMenu() } })
        root.addView(card().apply {
            addView(text("🫀 Хронические болезни", 17f, col(R.color.ink), true))
            addView(text(Karta.cond(this@KartaActivity).ifBlank { "— не указано" }, 15f, col(R.color.muted)))
            addView(btn("✏ Изменить", CondEditAction(this@KartaActivity)))
        })
        listCard("⚠ Аллергия", "allergy", AllergyLineMapper, AddAllergyAction(this))
        medsCard()
        root.addView(card().apply {
            addView(text("📈 Замеры", 17f, col(R.color.ink), true))
            val m = Karta.arr(this@KartaActivity, "meas")
            val all = (0 until m.length()).map { m.getJSONObject(it) }
            // последние значения каждого вида, от старых к новым
            listOf("bp" to "Давление", "sugar" to "Сахар", "weight" to "Вес", "temp" to "Температура").forEach { (k, name) ->
                val xs = all.filter { it.optString("k") == k }.sortedWith(ShowSecondTimeOrder()).takeLast(5)
                if (xs.isNotEmpty()) addView(text("$name: " + xs.joinToString(" → ") { o ->
                    Karta.fmt(o.optDouble("a")) + (if (k == "bp") "/" + Karta.fmt(o.optDouble("b")) else "") }, 14f, col(R.color.ink)))
            }
            // журнал: новые сверху; нажатие — удалить запись
            all.withIndex().sortedWith(ShowTimeDescending()).take(20).forEach { (i, o) ->
                addView(text((if (Karta.level(o) > 0) "⚠ " else "") + Karta.line(o), 13f, if (Karta.level(o) > 0) RED else col(R.color.muted)).apply {
                    setOnClickListener { confirmDelete("meas", i, Karta.line(o)) } })
            }
            addView(row(btn("🩺 Давление", AddBpAction(this@KartaActivity)), btn("🩸 Сахар", AddSugarAction(this@KartaActivity))))
            addView(row(btn("🌡 Температура", AddTempAction(this@KartaActivity)), btn("⚖️ Вес", AddWeightAction(this@KartaActivity))))
        })
        listCard("🦠 Перенесённые болезни", "ill", IllLineMapper, AddIllAction(this))
        listCard("💉 Прививки", "vacc", VaccLineMapper, AddVaccAction(this))
        root.addView(card().apply {
            addView(text("🧪 Анализы", 17f, col(R.color.ink), true))
            val a = Karta.arr(this@KartaActivity, "labs")
            (0 until a.length()).map { a.getJSONObject(it) }.sortedWith(ShowFirstTimeOrder()).forEach { o ->
                addView(text(Karta.df.format(Date(o.optLong("t"))) + " — " + o.optString("title") + "  (объяснить)", 14f, col(R.color.ink)).apply { setOnClickListener { explainLab(o) } })
            }
            addView(row(btn("📷 Снять", SnapLabAction(this@KartaActivity)), btn("🖼 Из галереи", PickLabAction(this@KartaActivity))))
        })
        root.addView(btn("👨‍⚕️ Показать врачу", DoctorViewAction(this)))
        root.addView(btn("💊 Лекарства на сегодня", TodayViewAction(this)))
        root.addView(btn("📤 Отправить врачу", SendAction(this)))
    }

    private fun listCard(title: String, k: String, line: (JSONObject) -> String, add: () -> Unit) {
        root.addView(card().apply {
            addView(text(title, 17f, col(R.color.ink), true))
            val a = Karta.arr(this@KartaActivity, k)
            if (a.length() == 0) addView(text("— не указано", 14f, col(R.color.muted)))
            for (i in 0 until a.length()) { val s = line(a.getJSONObject(i))
                addView(text("• $s", 15f, if (k == "allergy") RED else col(R.color.ink)).apply { setOnClickListener { confirmDelete(k, i, s) } }) }
            addView(btn("➕ Добавить", ListCardAddAction(add)))
        })
    }

    private fun medsCard() {
        root.addView(card().apply {
            addView(text("💊 Лекарства", 17f, col(R.color.ink), true))
            val a = Karta.arr(this@KartaActivity, "meds")
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); val times = Pills.times(o)
                val s = o.optString("name") + (if (o.optString("how").isNotBlank()) " — ${o.optString("how")}" else "") +
                    (if (times.isNotEmpty()) " в ${times.joinToString(", ")}" else "") +
                    (if (o.optString("until").isNotBlank()) ", до ${o.optString("until")}" else "") +
                    (if (o.optBoolean("off", false)) " (напоминания выкл.)" else "")
                addView(text("• $s", 15f, col(R.color.ink)).apply { setOnClickListener { medMenu(i) } }) }
            addView(btn("➕ Добавить лекарство", AddMedAction(this@KartaActivity)))
        })
    }

    private fun medMenu(i: Int) {
        val a = Karta.arr(this, "meds"); val o = a.getJSONObject(i)
        AlertDialog.Builder(this).setTitle("💊 " + o.optString("name"))
            .setItems(arrayOf(if (o.optBoolean("off", false)) "🔔 Включить напоминания" else "🔕 Выключить напоминания", "🗑 Удалить")) { _, w ->
                if (w == 0) o.put("off", !o.optBoolean("off", false)) else a.remove(i)
                Karta.save(this, "meds", a); Pills.schedule(this); show()
            }.setNegativeButton("Закрыть", null).show()
    }

    private fun confirmDelete(k: String, i: Int, s: String) {
        AlertDialog.Builder(this).setTitle("Удалить запись?").setMessage(s)
            .setPositiveButton("🗑 Удалить") { _, _ -> val a = Karta.arr(this, k); a.remove(i); Karta.save(this, k, a); show() }
            .setNegativeButton("Отмена", null).show()
    }

    private fun profileMenu() {
        val ps = Karta.profiles(this); val cur = Karta.cur(this)
        val items = ps.map { (if (it.first == cur) "✓ " else "   ") + it.second }.toMutableList()
        items.add("➕ Добавить члена семьи")
        if (cur.isNotEmpty()) { items.add("✏ Переименовать «${Karta.curName(this)}»"); items.add("🗑 Удалить «${Karta.curName(this)}»") }
        AlertDialog.Builder(this).setTitle("👪 Чья медкарта").setItems(items.toTypedArray()) { _, w ->
            when (w - ps.size) {
                in Int.MIN_VALUE..-1 -> { Karta.setCur(this, ps[w].first); show() }
                0 -> editText("👤 Новый профиль", "", "Имя, например Мама") { n ->
                    if (n.isBlank()) toast("Впишите имя.") else { Karta.setCur(this, Karta.addProfile(this, n.trim())); show() } }
                1 -> editText("✏ Имя", Karta.curName(this), "Имя") { n -> if (n.isNotBlank()) Karta.renameProfile(this, cur, n.trim()); show() }
                else -> AlertDialog.Builder(this).setTitle("Удалить медкарту «${Karta.curName(this)}»?")
                    .setPositiveButton("🗑 Удалить") { _, _ -> Karta.deleteProfile(this, cur); Pills.schedule(this); show() }
                    .setNegativeButton("Отмена", null).show()
            }
        }.setNegativeButton("Закрыть", null).show()
    }

    // ── формы ──
    private fun form(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
    private fun field(ll: LinearLayout, hint: String, value: String = "", num: Boolean = false) =
        EditText(this).apply { this.hint = hint; setText(value)
            if (num) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL }.also { ll.addView(it) }
    private fun dialog(title: String, v: android.view.View, ok: () -> Unit) =
        AlertDialog.Builder(this).setTitle(title).setView(ScrollView(this).apply { addView(v) })
            .setPositiveButton("Сохранить") { _, _ -> ok() }.setNegativeButton("Отмена", null).show()
    private fun num(e: EditText) = e.text.toString().trim().replace(',', '.').toDoubleOrNull()
    private fun put(k: String, o: JSONObject) { val a = Karta.arr(this, k); a.put(o); Karta.save(this, k, a); show() }

    fun editText(title: String, value: String, hint: String, done: (String) -> Unit) {
        val ll = form(); val e = field(ll, hint, value)
        dialog(title, ll) { done(e.text.toString()) }
    }

    /** Один замер (сахар / температура / вес): число, запятая или точка. */
    fun addOne(k: String, title: String, hint: String) {
        val ll = form(); val v = field(ll, hint, num = true); val n = field(ll, "Заметка (по желанию)")
        dialog(title, ll) {
            val a = num(v) ?: return@dialog toast("Нужно число.")
            Karta.addMeas(this, k, a, note = n.text.toString().trim()); show()
        }
    }

    fun addBp() {
        val ll = form()
        val a = field(ll, "Верхнее, например 130", num = true); val b = field(ll, "Нижнее, например 85", num = true)
        val p = field(ll, "Пульс (по желанию)", num = true); val n = field(ll, "Заметка (по желанию)")
        dialog("🩺 Давление", ll) {
            val hi = num(a); val lo = num(b)
            if (hi == null || lo == null) return@dialog toast("Впишите верхнее и нижнее давление.")
            Karta.addMeas(this, "bp", hi, lo, num(p)?.toInt() ?: 0, n.text.toString().trim()); show()
        }
    }

    fun addAllergy() {
        val ll = form(); val w = field(ll, "На что (лекарство, продукт)"); val r = field(ll, "Как проявляется (по желанию)")
        dialog("⚠ Аллергия", ll) {
            if (w.text.isBlank()) return@dialog toast("Впишите, на что аллергия.")
            put("allergy", JSONObject().put("what", w.text.toString().trim()).put("reaction", r.text.toString().trim()))
        }
    }

    fun addIll() {
        val ll = form(); val nm = field(ll, "Болезнь"); val st = field(ll, "Как сейчас (вылечено, хроническое…)"); val y = field(ll, "Год")
        dialog("🦠 Перенесённая болезнь", ll) {
            if (nm.text.isBlank()) return@dialog toast("Впишите болезнь.")
            put("ill", JSONObject().put("name", nm.text.toString().trim()).put("status", st.text.toString().trim()).put("year", y.text.toString().trim()))
        }
    }

    fun addVacc() {
        val ll = form(); val nm = field(ll, "Прививка"); val d = field(ll, "Когда сделана (дд.мм.гггг)")
        val nx = field(ll, "Следующая (дд.мм.гггг)"); val no = field(ll, "Заметка")
        dialog("💉 Прививка", ll) {
            if (nm.text.isBlank()) return@dialog toast("Впишите прививку.")
            put("vacc", JSONObject().put("name", nm.text.toString().trim()).put("date", d.text.toString().trim())
                .put("next", nx.text.toString().trim()).put("note", no.text.toString().trim()))
        }
    }

    fun addMed() {
        val ll = form(); val nm = field(ll, "Лекарство"); val how = field(ll, "Как (например 1 таблетка)")
        ll.addView(text("Когда принимать", 13f, col(R.color.muted)))
        val boxes = Pills.SLOTS.map { (t, name) -> CheckBox(this).apply { text = "$name, $t"; tag = t }.also { ll.addView(it) } }
        val other = field(ll, "Другое время: ЧЧ:ММ, через запятую")
        val food = RadioGroup(this).also { ll.addView(it) }
        Pills.FOOD.forEach { f -> food.addView(RadioButton(this).apply { text = f; id = android.view.View.generateViewId(); isChecked = f == "не важно" }) }
        val until = field(ll, "Курс до (дд.мм.гггг), по желанию")
        dialog("💊 Лекарство", ll) {
            if (nm.text.isBlank()) return@dialog toast("Впишите лекарство.")
            val times = JSONArray()
            boxes.filter { it.isChecked }.forEach { times.put(it.tag as String) }
            other.text.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }.forEach { t ->
                times.put(if (t.length == 4 && t[1] == ':') "0$t" else t) }
            val f = food.findViewById<RadioButton>(food.checkedRadioButtonId)?.text?.toString() ?: "не важно"
            put("meds", JSONObject().put("name", nm.text.toString().trim()).put("how", how.text.toString().trim())
                .put("times", times).put("food", f).put("until", until.text.toString().trim()).put("off", false))
            Pills.schedule(this)
        }
    }

    /** Вид для врача: всё главное и замеры по времени, вне нормы — «⚠». */
    fun doctorView() {
        root.removeAllViews()
        root.addView(text("👨‍⚕️ Для врача: " + Karta.curName(this), 22f, col(R.color.brand), true))
        root.addView(card().apply {
            addView(text("Болезни: " + Karta.cond(this@KartaActivity).ifBlank { "— не указано" }, 16f, col(R.color.ink)))
            listOf(Triple("⚠ АЛЛЕРГИЯ", "allergy", AllergyLineMapper), Triple("Перенесённые болезни", "ill", IllLineMapper), Triple("Прививки", "vacc", VaccLineMapper))
                .forEach { (t, k, line) -> val a = Karta.arr(this@KartaActivity, k)
                    if (a.length() > 0) addView(text(t + ":\n" + (0 until a.length()).joinToString("\n") { "• " + line(a.getJSONObject(it)) }, 16f, if (k == "allergy") RED else col(R.color.ink))) }
            val meds = Karta.arr(this@KartaActivity, "meds")
            if (meds.length() > 0) addView(text("Лекарства:\n" + (0 until meds.length()).joinToString("\n") { val o = meds.getJSONObject(it)
                "• " + o.optString("name") + (if (o.optString("how").isNotBlank()) " — ${o.optString("how")}" else "") +
                    Pills.times(o).let { t -> if (t.isNotEmpty()) " в ${t.joinToString(", ")}" else "" } }, 16f, col(R.color.ink)))
        })
        root.addView(card().apply {
            addView(text("Замеры", 17f, col(R.color.ink), true))
            val m = Karta.arr(this@KartaActivity, "meas")
            val xs = (0 until m.length()).map { m.getJSONObject(it) }.sortedWith(DoctorViewTimeOrder())
            if (xs.isEmpty()) addView(text("— нет записей", 14f, col(R.color.muted)))
            xs.forEach { o -> addView(text((if (Karta.level(o) > 0) "⚠ " else "") + Karta.line(o), 15f, if (Karta.level(o) > 0) RED else col(R.color.ink))) }
        })
        root.addView(btn("📤 Отправить врачу", SendAction(this)))
        root.addView(btn("← Назад", DoctorViewRefresh(this)))
    }

    /** Лекарства на сегодня во всех профилях, с отметкой «принял». */
    fun todayView() {
        root.removeAllViews()
        root.addView(text("💊 Сегодня", 22f, col(R.color.brand), true))
        val doses = Pills.today(this)
        if (doses.isEmpty()) root.addView(text("Лекарств со временем приёма нет. Добавьте их в медкарте.", 15f, col(R.color.muted)))
        doses.forEach { d ->
            root.addView(card().apply {
                addView(text(d.time + " · " + (if (d.profile.isNotEmpty()) d.who + ": " else "") + d.text(), 16f, col(R.color.ink), true))
                if (Pills.takenToday(this@KartaActivity, d)) addView(text("✅ принято", 15f, col(R.color.muted)))
                else addView(btn("✅ Принял", MarkTakenAction(this@KartaActivity, d)))
            })
        }
        root.addView(btn("← Назад", TodayViewRefresh(this)))
    }

    /** Отчёт врачу: текст, дневник замеров (CSV) и фото анализов. */
    fun send() {
        val uris = ArrayList<Uri>()
        runCatching { uris.add(FileProvider.getUriForFile(this, "$packageName.files", Karta.csv(this))) }
        val labs = Karta.arr(this, "labs")
        for (i in 0 until labs.length()) labFile(labs.getJSONObject(i)).takeIf { it.exists() }
            ?.let { runCatching { uris.add(FileProvider.getUriForFile(this, "$packageName.files", it)) } }
        val i = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putExtra(Intent.EXTRA_SUBJECT, "Медкарта: " + Karta.curName(this))
            .putExtra(Intent.EXTRA_TEXT, Karta.report(this))
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { startActivity(Intent.createChooser(i, "Отправить врачу")) }.onFailure { toast("Не нашёл, чем отправить.") }
    }

    fun snapLab() {
        val f = File(Karta.dir(this), "lab_${System.currentTimeMillis()}.jpg")
        shot = f
        try { takeLab.launch(FileProvider.getUriForFile(this, "$packageName.files", f)) }
        catch (e: Exception) { shot = null; toast("Не получилось открыть камеру.") }
    }

    // фото анализа лежит в папке профиля под именем lab_<t>.jpg
    private fun labFile(o: JSONObject) = File(Karta.dir(this), "lab_${o.optLong("t")}.jpg")

    private fun addLab(f: File) {
        val o = JSONObject().put("t", System.currentTimeMillis())
        f.renameTo(labFile(o))
        editText("🧪 Что за анализ?", "", "Например: общий анализ крови") { t ->
            put("labs", o.put("title", t.trim().ifBlank { "Анализ" }))
            explainLab(o)
        }
    }

    /** Доктор (ИИ) объясняет анализ по фото. */
    private fun explainLab(o: JSONObject) {
        val b64 = runCatching {
            val bmp = BitmapFactory.decodeFile(labFile(o).absolutePath) ?: throw Exception()
            val k = 1280f / maxOf(bmp.width, bmp.height)
            val small = if (k < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true) else bmp
            val out = ByteArrayOutputStream(); small.compress(Bitmap.CompressFormat.JPEG, 80, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrNull() ?: return toast("Не получилось прочитать фото анализа.")
        val busy = AlertDialog.Builder(this).setMessage("🩺 Доктор читает анализ…").setCancelable(false).show()
        val card = Karta.summary(this)
        Brain.askPhoto(this, b64, "Это фото моих анализов («${o.optString("title")}»). Объясните простыми словами, что в норме, " +
            "что нет и о чём спросить врача." + (if (card.isNotBlank()) " Моя медкарта: $card" else ""), true,
            ExplainLabCallback(busy, this, Karta.curName(this)))
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun card() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply { setColor(col(R.color.panel)); cornerRadius = dp(18).toFloat() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) } }
    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply { text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD) }
    private fun btn(t: String, f: () -> Unit) = TextView(this).apply { text = t; gravity = Gravity.CENTER; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(col(R.color.brand)) }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        setOnClickListener { f() } }
    private fun row(a: TextView, b: TextView) = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
        addView(a, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { topMargin = dp(10); marginEnd = dp(5) })
        addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { topMargin = dp(10); marginStart = dp(5) }) }
}
