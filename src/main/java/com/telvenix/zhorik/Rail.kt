/*
 * Builds and runs a vertical column of launcher tiles: a fixed list of built-in tiles plus the
 * user's own apps and folders, ordered, filtered and placed on the left or right from shared
 * preferences. build() draws the column and stores a lambda of itself so refresh() can redraw it
 * later. It wires taps, long presses and drag-and-drop, which rewrite the saved key order and then
 * post a rebuild. order() merges the saved keys with the current tiles, slots new built-ins next
 * to their neighbours and drops hidden keys. Dialog helpers pin clock widgets, pick a calculator,
 * and open or download companion apps; refresh() does nothing until build() has run once.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

import androidx.core.content.ContextCompat

/**
 * A singleton, so last and pendingRail live for the whole process and are shared by every activity
 * that calls build().
 */
object Rail {

// Called by refresh() to redraw the rail.
private var last: (() -> Unit)? = null

// Key of the tile picked up by a long press, waiting for a tap on its new place.
private var pendingRail: String? = null

// Rail pictograms drawn from assets/rail/<key>.webp. Tiles without one keep
// their live draw or the emoji glyph. Decoded once and cached; a missing file
// gives null.
private val railCache = HashMap<String, Drawable?>()
/**
 * getOrPut treats a stored null as absent, so a key with no asset file is looked up again on every
 * call; only successful decodes are reused.
 */
private fun railIcon(a: Activity, key: String): Drawable? =
    railCache.getOrPut(key) {
        try {
            // use closes the asset stream whether or not decoding succeeds.
            a.assets.open("rail/$key.webp").use {
                BitmapDrawable(a.resources, BitmapFactory.decodeStream(it))
            }
        } catch (_: Exception) {
            null
        }
    }

/**
 * List order is the default rail order, and order() uses it to place built-ins missing from a
 * saved order. Keys are persisted in preferences, so changing a key loses that tile's saved
 * position and hidden state. An icon starting with "@" names a drawable in tileView; anything else
 * is shown as a text glyph.
 */
private val tiles = listOf(
    Tile("sos", "🆘", "SOS\nтревога", act = SosTile),
    Tile("shurik", "@face_shurik", "Шурик", act = ShurikTile),
    Tile("lyalya", "@face_lyalya", "Ляля", act = SayShurik),
    Tile("songs", "🎵", "Музыка", act = StartSongs),
    Tile("karaoke", "🎤", "Караоке", act = KaraokeTile),
    Tile("health", "\u231A", "Часы и\nздоровье", act = HealthTile),
    Tile("mods", "🧩", "Моды", act = ModsTile),
    Tile("igra", "🎮", "Игра:\nНикола", act = NikolaTile),
    Tile("pano360", "📷", "Камера\n360°", act = Pano360Tile),
    Tile("kino", "🎬", "Кино на\nстене", act = CinemaTile),
    Tile("nashi", "📲", "Наши\nприложения", act = OurAppsTile),
    Tile("zashchita", "@lyalya_shield", "Ляля\nзащитница", act = ZashchitaTile),
    Tile("diktofon", "\uD83C\uDF99", "Диктофон", act = DiktofonTile),
    Tile("pogoda", "\u2601", "Погода\nи часы", act = WeatherTile),
    Tile("ryadom", "📍", "Поехать\nрядом", act = RyadomTile),
    Tile("les", "🌲", "Я в\nлесу", act = LesTile),
    Tile("docs", "🪪", "Мои\nдокументы", act = SeifTile),
    Tile("chasy", "\uD83D\uDD70", "Часы\nна экран", act = PinWeatherTile),
    Tile("kukushka", "🐦", "Кукушка\nна обои", act = KukushkaTile),
    Tile("oboi", "🌌", "Живые\nобои 4D", act = OboiTile),
    Tile("phone", "📞", "Позвонить", act = PhoneBookTile),
    Tile("callrec", "🔴", "Запись\nзвонков", act = CallRecMenu),
    Tile("calc", "🧮", "Калькулятор", act = OpenCalc),
    Tile("okna", "▦", "Окна\nрядом", act = OpenOkna),
    Tile("oknaapps", "🪟", "Окна\nприложений", act = ShowWindows),
    Tile("adfree", "🚫", "Без рекламы", act = ShowAdFree),
    Tile("vpn", "\uD83D\uDEE1", "VPN", act = ShowVpn),
    Tile("lost", "🔎", "Найди\nтелефон", act = SetupLost),
    Tile("fav", "\u2B50", "Избранное", act = HandleFavorites),
    Tile("radio", "🎻", "Цыганское радио", act = SayTsyganskoeRadio),
    Tile("kanal", "📺", "Цыганский канал", act = SayTsyganskiyChannel),
    Tile("zello", "📻", "Рация", act = SayZello),
    Tile("manotoyota", "🚗", "Моя\nмашина", act = StartManoToyota),
    Tile("spasenie", "🐾", "Спасти\nживотное", act = WebSpasenie),
    Tile("kameshki", "🪨", "Камешки питомцев", act = WebMemoryStones),
    Tile("derevca", "🌳", "Деревца памяти", act = WebPamyat),
    Tile("kabinet", "\uD83D\uDC87\u200D\u2640\uFE0F", "Кабинет мастера", act = StartKabinet),
    Tile("inbox", "📥", "Шурику", act = StartInbox),
    Tile("kamera", "📷", "Камера", act = OpenKameraPhoto),
    Tile("video", "🎥", "Видео", act = OpenKameraVideo),
    Tile("doc", "📄", "Документ", act = OpenKameraDoc),
    Tile("qr", "🔳", "QR-код", act = OpenKameraQr),
    Tile("pc", "💻", "На компьютер", act = StartTransfer),
    Tile("raskraski", "🎨", "Раскраски", act = WebRaskraski),
    Tile("roditeli", "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67", "Родителям", act = WebRoditelyam),
    Tile("obnova", "⟳", "Обновить\nЖорика", act = CheckUpdateTile))

// Applications of ours Zhorik offers: open if installed, download if not.
internal data class OurApp(val name: String, val pkg: String, val url: String)

/**
 * The entry whose pkg equals the running package is left out of the dialog. The text after the
 * first space in name is used in the download toast.
 */
internal val ours = listOf(
    OurApp("🧑 Жорик", "com.telvenix.zhorik", "https://apps.example/zhorik/Zhorik.apk"),
    OurApp("👩 Люси", "com.telvenix.lucy", "https://apps.example/zhorik/Lucy.apk"),
    OurApp("🌸 Ляля-спасительница", "com.telvenix.lyalya", "https://apps.example/zhorik/Lyalya.apk"),
    OurApp("🌌 Живые обои 4D", "com.telvenix.oboi", "https://apps.example/oboi/ZhivyeOboi4D.apk"),
    OurApp("🌍 Перевод", "com.telvenix.perevod", "https://apps.example/zhorik/Perevod.apk"),
    OurApp("🚗 АвтоДоктор", "com.telvenix.obd", "https://apps.example/zhorik/AvtoDoktor.apk"),
    OurApp("🎮 Никола на Марсе (игра)", "com.telvenix.nikola", "https://apps.example/zhorik/Nikola.apk"),
)

// Long toast; blank text shows nothing.
internal fun say(a: Activity, t: String) {
    if (t.isNotBlank()) Toast.makeText(a, t, Toast.LENGTH_LONG).show()
}

// Our other applications in a dialog. Anything not installed is offered to
// download.
internal fun ourApps(a: Activity) {
    // Install state is checked once, when the dialog opens, so the label can go stale if an app is
    // installed while the dialog is showing.
    val open = ours.filter { it.pkg != a.packageName }
    val labels = open.map { o ->
        o.name + if (a.packageManager.getLaunchIntentForPackage(o.pkg) != null) "  — открыть" else "  — скачать"
    }.toTypedArray<CharSequence>()
    // The first item pins a clock widget.
    val items = arrayOf<CharSequence>("🚗 Часы с глазками и погодой — на экран") + labels
    // Item 0 is the widget entry, so app rows are shifted by one: tapping item 3 opens open[2].
    AlertDialog.Builder(a)
        .setTitle("📲 Наши приложения")
        .setItems(items) { _, i ->
            if (i == 0) pinWeather(a) else openOur(a, open[i - 1])
        }
        .setNeutralButton("Все на сайте") { _, _ -> web(a, "https://apps.example/zhorik/") }
        .setNegativeButton("Закрыть", null)
        .show()
}

internal fun openOur(a: Activity, o: OurApp) {
    // A null launch intent is treated as "not installed" and sends the user to the download url
    // instead.
    val launch = a.packageManager.getLaunchIntentForPackage(o.pkg)
    try {
        if (launch != null) {
            a.startActivity(launch)
        } else {
            // The browser downloads the APK; the system offers to install it.
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.url)))
            // substringAfter(' ') drops the emoji prefix, so "👩 Люси" becomes "Люси"; a name with
            // no space would be shown whole.
            say(a, "Скачивается «${o.name.substringAfter(' ')}». Откройте файл из уведомления и нажмите «Установить».")
        }
    } catch (_: Exception) {
        // Also covers the case where no activity can handle the view intent.
        say(a, "Не получилось открыть.")
    }
}

