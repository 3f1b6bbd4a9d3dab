package com.telvenix.zhorik

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SeifActivity : AppCompatActivity() {

    private var unlocked = false
    private var decoyEdit = false      // в режиме ложного сейфа
    private var deviceChecked = false  // режим устройства уже проверен
    /** Владелец временно уходит к редактору внешнего файла (экспорт/импорт). */
    internal var leavingForWork = false
    /** Показывать только документы. */
    private var docsOnly = false

    /**
     * A cancelled pick gives a null uri and is handled as leaving, not as reassembly.
     */
    private val pickShareA = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) doReassemble(uri) else leaveIfDocsOnly()
    }

    private val openBackup = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) doImport(uri) else if (docsOnly) finish() else showList()
    }

    private val pickCover = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.GetContent(),
    ) { uri -> if (uri != null) chooseCover(uri) else if (docsOnly) finish() else showList() }

    internal fun showList() {
        // Nothing is drawn while locked, so a picker result or button arriving before unlock
        // leaves the screen as it is.
        if (!unlocked) return
        // Documents-only mode skips the device checks and the whole vault list.
        if (docsOnly) { showDocs(); return }
        // Режим устройства и отработки принуждения — один раз за сессию.
        if (!deviceChecked) { deviceChecked = true; afterOpenChecks() }
        val col = col()

        // The banner needs both flags, so it appears only when decoy editing was entered from this
        // screen.
        if (Seif.decoy && decoyEdit) {
            col.addView(TextView(this).apply {
                text = "🕵 Липовый сейф — легенда для чужих глаз\n" +
                    "Складывай сюда неважное: карты магазинов, старый форум, гостевой Wi-Fi, " +
                    "читательский билет. Настоящие явки и пароли здесь не держи, они в основном сейфе. " +
                    "Пустой сейф у живого человека выглядит подозрительно, а набитый мелочью — убедительно."
                setTextColor(Color.parseColor("#5A3A00"))
                setBackgroundColor(Color.parseColor("#FFF3D6"))
                textSize = 14f
                setPadding(d(12), d(10), d(12), d(10))
            })
            // Both flags are cleared together, otherwise the next redraw would stay in the decoy.
            col.addView(btn("← Назад в настоящий сейф") { Seif.decoy = false; decoyEdit = false; showList() })
        }

        col.addView(h1("🔐 Amice Care Arca"))
        col.addView(TextView(this).apply {
            text = "Сейф с семью печатями"
            setTextColor(Color.parseColor("#8A94A6"))
            textSize = 13f
            setPadding(0, 0, 0, d(2))
        })
        col.addView(p("Пароли и ключи (Arca) и копии документов (Tabularium) — " +
            "зашифрованы и только в этом телефоне. Открывается по отпечатку/ПИН."))
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(btn("🔑 Пароль / ключ") { addPass() }.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // Weight 1 with zero width splits the row evenly between the two buttons; the cast
                // requires btn to return LinearLayout params.
                weight = 1f; width = 0; marginEnd = d(6)
            }
        })
        buttons.addView(btn("🪪 Документ") { addDoc() }.apply {
            (layoutParams as LinearLayout.LayoutParams).apply { weight = 1f; width = 0 }
        })
        col.addView(buttons)

        val items = Seif.load(this)
        if (items.length() == 0) {
            col.addView(p("Пока пусто. Добавьте первый пароль или документ кнопками выше."))
        }
        for (i in 0 until items.length()) {
            val e = items.getJSONObject(i)
            // The id is captured per entry so each card opens its own record.
            val eid = e.optString("id")
            val isDoc = e.optString("kind") == "doc"
            val sub = if (isDoc) {
                val dtype = e.optString("dtype").ifBlank { "Документ" }
                // A blank number adds nothing; a dtype "Passport" with number "12" shows as
                // "Passport · 12".
                val num = e.optString("number").takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                dtype + num
            } else e.optString("login").ifBlank { e.optString("url") }
            val icon = if (isDoc) "🪪" else "🔑"
            col.addView(card("$icon  ${e.optString("title").ifBlank { "Без названия" }}", sub) {
                showEntry(eid)
            })
        }

        // Everything below (backup, IPFS, liveness, offline, disguise) exists only in the real
        // vault, so the decoy screen never offers it.
        if (Seif.decoy) { setContentView(scroll(col)); return }  // ложный сейф не бэкапим и не трогаем живое

        col.addView(space(10))
        col.addView(btn("💾 Сделать резерв (файл)") { doExport() })
        // The flag is set before launch so the trip to the external picker counts as the owner's
        // own departure.
        col.addView(btn("📂 Восстановить из файла") { leavingForWork = true; openBackup.launch("*/*") })
        col.addView(space(6))
        col.addView(btn("☁ Копия в IPFS (вечный код)") { doPin() })
        col.addView(btn("🔑 Восстановить по коду") { doPinRestore() })
        // The last code is shown only when a non-blank value was stored.
        val last = getSharedPreferences("seif", Context.MODE_PRIVATE).getString("lastCid", "").orEmpty()
        if (last.isNotBlank()) col.addView(p("Твой последний код сейфа:\n$last"))

        col.addView(space(12))
        col.addView(TextView(this).apply {
            text = "🙂 Живой вход (защита от принуждения)"
            setTextColor(Color.parseColor("#14213D")); textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, d(6), 0, 0)
        })
        col.addView(p(
            "Двухфакторный вход — не чтобы войти быстрее, а чтобы войти правильно и безопасно. " +
            "Кроме отпечатка/ПИН сейф можно открыть только твоим тайным знаком (подмигивание, " +
            "своя улыбка, наклон головы). Посторонний знака не знает; под принуждением ты его просто " +
            "не делаешь — и сейф «не откроется»."))
        val liveness = livenessOn()
        val hasSecret = LivenessActivity.enrolled(this)
        col.addView(btn(if (hasSecret) "🙂 Изменить тайный знак" else "🙂 Настроить тайный знак") {
            setupSign("real")
        })
        val hasDecoySign = LivenessActivity.decoyEnrolled(this)
        col.addView(btn(if (hasDecoySign) "🎭 Изменить знак-обманку" else "🎭 Настроить знак-обманку (ложный сейф)") {
            setupSign("decoy")
        })
        col.addView(p(
            "Знак-обманка открывает ложный сейф: показывай его под давлением, а настоящий остаётся скрытым."))
        // Почти пустой ложный сейф выдаёт себя — напоминаем, а не запрещаем.
        val decoyCount = Seif.countOf(this, true)
        col.addView(p("Записей в ложном сейфе: $decoyCount"))
        // The threshold is three, so two entries still warn and three do not.
        if (decoyCount < 3) {
            col.addView(TextView(this).apply {
                text = "⚠ Пустой или почти пустой сейф выдаёт обманку: у настоящего человека там что-то " +
                    "лежит. Положи туда неважное, не явки и пароли, а так, мелочь для отвода глаз."
                setTextColor(Color.parseColor("#7A1F1F"))
                setBackgroundColor(Color.parseColor("#FDE8E8"))
                textSize = 14f
                setPadding(d(12), d(10), d(12), d(10))
            })
        }
        col.addView(btn("🕵 Липовый сейф: набей его своей легендой") {
            // Both flags are set before the redraw so it lists decoy entries under the banner.
            Seif.decoy = true; decoyEdit = true; showList()
        })
        col.addView(btn("🎲 Подбросить липовые «явки и пароли»") { seedDecoy() })
        col.addView(btn(if (liveness) "✅ Живой вход включён — выключить" else "⬜ Живой вход выключен — включить") {
            getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("liveness", !liveness).apply()
            // The preference is already saved as on, so without a sign liveness stays enabled
            // while the sign setup opens instead of a redraw.
            if (!liveness && !hasSecret) {
                Toast.makeText(this, "Сначала настрой тайный знак.", Toast.LENGTH_LONG).show()
                setupSign()
            } else showList()
        })
        // Covers the state left when setup above was abandoned: liveness on, no sign, entry still
        // works without it.
        if (liveness && !hasSecret) {
            col.addView(p("⚠ Знак ещё не настроен — пока вход без него. Нажми «Настроить тайный знак»."))
        }

        col.addView(space(12))
        val onlyOff = offlineOnly()
        col.addView(btn(if (onlyOff) "🛩 Вход только офлайн — выключить"
                        else "🛩 Вход только офлайн — включить") {
            getSharedPreferences("seif", Context.MODE_PRIVATE).edit().putBoolean("offline", !onlyOff).apply()
            // The toast uses the old value, so !onlyOff means offline entry was just turned on.
            Toast.makeText(this, if (!onlyOff)
                "Теперь сейф не откроется, пока включён интернет."
            else "Офлайн-вход выключен.", Toast.LENGTH_LONG).show()
            showList()
        })

        col.addView(btn("🧩 Разделить резерв на части (2 из 3)") { doSplit() })
        col.addView(btn("🧩 Собрать сейф из 2 частей") { leavingForWork = true; pickShareA.launch("*/*") })
        col.addView(btn("🛡 Как хранить самое важное") { securityTips() })

        // Поменять картинку-маску на свою или вернуть дефолтную.
        col.addView(space(12))
        col.addView(TextView(this).apply {
            text = "🙈 Спрятать сейф на виду"
            setTextColor(Color.parseColor("#14213D")); textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        col.addView(p("В любой момент нажми 🙈 в правом верхнем углу: вместо сейфа появится рабочий " +
            "калькулятор или твоя картинка. Чтобы вернуть сейф, нажми на экран и держи 2 секунды."))
        col.addView(btn("🙈 Спрятать сейчас") { showCover() })
        val hasCover = SeifMask.coverFile(this).exists()
        col.addView(btn(if (hasCover) "🖼 Сменить картинку-маску" else "🖼 Своя картинка вместо калькулятора") {
            // Set before launch, like the other pickers that leave for an external editor.
            leavingForWork = true; pickCover.launch("image/*")
        })
        if (hasCover) col.addView(btn("↩ Вернуть калькулятор вместо картинки") {
            SeifMask.removeCover(this); showList()
        })
        // Icon disguise is offered only where SeifMask reports it can switch.
        if (SeifMask.canSwitchIcon(this)) {
            col.addView(btn("🎭 Подменить значок и название на экране телефона") { chooseIcon() })
            col.addView(p("Сейф может выглядеть на экране телефона как «Калькулятор» или «Заметки»: " +
                "другое название и другая картинка."))
        }

        setContentView(scroll(col))
    }

    companion object

}
