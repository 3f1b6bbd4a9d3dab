/*
 * Shows one scrollable screen for the user's car, built entirely in code from the record that
 * ManoToyota.load returns. build() throws the views away and rebuilds them from scratch whenever
 * that record may have changed, so the screen keeps no copy of the data. Each path that edits the
 * record (the editor dialog, the logo picker and the icon menu) saves a modified copy through
 * ManoToyota.save and then calls build(). Tiles and dialogs hand work to other apps through
 * intents: dialer, mail, share sheet, browser, or another installed package. Failures of those
 * hand-offs are caught with runCatching, and some of them are reported with a toast.
 */
package com.telvenix.zhorik

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class ManoToyotaActivity : AppCompatActivity() {
    /**
     * Vertical container inside the ScrollView that holds all content. It is set in onCreate, and
     * the isInitialized check in onResume depends on that.
     */
    private lateinit var root: LinearLayout
    private val ACC = Color.parseColor("#F6CF63")
    private val BG = Color.parseColor("#0F0F13")
    private val PANEL = Color.parseColor("#1D1D24")
    private val INK = Color.parseColor("#F2F2F5")
    private val MUTED = Color.parseColor("#A9A9B6")
    /**
     * Converts dp to pixels and truncates the result. For example, at density 2.75, dp(14) = 38.5,
     * which becomes 38.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Private app storage location of the user-picked logo, written by pickLogo and read by
     * logoView.
     */
    private fun logoFile() = File(filesDir, "auto_logo.png")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Amice Care Auto + Medicus"
        // Bottom padding is larger than the other sides so that the final hint text clears the
        // screen edge when scrolled.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14),dp(14),dp(14),dp(30)); setBackgroundColor(BG) }
        setContentView(ScrollView(this).apply { setBackgroundColor(BG); addView(root) })
        build()
        // With no brand and no model the car counts as not yet added.
        val c = ManoToyota.load(this)
        // Posting defers the editor until the first layout pass, so the dialog opens over an
        // already drawn screen.
        if (c.brand.isBlank() && c.model.isBlank()) root.post { edit() }
    }

    /**
     * Rereads the stored car each time the activity returns to the foreground. On first launch
     * build() therefore runs twice, once from onCreate and once here.
     */
    override fun onResume() { super.onResume(); if (::root.isInitialized) build() }

    /**
     * Rebuilds every view from a freshly loaded record: the header, then a card (either an
     * invitation or the car's data), then the tile grid, then the hint text. The order of addView
     * calls is the on-screen order.
     */
    private fun build() {
        // Without clearing, every rebuild would append a second copy of the whole screen.
        root.removeAllViews()
        val c = ManoToyota.load(this)
        root.addView(ImageView(this).apply { setImageResource(R.drawable.amice_care_auto); adjustViewBounds=true; scaleType=ImageView.ScaleType.FIT_CENTER; layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(150)).apply{bottomMargin=dp(10)} })
        root.addView(LinearLayout(this).apply { orientation=LinearLayout.HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            addView(logoView(c), LinearLayout.LayoutParams(dp(64),dp(64)))
            // Weight 1 with zero width makes the title column take all the space left between the
            // 64dp logo and the pencil.
            addView(LinearLayout(this@ManoToyotaActivity).apply { orientation=LinearLayout.VERTICAL; setPadding(dp(12),0,0,0); addView(text("Amice Care Auto + Medicus",15f,MUTED)); addView(text(ManoToyota.title(c),24f,INK,true)) }, LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
            addView(TextView(this@ManoToyotaActivity).apply { text="✏"; setTextColor(ACC); setTextSize(TypedValue.COMPLEX_UNIT_SP,22f); setPadding(dp(10),dp(10),dp(10),dp(10)); setOnClickListener{edit()} }) })

        // Same "no car yet" test as in onCreate, so an empty record gets the invitation card
        // instead of the data card.
        if (c.brand.isBlank() && c.model.isBlank()) {
            root.addView(card().apply { addView(text("Добавьте свою машину",20f,INK,true)); addView(text("Любая марка и модель. Впишите данные — и помощник напомнит про ТО, страховку, техосмотр и смену шин.",14f,MUTED)); addView(btn("➕ Моя машина"){edit()}) })
        } else {
            root.addView(card().apply {
                // Срок подсвечивается, если до него меньше 15 дней (или он уже прошёл)
                fun row(name: String, d: String) { if (d.isNotBlank()) { val k = ManoToyota.daysTo(d); addView(text("$name: $d" + (k?.let { if(it>=0) " · осталось $it дн." else " · просрочено!" } ?: ""),14f,if((k ?: 99) in -9999..14)ACC else MUTED)) } }
                val kmLeft = ManoToyota.kmLeft(c); val next = ManoToyota.nextServiceDate(c)
                // A kmLeft of 0 or below shows the "service due" text. A null kmLeft adds no
                // suffix, and the line appears only once mileage is above 0.
                if (c.km>0) addView(text("Пробег: ${c.km} км" + (kmLeft?.let { if(it>0) " · до ТО ≈ $it км" else " · ТО пора!" } ?: ""),15f,INK))
                if (c.plate.isNotBlank()) addView(text("Номер: ${c.plate}",14f,MUTED))
                // The next service row appears only when nextServiceDate returns a non-blank
                // value.
                if (!next.isNullOrBlank()) row("Следующее ТО", next)
                row("Страховка",c.insurance); row("КАСКО",c.kasko); row("Техосмотр",c.ta)
            })
        }

        root.addView(GridLayout(this).apply {
            // Each tile has width 0 and column weight 1, so the three columns share the width
            // equally. The seven tiles fill two full rows plus one tile on the third.
            columnCount=3; setPadding(0,dp(10),0,0)
            // The local helper adds each tile to this grid in call order, so the order of the
            // tile(...) calls fixes where each tile sits.
            fun tile(emoji: String, name: String, onClick: () -> Unit) { addView(LinearLayout(this@ManoToyotaActivity).apply { orientation=LinearLayout.VERTICAL; gravity=Gravity.CENTER; setPadding(dp(6),dp(14),dp(6),dp(14)); background=GradientDrawable().apply{setColor(PANEL);cornerRadius=dp(16).toFloat()}; addView(TextView(this@ManoToyotaActivity).apply{text=emoji;setTextSize(TypedValue.COMPLEX_UNIT_SP,26f)}); addView(text(name,13f,INK).apply{gravity=Gravity.CENTER;setPadding(0,dp(6),0,0)}); setOnClickListener{onClick()}; layoutParams=GridLayout.LayoutParams().apply{width=0;columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);setMargins(dp(5),dp(5),dp(5),dp(5))} }) }
            tile("🔧","Сервис"){service()}; tile("💡","Значки на панели"){lights()}; tile("🛞","Шины"){tyres()}
            tile("🆘","Помощь на дороге"){help()}; tile("🖼","Логотип"){logoMenu()}; tile("🚗","Моя машина"){edit()}
            tile("🛫","Утренний\nосмотр"){medicus()}
        })

        root.addView(text("Скажите: «Жорик, моя машина», «запиши в сервис», «что значит лампочка». Данные хранятся только в вашем телефоне.",13f,MUTED).apply{setPadding(dp(4),dp(12),dp(4),0)})
    }

    /** Открывает Auto-Medicus, если он установлен; иначе предлагает скачать APK. */
    private fun medicus() {
        val pm = packageManager
        // A non-null launch intent means the other package is installed and has a launcher
        // activity. Otherwise the user is offered a download.
        val launch = pm.getLaunchIntentForPackage("com.telvenix.obd")
        if (launch != null) {
            // Any failure to start the other app is swallowed, and the method still returns
            // without showing the dialog.
            runCatching { startActivity(launch) }
            return
        }
        AlertDialog.Builder(this)
            .setTitle("🛫 Утренний осмотр · Auto-Medicus")
            .setMessage(
                "Утренний осмотр машины — как предполётная проверка у лётчиков. " +
                "Пока машина прогревается, одно нажатие: читаются все ошибки и показания, " +
                "и вы знаете — можно ехать или сначала разобраться.\n\n" +
                "Нужен недорогой OBD-адаптер в разъём под рулём. Искусственный Разум (ИИ) объяснит каждую ошибку простыми словами.\n\n" +
                "Программа ставится отдельно. Скачать сейчас?"
            )
            .setPositiveButton("Скачать") { _, _ ->
                runCatching {
                    // Opens the download address with ACTION_VIEW. The handling app, usually a
                    // browser, performs the download.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/zhorik/AvtoDoktor.apk")))
                }
                Toast.makeText(this, "Скачивается Auto-Medicus. Откройте файл из уведомления и нажмите «Установить».", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Позже", null)
            .show()
    }


    /**
     * Registered as a property initializer, because activity result launchers must be registered
     * before the activity is started. Any exception in the block is swallowed by runCatching,
     * leaving the previous logo in place.
     */
    private val pickLogo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            // A provider that returns no stream ends the block silently.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This first decode only reads the image size into opts and allocates no bitmap.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // Уменьшаем картинку степенью двойки, пока стороны больше 512 px
            var s = 1; while (opts.outWidth / s > 512 || opts.outHeight / s > 512) s *= 2
            // A null result means the bytes are not a decodable image, and nothing is saved.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s }) ?: return@runCatching
            // PNG is lossless, so the quality value is ignored for this format.
            logoFile().outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, it) }
            // The marker "custom" tells logoView to read logoFile(). The rest of the record is
            // reloaded, so no other fields change.
            ManoToyota.save(this, ManoToyota.load(this).copy(logo = "custom"))
            build(); Toast.makeText(this, "Логотип установлен.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Prefers the saved picture when the marker is "custom", the file exists and it decodes.
     * Otherwise it falls back to a text glyph in a gradient circle.
     */
    private fun logoView(c: ManoToyota.Car): View {
        if (c.logo == "custom" && logoFile().exists()) runCatching { BitmapFactory.decodeFile(logoFile().absolutePath) }.getOrNull()?.let {
            // The oval background plus the BACKGROUND outline provider and clipToOutline crop the
            // bitmap to a circle.
            return ImageView(this).apply { setImageBitmap(it); background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(PANEL) }; clipToOutline = true; outlineProvider = android.view.ViewOutlineProvider.BACKGROUND; scaleType = ImageView.ScaleType.CENTER_CROP }
        }
        // A stored emoji wins. Otherwise the first letter of the trimmed brand is upper-cased, for
        // example " bmw" gives "B". With a blank brand the fallback is a car emoji. A "custom"
        // marker whose file is missing also ends up here.
        val glyph = if (c.logo.isNotBlank() && c.logo != "custom") c.logo else (c.brand.trim().take(1).uppercase().ifBlank { "🚗" })
        // length counts UTF-16 units: "⭐" has length 1, while "🚗" is a surrogate pair with length
        // 2, so it gets 30sp.
        return TextView(this).apply { text = glyph; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#201A0E")); setTextSize(TypedValue.COMPLEX_UNIT_SP, if (glyph.length == 1) 28f else 30f); setTypeface(typeface, android.graphics.Typeface.BOLD); background = GradientDrawable().apply { shape = GradientDrawable.OVAL; colors = intArrayOf(Color.parseColor("#F6CF63"), Color.parseColor("#E8954F")); orientation = GradientDrawable.Orientation.TL_BR } }
    }

    /**
     * Picker icons. The index chosen in logoMenu maps straight into this list.
     */
    private val EMOJI = listOf("🚗","🚙","🏎","🛻","🚐","⭐","🛡","🦅","🦁","🐎","⚡","💎")
    private fun logoMenu() {
        // The handler maps each item by its position, so reordering this array requires changing
        // the when branches.
        AlertDialog.Builder(this).setTitle("🖼 Логотип машины").setItems(arrayOf("📷 Свой логотип (из галереи)","🔣 Выбрать значок","🔤 Буква марки")) { _, which ->
            when (which) {
                0 -> pickLogo.launch("image/*")
                1 -> AlertDialog.Builder(this).setTitle("Выберите значок").setItems(EMOJI.toTypedArray()) { _, i -> ManoToyota.save(this, ManoToyota.load(this).copy(logo = EMOJI[i])); build() }.show()
                // Clearing the logo makes logoView fall back to the brand letter. Any saved logo
                // file stays on disk.
                2 -> { ManoToyota.save(this, ManoToyota.load(this).copy(logo = "")); build() }
            }
        }.setNegativeButton("Закрыть", null).show()
    }

    private fun service() {
        val c = ManoToyota.load(this)
        // Without any contact the only useful action is to open the editor.
        if (c.servicePhone.isBlank() && c.serviceMail.isBlank()) {
            AlertDialog.Builder(this).setTitle("🔧 Ваш сервис").setMessage("Впишите телефон и почту вашего автосервиса — тогда записаться можно будет в один тап.").setPositiveButton("Вписать сервис"){_,_->edit()}.setNegativeButton("Отмена",null).show()
            return
        }
        // Each label is paired with its action, so the index that the dialog passes back selects
        // the matching action even when one contact is missing.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (c.servicePhone.isNotBlank()) items.add(("📞 Позвонить в сервис" + if (c.serviceName.isNotBlank()) " (${c.serviceName})" else "") to { call(c.servicePhone) })
        if (c.serviceMail.isNotBlank()) items.add("✉️ Записаться на ТО письмом" to { book("Запись на ТО", c.serviceMail, "Хочу записаться на ТО.\nЖелаемая дата и время: \nЧто беспокоит: ") })
        AlertDialog.Builder(this).setTitle("🔧 Сервис").setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }.setNegativeButton("Закрыть", null).show()
    }

    private fun tyres() = AlertDialog.Builder(this).setTitle("🛞 Шины").setMessage(ManoToyota.tyreNote() + "\n\nЖорик напомнит про смену шин заранее (1 ноября и 31 марта).").setPositiveButton("OK",null).show()

    private fun lights() {
        val ll = LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16),dp(8),dp(16),0)}
        // An entry with blank text is drawn as an accent-coloured section header. Other entries
        // show a bold title followed by muted explanatory text.
        for ((title, text) in ManoToyota.lights) {
            if (text.isBlank()) ll.addView(text(title,15f,ACC,true).apply{setPadding(0,dp(12),0,dp(4))})
            else { ll.addView(text(title,15f,INK,true).apply{setPadding(0,dp(6),0,0)}); ll.addView(text(text,13f,MUTED)) }
        }
        AlertDialog.Builder(this).setTitle("💡 Значки на панели").setView(ScrollView(this).apply{addView(ll)}).setPositiveButton("Понятно",null).show()
    }
    private fun help() {
        val items = arrayOf("📞 112 — экстренная служба","📍 Отправить своё место близкому","🔧 Позвонить в свой сервис")
        AlertDialog.Builder(this).setTitle("🆘 Помощь на дороге").setItems(items) { _, i ->
            val car = ManoToyota.load(this)
            when (i) {
                0 -> call("112")
                1 -> sendPlace()
                2 -> { if (car.servicePhone.isNotBlank()) call(car.servicePhone) else Toast.makeText(this, "Впишите телефон сервиса в «Моя машина».", Toast.LENGTH_LONG).show() }
            }
        }.setNegativeButton("Закрыть", null).show()
    }
    private fun sendPlace() {
        // Any exception from Sos.lastKnown is treated the same as having no location.
        val loc = runCatching { Sos.lastKnown(this) }.getOrNull()
        if (loc == null) { Toast.makeText(this, "Не вижу, где вы. Включите геолокацию.", Toast.LENGTH_LONG).show(); return }
        val txt = "Я здесь: https://maps.google.com/?q=${loc.latitude},${loc.longitude}"
        // The chooser lets the user pick any app that accepts plain text.
        runCatching { startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, txt), "Отправить место")) }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call. Spaces are
     * removed, for example "12 34" becomes "1234". A failure is returned, but no caller checks it.
     */
    private fun call(phone: String) = runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}"))) }.map { Unit }

    /**
     * Appends the car's title and any non-empty plate, VIN and mileage to the body. Blank or zero
     * fields are skipped, so the service gets only known details.
     */
    private fun book(subject: String, to: String, body: String) {
        val c = ManoToyota.load(this)
        val text = buildString { append(body); append("\n\nМашина: " + ManoToyota.title(c))
            if (c.plate.isNotBlank()) append("\nНомер: " + c.plate)
            if (c.vin.isNotBlank()) append("\nVIN: " + c.vin)
            if (c.km > 0) append("\nПробег: " + c.km + " км") }
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and if none exists the
        // failure shows a toast.
        runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to")).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)) }
            .onFailure { Toast.makeText(this, "Не нашёл почтовое приложение.", Toast.LENGTH_LONG).show() }
    }

    /**
     * Each call to f appends its field to the form, so the order of the calls below is the order
     * of the fields on screen. Numeric fields holding 0 are shown empty, so the hint is visible.
     */
    private fun edit() {
        val c = ManoToyota.load(this)
        val ll = LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16),dp(8),dp(16),0)}
        fun f(label: String, value: String, num: Boolean = false): EditText {
            val e=EditText(this).apply{hint=label;setText(value);setTextColor(INK);setHintTextColor(MUTED); if(num)inputType=android.text.InputType.TYPE_CLASS_NUMBER};ll.addView(e);return e }
        ll.addView(text("Машина",12f,MUTED).apply{setPadding(0,dp(10),0,0)})
        val brand = f("Марка (напр. Toyota, BMW, Škoda)", c.brand)
        val model = f("Модель (напр. Corolla)", c.model)
        val year = f("Год", c.year, true)
        val plate = f("Гос. номер", c.plate)
        val vin = f("VIN (по желанию)", c.vin)
        ll.addView(text("Пробег и ТО",12f,MUTED).apply{setPadding(0,dp(10),0,0)})
        val km = f("Текущий пробег, км", if (c.km>0) c.km.toString() else "", true)
        val lkm = f("Пробег на последнем ТО, км", if (c.lastServiceKm>0) c.lastServiceKm.toString() else "", true)
        val ldate = f("Дата последнего ТО (ГГГГ-ММ-ДД)", c.lastServiceDate)
        val interval = f("Межсервисный интервал, км", c.intervalKm.toString(), true)
        ll.addView(text("Сроки (ГГГГ-ММ-ДД)",12f,MUTED).apply{setPadding(0,dp(10),0,0)})
        val ins = f("Страховка (ОСАГО) до", c.insurance)
        val kasko = f("КАСКО до", c.kasko)
        val ta = f("Техосмотр до", c.ta)
        ll.addView(text("Мой автосервис (чтобы записываться в один тап)",12f,MUTED).apply{setPadding(0,dp(10),0,0)})
        val sName = f("Название сервиса", c.serviceName)
        val sPhone = f("Телефон сервиса", c.servicePhone)
        val sMail  = f("Почта сервиса",  c.serviceMail)
        AlertDialog.Builder(this, R.style.Theme_Zhorik_CarDialog).setTitle("🚗 Моя машина").setView(ScrollView(this).apply{addView(ll)})
            .setPositiveButton("Сохранить"){_,_->
                ManoToyota.save(this, c.copy(brand=brand.text.toString().trim(), model=model.text.toString().trim(), plate=plate.text.toString().trim(), vin=vin.text.toString().trim(), year=year.text.toString().trim(), km=km.text.toString().toIntOrNull()?:0, lastServiceKm=lkm.text.toString().toIntOrNull()?:0, lastServiceDate=ldate.text.toString().trim(), intervalKm=interval.text.toString().toIntOrNull()?.takeIf{it>0}?:15000, insurance=ins.text.toString().trim(), kasko=kasko.text.toString().trim(), ta=ta.text.toString().trim(), serviceName=sName.text.toString().trim(), servicePhone=sPhone.text.toString().trim(), serviceMail=sMail.text.toString().trim()))
                build()
            }.setNegativeButton("Отмена",null).show()
    }

    /**
     * Besides returning the card, each call first adds a 12dp spacer to root, so card() must be
     * called just before the card itself is added to root.
     */
    private fun card()=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16),dp(14),dp(16),dp(14));background=GradientDrawable().apply{setColor(PANEL);cornerRadius=dp(18).toFloat()};root.addView(android.view.View(this@ManoToyotaActivity),LinearLayout.LayoutParams(1,dp(12)))}
    /**
     * Shared label factory. Sizes are in sp, so they follow the system font-size setting.
     */
    private fun text(t:String,sp:Float,color:Int,bold:Boolean=false)=TextView(this).apply{text=t;setTextColor(color);setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);if(bold)setTypeface(typeface,android.graphics.Typeface.BOLD)}
    /**
     * Full-width accent button with a 10dp top margin, used for the call to action on the
     * empty-car card.
     */
    private fun btn(t:String,f:()->Unit)=TextView(this).apply{text=t;gravity=Gravity.CENTER;setTextColor(Color.parseColor("#201A0E"));setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);setTypeface(typeface,android.graphics.Typeface.BOLD);setPadding(dp(16),dp(12),dp(16),dp(12));background=GradientDrawable().apply{cornerRadius=dp(12).toFloat();setColor(ACC)};layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(10)};setOnClickListener{f()}}
}