// Clock widgets offered for pinning to the home screen.
private val weatherWidgetNames = listOf(
    "🐦 Часы с кукушкой — на обои (ку-ку каждый час)",
    "🐦 Часы с кукушкой — маленький виджет",
    "🌍 Никола в образах — 41 образ",
    "🚗 Никола — часы с глазками и погодой",
    "⏰ Живые часики — лицо по погоде",
    "\uD83D\uDD70 Sense — белые переливные часы",
    "🥈 Серебро — чёрные карточки, белые цифры",
    "🥇 Золото — чёрный с золотом",
    "📅 Sense с прогнозом на 5 дней",
)
/**
 * With canPin false the && short-circuits, so manager!! is never evaluated. runCatching turns any
 * exception into false. Any false result shows manual instructions for adding the widget instead
 * of the system prompt.
 */
private fun pinWidget(canPin: Boolean, activity: Activity, manager: AppWidgetManager?, c: Class<*>) {
    val ask = canPin && runCatching {
        manager!!.requestPinAppWidget(ComponentName(activity, c), null, null)
    }.getOrDefault(false)
    say(activity, if (ask)
        "Сейчас телефон спросит, куда поставить часы. Нажмите «Добавить»."
    else
        "Удержите палец на пустом месте экрана → «Виджеты» → «Жорик».")
}

// Lets the user pick a clock: -1 opens the cuckoo wallpaper, -2 pins the
// cuckoo widget, anything else pins ClockWidget.ALL at that index.
internal fun pinWeather(a: Activity) {
    // A failure to get the manager yields null, which makes canPin false and leads every choice to
    // the manual instructions.
    val m = runCatching { AppWidgetManager.getInstance(a) }.getOrNull()
    val canPin = m?.isRequestPinAppWidgetSupported == true
    // The index table maps dialog rows to actions and must keep the same length and order as
    // weatherWidgetNames. For example, row 2 maps to 6 and pins ClockWidget.ALL[6], and row 5 maps
    // to 0.
    AlertDialog.Builder(a)
        .setTitle("Какие часы поставить на экран?")
        .setItems(weatherWidgetNames.toTypedArray<CharSequence>()) { _, i ->
            when (val w = intArrayOf(-1, -2, 6, 4, 5, 0, 1, 2, 3)[i]) {
        -1 -> a.startActivity(Intent(a, KukushkaActivity::class.java))
        -2 -> pinWidget(canPin, a, m, KukushkaWidget::class.java)
        else -> pinWidget(canPin, a, m, ClockWidget.ALL[w].first)
            }
        }
        .setNegativeButton("Закрыть", null).show()
}

// All calculators on the phone (system and makers', several languages).
private fun calcs(c: Context): List<Pair<String, String>> {
    val pm = c.packageManager
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val re = Regex("калькул|calcul|kalkul|skaičiuot", RegexOption.IGNORE_CASE)
    // Lists every launcher activity and keeps those whose label or package name matches the regex,
    // so a calculator with a localized label is still found by its package name. distinctBy keeps
    // one entry per package, and the result is sorted by label.
    return pm.queryIntentActivities(main, 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { re.containsMatchIn(it.second) || re.containsMatchIn(it.first) }
        .distinctBy { it.first }.sortedBy { it.second }.sortedWith(PriorityComparator())
}

private fun calcPkg(c: Context): String? {
    // A saved package is reused only while MyApps.icon still returns an icon for it; otherwise the
    // choice is made again.
    val saved = sp(c).getString("calcPkg", null)
    if (saved != null && MyApps.icon(c, saved) != null) return saved
    // Auto-picks only when exactly one calculator matches. Zero or several give null, and openCalc
    // then shows the list or the not-found toast.
    return calcs(c).singleOrNull()?.first
}

// Opens the remembered calculator, or asks which one and remembers the choice.
internal fun openCalc(a: Activity) {
    // The return inside let leaves openCalc after launching, so the dialog is skipped.
    calcPkg(a)?.let { MyApps.launch(a, it); return }
    val list = calcs(a)
    if (list.isEmpty()) { say(a, "Калькулятор на телефоне не нашёлся."); return }
    // Labels get a maker suffix for packages under the com.sec. or com.samsung. prefixes.
    AlertDialog.Builder(a)
        .setTitle("Какой калькулятор открывать?")
        .setItems(list.map { it.second + if (it.first.startsWith("com.sec.") || it.first.startsWith("com.samsung.")) " (Samsung)" else "" }.toTypedArray<CharSequence>()) { _, i ->
            sp(a).edit().putString("calcPkg", list[i].first).apply(); refresh()
            MyApps.launch(a, list[i].first)
        }
        .setNegativeButton("Отмена", null).show()
}

// Opens url in WebActivity.
internal fun web(a: Activity, url: String) = WebActivity.open(a, url)

/**
 * Every rail setting lives in this one preference file; the application context keeps the file
 * independent of the calling activity.
 */
private fun sp(c: Context) = c.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)

/**
 * last is set by build(), so calls made before the first build do nothing.
 */
fun refresh() { last?.invoke() }

// My apps and folders as rail tiles.
private fun mine(a: Activity) = MyApps.items(a).map { item ->
    if (item.key.startsWith("dir:")) {
        // Folder tiles have keys starting with "dir:". Their icon comes from MyApps.folderIcon on
        // every build, so it follows the folder's contents.
        Tile(item.key, "", item.name, FolderIconLoader(item), OpenFolderAction(item))
    } else {
        // A non-folder item is expected to hold at least one package, and only the first one is
        // used.
        val pkg = item.apps[0]
        Tile(item.key, "", MyApps.label(a, pkg), IconLoader(pkg), LaunchAction(pkg))
    }
}

// The window tiles are only shown in Zhorik itself.
private fun all(a: Activity) = (tiles + mine(a)).filter {
    (it.key != "okna" && it.key != "oknaapps") || a.packageName == "com.telvenix.zhorik"
}

private fun order(a: Activity): List<Tile> {
    val s = sp(a)
    // An empty stored string splits to a single blank entry, which the filter removes, giving an
    // empty list.
    var raw: List<String> = s.getString("railOrder", "")!!
        .split(',').filter { it.isNotBlank() }
    // One-time move of «songs» right after «lyalya» in a saved order.
    if (!s.getBoolean("songsAfterLyalya", false)) {
        // The flag is set even when either key is missing, so this move is attempted at most once
        // per install.
        if ("songs" in raw && "lyalya" in raw) {
            val clean = raw.filter { it != "songs" }.toMutableList()
            // Example: [sos, songs, shurik, lyalya] becomes [sos, shurik, lyalya] and then [sos,
            // shurik, lyalya, songs].
            clean.add(clean.indexOf("lyalya") + 1, "songs")
            saveOrder(a, clean)
            raw = clean
        }
        s.edit().putBoolean("songsAfterLyalya", true).apply()
    }
    val shown = all(a)
    // If a key appears twice, mapOf keeps the last tile given for it.
    val byKey = mapOf(*shown.map { it.key to it }.toTypedArray())
    // Saved keys with no current tile, such as removed apps, are dropped here but stay in the
    // stored string until the order is saved again.
    val saved = raw.mapNotNull { byKey[it] }.toMutableList()
    // Built-in tiles missing from the saved order are inserted right after the
    // nearest earlier built-in tile that is in it, or at the start.
    for ((i, t) in tiles.withIndex()) {
        // Same window-tile rule as all(); tiles already in the saved order are skipped.
        if (!((t.key != "okna" && t.key != "oknaapps") || a.packageName == "com.telvenix.zhorik")
            || saved.any { it.key == t.key }) continue
        // Example: with saved [sos, lyalya], shurik's nearest earlier saved tile is sos, so it
        // goes in at 1, giving [sos, shurik, lyalya]. Because the loop runs forward, tiles
        // inserted earlier serve as anchors for later ones; an empty saved order therefore
        // rebuilds the full built-in order.
        val forebear = tiles.take(i).lastOrNull { old -> saved.any { it.key == old.key } }
        val at = if (forebear != null) saved.indexOfFirst { it.key == forebear.key } + 1 else 0
        saved.add(at, t)
    }
    val hid = hidden(a)
    // App and folder tiles not yet in the saved order are appended in MyApps.items order.
    val rest = shown.filter { t -> saved.none { it.key == t.key } }
    // Hidden tiles are dropped from the result. When a move saves keys taken from this result,
    // hidden keys leave railOrder, and if shown again they are re-placed by the rules above.
    return (saved + rest).filter { it.key !in hid }
}

private fun hidden(c: Context) =
    sp(c).getString("railHidden", "")!!.split(',').filter { it.isNotBlank() }.toSet()
private fun saveHidden(c: Context, s: Set<String>) =
    sp(c).edit().putString("railHidden", s.joinToString(",")).apply()
private fun saveOrder(c: Context, keys: List<String>) =
    sp(c).edit().putString("railOrder", keys.joinToString(",")).apply()
/**
 * Defaults to the left side.
 */
fun onRight(c: Context) = sp(c).getBoolean("railRight", false)

// Choosing which tiles appear and which don't.
private fun configure(a: Activity, done: () -> Unit) {
    // Unlike order(), includes hidden tiles and uses the default order, so every tile can be
    // ticked.
    val list = all(a)
    val hid = hidden(a).toMutableSet()
    // An emoji prefix is added only for glyph icons; "@" resource icons and the empty icons of app
    // tiles give the label alone, with line breaks turned into spaces.
    val labels = list.map { (if (it.icon.isNotEmpty() && !it.icon.startsWith("@")) it.icon + " " else "") + it.label.replace('\n', ' ') }.toTypedArray<CharSequence>()
    val checked = BooleanArray(list.size) { list[it].key !in hid }
    AlertDialog.Builder(a)
        .setTitle("Что показывать в колонке")
        .setMultiChoiceItems(labels, checked) { _, i, on ->
            val k = list[i].key
            // Changes stay in memory until «Готово»; «Отмена» discards them.
            if (on) hid.remove(k) else hid.add(k)
        }
        .setPositiveButton("Готово") { _, _ -> saveHidden(a, hid); done() }
        // Resets hidden tiles, the order and the side.
        .setNeutralButton("Вернуть всё как было") { _, _ ->
            saveHidden(a, emptySet())
            // Removing railOrder makes order() fall back to the built-in order followed by the
            // user's apps; the songsAfterLyalya flag is kept.
            sp(a).edit().remove("railOrder").putBoolean("railRight", false).apply()
            Toast.makeText(a, "Колонка вернулась на место", Toast.LENGTH_SHORT).show()
            done()
        }
        .setNegativeButton("Отмена", null)
        .show()
}

// Draws the rail from the tile order saved on the phone.
fun build(a: Activity, rail: LinearLayout, railBox: View, middle: LinearLayout) {
    // Holds this activity and these views weakly, so refresh() redraws this exact rail until another
    // build() replaces the lambda or the activity is destroyed.
    val wa = WeakReference(a); val wr = WeakReference(rail)
    val wb = WeakReference(railBox); val wm = WeakReference(middle)
    last = {
        val la = wa.get(); val lr = wr.get(); val lb = wb.get(); val lm = wm.get()
        if (la != null && !la.isDestroyed && lr != null && lb != null && lm != null) build(la, lr, lb, lm)
    }
    val dp = DpToPx(a)
    // Put the rail on the chosen side of the middle row.
    middle.removeView(railBox); if (onRight(a)) middle.addView(railBox) else middle.addView(railBox, 0)
    (railBox.layoutParams as LinearLayout.LayoutParams).apply {
        // The 8dp gap always faces the middle content.
        marginEnd = if (onRight(a)) 0 else dp(8)
        marginStart = if (onRight(a)) dp(8) else 0
    }
    rail.removeAllViews()
    // list is computed once per build, and i is each tile's index in it, which the drop logic uses
    // to tell the drag direction.
    val list = order(a); list.forEachIndexed { i, t ->
        val v = tileView(a, dp, t.icon, t.label, t.key == "songs", t.draw?.invoke(a) ?: railIcon(a, t.key))
        // The tag holds the key, which the drop listener reads to find the target tile.
        v.tag = t.key
        // The tile waiting to be moved is dimmed.
        v.alpha = if (pendingRail == t.key) 0.35f else 1f
        // A tap launches the tile, or, while a tile is waiting to be moved,
        // puts that tile in this one's place.
        v.setOnClickListener {
            val pick = pendingRail
            if (pick == null) { t.act(a); return@setOnClickListener }
            pendingRail = null
            val keys = order(a).map { it.key }.toMutableList()
            // Example: keys [a, b, c, d] with b pending and d tapped: removing index 1 gives [a,
            // c, d], and inserting at 3 gives [a, c, d, b].
            val from = keys.indexOf(pick); val to = keys.indexOf(t.key)
            if (from >= 0 && to >= 0 && from != to) {
                keys.removeAt(from); keys.add(to, pick); saveOrder(a, keys)
            }
            // The rebuild is posted so the views are not replaced while this click is still being
            // handled.
            rail.post { build(a, rail, railBox, middle) }
        }
        // A long press starts dragging the tile.
        v.setOnLongClickListener {
            // Starting a drag cancels any pending tap-to-move.
            pendingRail = null
            // Stops the scrolling parent from taking over the gesture as the drag begins.
            v.parent?.requestDisallowInterceptTouchEvent(true)
            // The key goes in localState, which the drop handler reads; the clip data carries the
            // same key as plain text.
            v.startDragAndDrop(ClipData.newPlainText("tile", t.key),
                View.DragShadowBuilder(v), t.key, 0)
            true
        }
        // Dropping a tile here moves it to this tile's place.
        v.setOnDragListener { dv, ev ->
            when (ev.action) {
                DragEvent.ACTION_DRAG_ENTERED -> dv.alpha = 0.5f
                DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED ->
                    dv.alpha = 1f
                DragEvent.ACTION_DROP -> {
                    dv.alpha = 1f
                    // localState is null for drags started outside this activity, and those drops
                    // are refused.
                    val key = (ev.localState as? String) ?: return@setOnDragListener false
                    // Dropping an app on a folder tile puts it INTO the
                    // folder instead of moving the tile. The folder stays
                    // where it is.
                    if (key.startsWith("app:")
                        && (dv.tag as String).startsWith("dir:")) {
                        // The "app:" prefix is removed to get the package name handed to the
                        // folder.
                        MyApps.addToFolder(a, dv.tag as String, key.removePrefix("app:"))
                        Toast.makeText(a, "Положено в папку «${t.label}»", Toast.LENGTH_SHORT).show()
                        rail.post { build(a, rail, railBox, middle) }
                        return@setOnDragListener true
                    }
                    // Dropping a tile on itself changes nothing.
                    if (key != dv.tag) {
                        val keys = order(a).map { it.key }.toMutableList()
                        keys.remove(key)
                        // Example: in [a, b, c, d], dragging a (index 0) onto c (i = 2) leaves [b,
                        // c, d] with c at 1. Since i is greater than a's index, to becomes 2,
                        // giving [b, c, a, d]. Dragging down lands after the target, and dragging
                        // up lands before it. If the target is not found, the key goes to the end.
                        var to = keys.indexOf(dv.tag as String)
                        if (to < 0) to = keys.size
                        else if (i > list.indexOfFirst { it.key == key }) to += 1
                        keys.add(to, key)
                        saveOrder(a, keys)
                        // rebuild after the drop event has been handled
                        rail.post { build(a, rail, railBox, middle) }
                    }
                }
            }
            // Returning true, including for ACTION_DRAG_STARTED, is what makes this view receive
            // the later drag and drop events.
            true
        }
        rail.addView(v)
    }
    // A tile for setting up the tiles, always at the end of the rail.
    val cogView = tileView(a, dp, "\u2699", "Настроить\nколонку")
    // The done callback rebuilds with the same views once settings are saved or reset.
    cogView.setOnClickListener { configure(a) { build(a, rail, railBox, middle) } }
    rail.addView(cogView)
    // Opens the menu of my own applications.
    val plus = tileView(a, dp, "➕", "Мои\nприложения",
        false, railIcon(a, "moi"))
    plus.setOnClickListener { MyApps.menu(a, RefreshRail) }
    rail.addView(plus)
    // ⇄ moves the rail to the other side.
    val sideView = tileView(a, dp, "⇄", if (onRight(a)) "Колонку налево" else "Колонку направо")
    sideView.setOnClickListener {
        // Toggles the side and rebuilds right away, because the click does not replace this view's
        // own listener mid-event in a way that matters here.
        sp(a).edit().putBoolean("railRight", !onRight(a)).apply()
        build(a, rail, railBox, middle)
    }
    rail.addView(sideView)
    // Fill the top apps row if this screen has one.
    a.findViewById<LinearLayout>(R.id.topAppsRow)?.let { MyApps.fillTop(a, it, RefreshRailLater) }
}

/**
 * Returns a rounded card with an icon above a bold label of at most two lines; callers attach
 * listeners and add it to the rail.
 */
private fun tileView(a: Activity, dp: (Int) -> Int, icon: String, label: String, red: Boolean = false, iconDraw: Drawable? = null): LinearLayout {
    val panel = LinearLayout(a)
    panel.orientation = LinearLayout.VERTICAL; panel.gravity = Gravity.CENTER
    panel.background = GradientDrawable().apply {
        // red selects the brand colour and white label text; other tiles use the panel and ink
        // colours.
        cornerRadius = dp(18).toFloat(); setColor(ContextCompat.getColor(a, if (red) R.color.brand else R.color.panel)) }
    panel.elevation = dp(2).toFloat()
    panel.setPadding(dp(4), dp(10), dp(4), dp(10))
    panel.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, dp(4), 0, dp(4)) }
    // A drawable wins over the icon string; both image paths use a 52dp square.
    if (iconDraw != null) {
        panel.addView(ImageView(a).apply { setImageDrawable(iconDraw); scaleType = ImageView.ScaleType.FIT_CENTER },
            LinearLayout.LayoutParams(dp(52), dp(52)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    } else if (icon.startsWith("@")) {
        // An "@" icon names a drawable resource.
        val heroIcon = when (icon) {
            "@face_shurik" -> R.drawable.face_shurik
            "@lyalya_shield" -> R.drawable.lyalya_shield
            "@toyota_hero" -> R.drawable.toyota_hero
            else -> R.drawable.face_lyalya }
        // Unknown "@" names fall back to face_lyalya.
        panel.addView(ImageView(a).apply { setImageResource(heroIcon); scaleType = ImageView.ScaleType.FIT_CENTER },
            LinearLayout.LayoutParams(dp(52), dp(52)).apply { gravity = Gravity.CENTER_HORIZONTAL })
    } else {
        // Glyph icons are drawn as 30sp text; app tiles with no drawable get an empty text view
        // here.
        panel.addView(TextView(a).apply { text = icon; textSize = 30f; gravity = Gravity.CENTER })
    }
    panel.addView(TextView(a).apply {
        text = label; textSize = 12f; gravity = Gravity.CENTER; maxLines = 2
        setTextColor(if (red) 0xFFFFFFFF.toInt() else ContextCompat.getColor(a, R.color.ink))
        setTypeface(typeface, Typeface.BOLD) })
    // Focusable, with the label as contentDescription, so the card can be reached and read out by
    // accessibility services.
    panel.isClickable = true; panel.isFocusable = true
    panel.contentDescription = label
    return panel
}

/**
 * draw is invoked on every build, so a live icon reflects the current state; act receives the
 * activity the rail was built in.
 */
private data class Tile(
    val key: String,        // stable ID for saving the order
    val icon: String,
    val label: String,
    // a live icon, e.g. for my-apps tiles
    val draw: ((Activity) -> Drawable?)? = null,
    val act: (Activity) -> Unit
)

}
