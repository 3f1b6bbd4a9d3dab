/*
 * Keeps the user's shortcuts and folders as one JSON array in shared preferences, and builds the
 * dialogs and the top tile row that edit and show them. Every operation reads the whole list
 * through items, changes a copy and writes it back through save, so no list is cached in memory
 * and each dialog sees the latest stored state. Shortcut keys are "app:<package>" and folder keys
 * are "dir:<id>". The top row merges fixed tiles with folder tiles, orders and hides them through
 * two comma-separated preference strings, and redraws through fillTop after each change.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * «Мои приложения»: ярлыки и папки в колонке (хранятся в настройках) и верхнее меню плиток.
 * Если приложение удалили с планшета, его ярлык сам исчезает из списка.
 */
object MyApps {
    /**
     * A launchable app: its package name and the label shown in lists.
     */
    data class App(val pkg: String, val label: String)
    /**
     * One stored entry: key "app:<package>" is a single shortcut whose apps holds that package,
     * key "dir:<id>" is a folder; name is only set for folders.
     */
    data class Item(val key: String, val name: String, val apps: List<String>)

    /**
     * All data sits in one private preferences file; going through applicationContext gives the
     * same file whichever Activity calls.
     */
    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("zhorik", 0)

    /**
     * Parses the stored JSON on every call. Any malformed entry or missing "key" throws and makes
     * the whole result empty, not partial. Shortcuts whose first package no longer launches are
     * dropped, while folders are always kept, even when they are empty.
     */
    fun items(c: Context): List<Item> = try {
        val a = JSONArray(sp(c).getString("myApps", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // A missing "apps" array becomes an empty list, so such a shortcut fails the installed
            // check below and is dropped.
            val arr = o.optJSONArray("apps") ?: JSONArray()
            Item(o.getString("key"), o.optString("name"), (0 until arr.length()).map { j -> arr.getString(j) })
        }.filter { it.key.startsWith("dir:") || installed(c, it.apps.firstOrNull()) }   // авто-убираем удалённые
    } catch (_: Exception) { emptyList() }

    /**
     * Replaces the whole stored array with l; apply writes to disk in the background, but reads in
     * this process see the new value at once.
     */
    private fun save(c: Context, l: List<Item>) {
        val a = JSONArray()
        l.forEach { a.put(JSONObject().put("key", it.key).put("name", it.name).put("apps", JSONArray(it.apps))) }
        sp(c).edit().putString("myApps", a.toString()).apply()
    }

    /**
     * A package counts as installed only if it has a launch intent, so installed apps with no
     * launcher entry are treated as removed too.
     */
    private fun installed(c: Context, pkg: String?): Boolean =
        pkg != null && c.packageManager.getLaunchIntentForPackage(pkg) != null

    // ── все запускаемые установленные приложения ──
    fun allApps(c: Context): List<App> {
        // Lists every launcher activity and keeps the first entry per package. It leaves out this
        // app itself and sorts by lowercased label, so letter case doesn't split the order.
        val pm = c.packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(main, 0)
            .map { App(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .filter { it.pkg != c.packageName }
            .distinctBy { it.pkg }
            .sortedWith(LabelComparator())
    }

    /**
     * Falls back to the package name itself when the package can't be found, so a list never shows
     * an empty label.
     */
    fun label(c: Context, pkg: String): String {
        return try { val pm = c.packageManager; pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
        catch (_: Exception) { pkg }
    }

    /**
     * Gives null for a package that can't be found; ImageView then shows nothing, and folderIcon
     * skips that cell.
     */
    fun icon(c: Context, pkg: String): Drawable? = try { c.packageManager.getApplicationIcon(pkg) } catch (_: Exception) { null }

    fun launch(a: Activity, pkg: String) {
        val it = a.packageManager.getLaunchIntentForPackage(pkg)
        // No launch intent means the app is gone or has no launcher screen; the user gets a toast
        // instead of an exception.
        if (it == null) {
            Toast.makeText(a, "Приложение не найдено — может, его удалили.", Toast.LENGTH_LONG).show(); return
        }
        // NEW_TASK starts the app in its own task; any failure from startActivity is swallowed
        // silently.
        runCatching { a.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Иконка-сетка 2×2 из первых 4 приложений папки. */
    fun folderIcon(c: Context, it: Item, px: Int): Drawable {
        // Draws into a square px by px bitmap: first the rounded background, then up to four app
        // icons on top.
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        GradientDrawable().apply {
            cornerRadius = px * 0.28f; setColor(Color.parseColor("#DCE6F5"))
            setBounds(0, 0, px, px); draw(cv)
        }
        val pad = px * 0.10f
        // Three gaps of 10% leave room for two cells. For px=80: pad 8, cell (80−24)/2 = 28, so
        // the cells span 8–36 and 44–72 on each axis.
        val cell = (px - pad * 3) / 2
        it.apps.take(4).forEachIndexed { i, pkg ->
            icon(c, pkg)?.apply {
                // Index i gives column i%2 and row i/2: 0 is top-left, 1 top-right, 2 bottom-left
                // and 3 bottom-right; an app with no icon leaves its cell blank.
                val left = pad + (i % 2) * (cell + pad)
                val top = pad + (i / 2) * (cell + pad)
                setBounds(left.toInt(), top.toInt(), (left + cell).toInt(), (top + cell).toInt())
                draw(cv)
            }
        }
        return BitmapDrawable(c.resources, bmp)
    }

    // ── операции ──
    fun addToRail(c: Context, pkg: String) {
        // Reading through items already drops uninstalled shortcuts, so even the "already there"
        // branch saves to keep that cleanup.
        val l = items(c).toMutableList()
        if (l.any { it.key == "app:$pkg" }) { save(c, l); return }    // авто-уборка
        // The new shortcut goes last with an empty name; its label is looked up from the package
        // each time it is shown.
        l.add(Item("app:$pkg", "", listOf(pkg))); save(c, l)
    }
    fun newFolder(c: Context, name: String, pkgs: List<String> = emptyList()): String {
        // The key is "dir:" plus the current millisecond time in base 36; the folder is added at
        // the end of the list.
        val key = "dir:" + System.currentTimeMillis().toString(36)
        // A blank name becomes "Папка", and duplicate packages in pkgs are collapsed.
        save(c, items(c) + Item(key, name.trim().ifBlank { "Папка" }, pkgs.distinct()))
        return key
    }
    /**
     * Adds pkg to the matching folder only once, because distinct keeps the first position. It
     * also deletes any standalone shortcut for that package, so after this the app is no longer a
     * separate shortcut in the column.
     */
    fun addToFolder(c: Context, key: String, pkg: String) {
        save(c, items(c).mapNotNull { it ->
            when { it.key == key -> it.copy(apps = (it.apps + pkg).distinct()); it.key == "app:$pkg" -> null; else -> it }
        })
    }
    fun removeFromFolder(c: Context, key: String, pkg: String, toRail: Boolean) {
        // Folder lists are kept distinct, so removing one occurrence removes the package
        // completely.
        save(c, items(c).map { if (it.key == key) it.copy(apps = it.apps - pkg) else it })
        // addToRail runs after the save above, so it reads the folder without the app and then
        // appends the shortcut.
        if (toRail) addToRail(c, pkg)
    }
    fun rename(c: Context, key: String, name: String) {
        // A blank new name keeps the old one.
        save(c, items(c).map { if (it.key == key) it.copy(name = name.trim().ifBlank { it.name }) else it })
    }
    /**
     * Removing a folder drops it together with its list; the apps on the device are untouched.
     */
    fun remove(c: Context, key: String) { save(c, items(c).filter { it.key != key }) }

    // ── верхнее меню плиток ──
    private var pendingTop: String? = null      // режим «переставляет»: тап ставит плитку на место другой

    /**
     * One tile of the top row: a key used for ordering and hiding, an icon or an emoji fallback,
     * and the action a plain tap runs.
     */
    private class TopItem(val key: String, val label: String, val icon: Drawable?, val emoji: String,
                          val tap: () -> Unit)

    /**
     * Rebuilds the whole row from scratch each time it is called. Changes made from inside the row
     * end by posting another fillTop, so the rebuild runs after the current click or drag callback
     * returns. done is handed on to folder and menu actions, which call it after they change the
     * stored list.
     */
    fun fillTop(a: Activity, row: LinearLayout, done: () -> Unit) {
        row.removeAllViews()
        // все возможные плитки
        val builtin = mutableListOf(
            FillTopTile("photo", "Что это?", runCatching {
                // A missing asset makes open throw; runCatching turns that into a null icon, and
                // the card then shows the emoji instead.
                a.assets.open("rail/kamera.webp").use { BitmapDrawable(a.resources, BitmapFactory.decodeStream(it)) }
            }.getOrNull(), "📷", PhotoAskTap(a)),
            FillTopTile("doktor", "Medicus", a.getDrawable(R.drawable.icon_medicus), "", DoktorAskTap(a)),
            FillTopTile("shurik", "Шурик", a.getDrawable(R.drawable.face_shurik), "", ShurikTap(a)),
            FillTopTile("nastavnik", "Наставник", a.getDrawable(R.drawable.face_nastavnik), "", OpenTeacherPageTap(a)),
            FillTopTile("pesni", "Песни семьи", runCatching {
                a.assets.open("rail/songs.webp").use { BitmapDrawable(a.resources, BitmapFactory.decodeStream(it)) }
            }.getOrNull(), "🎵", OpenSongsPageTap(a)),
            FillTopTile("perevod", "Переводчик", runCatching {
                a.assets.open("rail/perevod.webp").use { BitmapDrawable(a.resources, BitmapFactory.decodeStream(it)) }
            }.getOrNull(), "🌍", OpenPerevodTap(a)),
            FillTopTile("pets", "Питомцы", runCatching {
                a.assets.open("rail/pets.webp").use { BitmapDrawable(a.resources, BitmapFactory.decodeStream(it)) }
            }.getOrNull(), "🐾", OpenPetsTap(a))
        )
        /**
         * Each folder becomes a tile keyed by its "dir:" key, with a 2×2 preview drawn at 80dp;
         * tapping it opens the folder dialog.
         */
        items(a).filter { it.key.startsWith("dir:") }.forEach { f ->
            builtin.add(FillTopTile(f.key, f.name, folderIcon(a, f, dp(a, 80)), "", OpenFolderTile(a, f, done)))
        }
        /**
         * Saved keys that match no tile, such as deleted folders, are skipped when the order is
         * applied below.
         */
        val order = sp(a).getString("topOrder", "")!!.split(',').filter { it.isNotBlank() }
        val hidden = sp(a).getString("topHidden", "")!!.split(',').filter { it.isNotBlank() }.toSet()
        /**
         * Visible tiles come in saved order first, then any tile missing from the saved order, in
         * builtin order. Example: order "shurik,photo" with doktor hidden gives shurik, photo,
         * then nastavnik, pesni and the rest.
         */
        val all = builtin.filter { it.key !in hidden }.let { avail -> order.mapNotNull { k -> avail.firstOrNull { it.key == k } } + avail.filter { it.key !in order } }
        /**
         * Shows the row's container and, when it is a horizontal scroll view, enables its
         * scrollbar.
         */
        row.parent?.let { (it as? View)?.visibility = View.VISIBLE; (it as? HorizontalScrollView)?.isHorizontalScrollBarEnabled = true }
        // карточки плиток: значок 40dp + подпись в одну строку
        all.forEach { ti ->
            val card = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(a, 3), 0, dp(a, 3), 0)
                tag = ti.key
                // The tile whose key is in pendingTop is drawn faded, marking it as the one
                // waiting to be moved.
                alpha = if (pendingTop == ti.key) 0.35f else 1f
            }
            // With an icon the card shows it at 40dp; otherwise the emoji sits on a rounded square
            // of the same size.
            if (ti.icon != null) {
                ImageView(a).apply { setImageDrawable(ti.icon) }
                    .also { card.addView(it, LinearLayout.LayoutParams(dp(a, 40), dp(a, 40))) }
            } else {
                TextView(a).apply {
                    text = ti.emoji; textSize = 26f; gravity = Gravity.CENTER
                    background = GradientDrawable().apply { cornerRadius = dp(a, 12).toFloat(); setColor(Color.parseColor("#DCE6F5")) }
                }.also { card.addView(it, LinearLayout.LayoutParams(dp(a, 40), dp(a, 40))) }
            }
            // Labels are one line and at most 64dp wide.
            card.addView(TextView(a).apply { text = ti.label; textSize = 10f; maxLines = 1
                gravity = Gravity.CENTER; setTextColor(ContextCompat.getColor(a, R.color.ink)); maxWidth = dp(a, 64) })
            card.isClickable = true; card.contentDescription = ti.label
            // While a move is pending, a tap places the pending tile at this tile's position
            // instead of running its action. With [A,B,C,D], moving D onto B gives [A,D,B,C].
            // Moving A onto C removes A first, then inserts at index 2, giving [B,C,A,D]: a
            // forward move lands just after the target.
            card.setOnClickListener {
                if (pendingTop != null) {
                    val move = pendingTop!!; pendingTop = null
                    val ol = all.map { it.key }.toMutableList()
                    val fi = ol.indexOf(move); val ti2 = ol.indexOf(ti.key)
                    if (fi >= 0 && ti2 >= 0 && fi != ti2) { ol.removeAt(fi); ol.add(ti2, move)
                        // Only visible keys are written, so hidden tiles lose their saved place
                        // and come back at the end when restored.
                        sp(a).edit().putString("topOrder", ol.joinToString(",")).apply() }
                    // The row is rebuilt even when nothing moved, which clears the faded tile.
                    row.post { fillTop(a, row, done) }
                } else ti.tap()
            }
            // долгое нажатие на плитку сразу начинает её перетаскивание
            card.setOnLongClickListener {
                // Starting a drag cancels any pending tap-to-move.
                pendingTop = null
                it.parent?.requestDisallowInterceptTouchEvent(true)     // не утаскивать строку прокруткой
                // The tile key travels as localState, which the drop branch reads back.
                it.startDragAndDrop(ClipData.newPlainText("app", ti.key), View.DragShadowBuilder(it), ti.key, 0); true
            }
            card.setOnDragListener { v, e ->
                when (e.action) {
                    // A card accepts only drags whose localState is the key of a tile in this row;
                    // other drags are refused for the whole gesture.
                    DragEvent.ACTION_DRAG_STARTED -> e.localState is String && all.any { it.key == e.localState }
                    DragEvent.ACTION_DRAG_ENTERED -> { v.alpha = 0.5f; true }
                    // ENDED reaches every card that accepted the drag, so all faded cards return
                    // to full opacity even when the drop lands elsewhere.
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { v.alpha = 1f; true }
                    DragEvent.ACTION_DROP -> {
                        v.alpha = 1f
                        val moveKey = e.localState as? String ?: return@setOnDragListener false
                        val ol = all.map { it.key }.toMutableList()
                        // The target index comes from the card's tag, which holds its key. The
                        // remove-then-insert rule is the same as for taps: dragging B onto D in
                        // [A,B,C,D] gives [A,C,D,B].
                        val fi = ol.indexOf(moveKey); val ti2 = ol.indexOf(v.tag as String)
                        if (fi >= 0 && ti2 >= 0 && fi != ti2) {
                            ol.removeAt(fi); ol.add(ti2, moveKey)
                            sp(a).edit().putString("topOrder", ol.joinToString(",")).apply()
                            // Dropping a tile on itself changes nothing and skips the rebuild.
                            row.post { fillTop(a, row, done) }
                        }
                        // Returning true reports the drop as handled whether or not the order
                        // changed.
                        true
                    }
                    else -> true
                }
            }
            row.addView(card)
        }
        // плитка «➕ Добавить» в конце ряда: меню добавления, скрытия и возврата плиток
        val addCard = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(a, 3), 0, dp(a, 3), 0)
        }
        addCard.addView(TextView(a).apply { text = "➕"; textSize = 24f; gravity = Gravity.CENTER
            background = GradientDrawable().apply { cornerRadius = dp(a, 12).toFloat(); setColor(Color.parseColor("#DCE6F5")) } },
            LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)))
        addCard.addView(TextView(a).apply { text = "Добавить"; textSize = 10f; maxLines = 1
            gravity = Gravity.CENTER; setTextColor(ContextCompat.getColor(a, R.color.ink)) })
        addCard.isClickable = true
        addCard.contentDescription = "Добавить приложение или папку"
        addCard.setOnClickListener {
            if (pendingTop != null) {  // тап по «+» = «поставить сюда»
                val move = pendingTop!!; pendingTop = null
                val ol = all.map { it.key }.toMutableList()
                // Moves the pending tile to the end of the visible tiles, just before the add
                // card.
                ol.remove(move); ol.add(move)
                sp(a).edit().putString("topOrder", ol.joinToString(",")).apply()
                row.post { fillTop(a, row, done) }; return@setOnClickListener
            }
            // Only hidden keys that still match an existing tile are counted; keys of deleted
            // folders never show up here.
            val present = builtin.filter { it.key in hidden }
            val ch = mutableListOf("➕ Добавить приложение или папку", "🙈 Убрать значки из панели")
            // The third choice exists only when something is hidden, so the else branch below
            // always means "restore".
            if (present.isNotEmpty()) ch.add("↩ Вернуть убранное (${present.size})")
            AlertDialog.Builder(a).setTitle("Верхнее меню")
                .setItems(ch.toTypedArray()) { _, which ->
                    when (which) {
                        // After the My Apps menu changes something, done runs and the row is
                        // rebuilt so new folders appear.
                        0 -> menu(a, RefillTopTile(done, a, row))
                        1 -> {
                            // All boxes start unchecked; checked indices map back to all by
                            // position.
                            val items = all.map { it.label }.toTypedArray()
                            val checked = BooleanArray(all.size)
                            AlertDialog.Builder(a).setTitle("Что убрать из панели")
                                .setMultiChoiceItems(items, checked) { _, i, isC -> checked[i] = isC }
                                .setPositiveButton("Убрать") { _, _ ->
                                    val toHide = all.filterIndexed { i, _ -> checked[i] }.map { it.key }
                                    // New keys are appended to the old hidden set; all excludes
                                    // hidden tiles, so no key is added twice.
                                    sp(a).edit().putString("topHidden", (hidden + toHide).joinToString(",")).apply()
                                    row.post { fillTop(a, row, done) }
                                }
                                .setNegativeButton("Отмена", null).show()
                        }
                        else -> {
                            val items = present.map { it.label }.toTypedArray()
                            // Every hidden tile starts checked, so confirming without changes
                            // restores them all.
                            val checked = BooleanArray(present.size) { true }
                            AlertDialog.Builder(a).setTitle("Что вернуть в меню")
                                .setMultiChoiceItems(items, checked) { _, i, isC -> checked[i] = isC }
                                .setPositiveButton("Вернуть") { _, _ ->
                                    val back = present.filterIndexed { i, _ -> checked[i] }.map { it.key }
                                    // Unchecked keys stay hidden, and stale keys of deleted
                                    // folders also stay in the string.
                                    sp(a).edit().putString("topHidden", (hidden - back.toSet()).joinToString(",")).apply()
                                    row.post { fillTop(a, row, done) }
                                }
                                .setNegativeButton("Отмена", null).show()
                        }
                    }
                }
                .setNegativeButton("Закрыть", null).show()
        }
        row.addView(addCard)
    }

    /**
     * Converts dp to pixels with the screen density and truncates; for example, 40dp at density
     * 2.0 gives 80 px.
     */
    private fun dp(c: Context, v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), c.resources.displayMetrics).toInt()

    /** Меню «Мои приложения»: добавить приложение, создать папку, убрать ярлык или папку. */
    fun menu(a: Activity, done: () -> Unit) {
        // The order of the choices matches the when branches below.
        val ch = arrayOf("📱 Добавить приложение", "📁 Новая папка (Авто, Магазины…)", "🗑 Убрать приложение или папку")
        AlertDialog.Builder(a).setTitle("Мои приложения")
            .setItems(ch) { _, which ->
                when (which) {
                    0 -> pickApp(a, "Какое приложение добавить?", picked = WhereAppPick(a, done))
                    // A new folder immediately starts the fill loop, so apps can be put into it
                    // right away.
                    1 -> askName(a, "Название папки", "", NewFolderNamed(a, done))
                    2 -> removeDialog(a, done)
                }
            }
            .setNegativeButton("Закрыть", null).show()
    }

    /** Куда положить выбранное приложение: прямо в колонку, в одну из папок или в новую папку. */
    internal fun where(a: Activity, app: App, done: () -> Unit) {
        val folders = items(a).filter { it.key.startsWith("dir:") }
        // Positions: 0 is the column, 1 to folders.size are the folders in stored order, and the
        // last is a new folder; i − 1 maps back into folders.
        val ch = listOf("➡ Прямо в колонку") +
            folders.map { "📁 В папку «${it.name}»" } + listOf("📁 В новую папку…")
        AlertDialog.Builder(a).setTitle(app.label).setItems(ch.toTypedArray()) { _, i ->
            val added = { Toast.makeText(a, "«${app.label}» добавлено", Toast.LENGTH_SHORT).show() }
            when {
                i == 0 -> { addToRail(a, app.pkg); done() }
                i <= folders.size -> { addToFolder(a, folders[i - 1].key, app.pkg); done() }
                else -> { val cb = NewFolderWithApp(a, app, done); askName(a, "Название папки", "", { n -> cb(n); added() }) }
            }
            // The toast appears once the app is stored; for a new folder, only after its name is
            // confirmed.
            if (i <= folders.size) added()
        }.show()
    }

    /** Добавление приложений в папку по одному, пока не нажато «Готово». */
    internal fun fillFolder(a: Activity, key: String, done: () -> Unit) {
        // Returns when the folder no longer exists. Each pick adds one app and opens the picker
        // again. "Готово", the picker's close button, ends the loop.
        val name = items(a).firstOrNull { it.key == key }?.name ?: return
        pickApp(a, "Что положить в «$name»?", "Готово", AddAppAndRefillFolder(a, key, done))
    }

    private fun askName(a: Activity, title: String, cur: String, cb: (String) -> Unit) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 8), dp(a, 20), 0) }
        val input = EditText(a).apply { setText(cur); hint = "Например: Авто"; setSingleLine(); textSize = 20f }
        box.addView(input)
        // готовые имена-подсказки: тап подставляет имя в поле
        val presets = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // Tapping a preset puts its name into the field.
        listOf("Авто", "Магазины", "Банки", "Связь").forEach { name ->
            presets.addView(TextView(a).apply {
                text = name; textSize = 14f
                setPadding(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8))
                background = GradientDrawable().apply {
                    cornerRadius = dp(a, 16).toFloat(); setColor(ContextCompat.getColor(a, R.color.panel)) }
                // Zero width with weight 1 gives the four preset chips equal shares of the row.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(dp(a, 2), dp(a, 8), dp(a, 2), 0) }
                gravity = Gravity.CENTER
                // Puts the cursor after the inserted name.
                setOnClickListener { input.setText(name); input.setSelection(name.length) }
            })
        }
        box.addView(presets)
        // cb gets the raw text; the callers trim it and handle blanks. Cancel calls nothing.
        AlertDialog.Builder(a).setTitle(title).setView(box)
            .setPositiveButton("Готово") { _, _ -> cb(input.text.toString()) }
            .setNegativeButton("Отмена", null).show()
    }

    /** Диалог выбора одного приложения со строкой поиска. */
    fun pickApp(a: Activity, title: String, close: String = "Отмена", picked: (App) -> Unit) {
        // The app list is read once per dialog; searching filters this snapshot.
        val apps = allApps(a)
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 12), dp(a, 4), dp(a, 12), 0) }
        val input = EditText(a).apply { hint = "Найти: Waze, Bite, LD…"; setSingleLine(); textSize = 18f }
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(a).apply {
            addView(list)
            // The fixed 420dp height keeps the dialog the same size while the list shrinks during
            // a search.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 420))
        }
        box.addView(input)
        box.addView(scroll)
        val dlg = AlertDialog.Builder(a).setTitle(title).setView(box)
            .setNegativeButton(close, null).create()
        // Each edit rebuilds the list from the snapshot, loading the icons again.
        input.addTextChangedListener(PickAppWatcher(list, apps, a, dlg, picked))
        // Fills the full list before the dialog is shown.
        pickAppFill(list, apps, a, dlg, picked, "")
        dlg.show()
    }

    // перестраивает список по строке поиска
    fun pickAppFill(list: LinearLayout, apps: List<App>, a: Activity, dlg: AlertDialog, picked: (App) -> Unit, q: String) {
        list.removeAllViews()
        // Matches the query anywhere in the label, ignoring case; a blank query shows every
        // app.
        apps.filter { q.isBlank() || it.label.contains(q, ignoreCase = true) }.forEach { app ->
            val line = row(a, icon(a, app.pkg), app.label)
            // The dialog is dismissed before picked runs, so picked can open dialogs of its
            // own.
            line.setOnClickListener { dlg.dismiss(); picked(app) }
            list.addView(line)
        }
    }

    private fun row(a: Activity, d: Drawable?, text: String): LinearLayout {
        val line = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 6), dp(a, 8), dp(a, 6), dp(a, 8))
            isClickable = true
        }
        val tv = TypedValue()
        // Resolves the theme's selectable background, so rows show the standard touch feedback.
        a.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        line.setBackgroundResource(tv.resourceId)
        line.addView(ImageView(a).apply { setImageDrawable(d) }, LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)))
        line.addView(TextView(a).apply {
            this.text = text; textSize = 18f
            setTextColor(ContextCompat.getColor(a, R.color.ink))
            setPadding(dp(a, 14), 0, 0, 0)
        })
        return line
    }

    /** Диалог «Что убрать из колонки?»: ярлыки и папки списком, тап — убрать. */
    private fun removeDialog(a: Activity, done: () -> Unit) {
        val items = items(a)
        if (items.isEmpty()) { Toast.makeText(a, "Пока нечего убирать.", Toast.LENGTH_SHORT).show(); return }
        // Folders show their name and app count; shortcuts show the app's current label. items has
        // already dropped shortcuts without an installed first package, so apps[0] exists.
        val labels = items.map { if (it.key.startsWith("dir:")) "📁 ${it.name} (${it.apps.size})" else label(a, it.apps[0]) }
        AlertDialog.Builder(a).setTitle("Что убрать из колонки?")
            .setItems(labels.toTypedArray()) { _, i ->
                remove(a, items[i].key); done(); Toast.makeText(a, "Убрано: ${labels[i]}", Toast.LENGTH_SHORT).show()
            }.setNegativeButton("Отмена", null).show()
    }

    /** Содержимое папки: тап — запустить (диалог закрывается), долгий тап — вынести в колонку
     *  или убрать из папки; ➕ — добавить, ✏️ — переименовать. */
    fun openFolder(a: Activity, key: String, done: () -> Unit) {
        // Reads the folder again on every call, so reopening after a change shows fresh contents;
        // returns silently if the folder is gone.
        val item = items(a).firstOrNull { it.key == key } ?: return
        val grid = GridLayout(a).apply { columnCount = 3; setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8)) }
        // "Add" picks an app, saves it and reopens this dialog; "Name" renames and calls done but
        // does not reopen.
        val dlg = AlertDialog.Builder(a).setTitle("📁 ${item.name}").setView(ScrollView(a).apply { addView(grid) })
            .setPositiveButton("➕ Добавить") { _, _ ->
                pickApp(a, "Что добавить в «${item.name}»?", picked = AddAppAndReopenFolder(a, key, done))
            }
            .setNeutralButton("✏️ Название") { _, _ ->
                askName(a, "Новое название", item.name, RenameFolder(a, key, done))
            }
            .setNegativeButton("Закрыть", null).create()
        // An empty folder shows a hint in place of the grid cells.
        if (item.apps.isEmpty()) grid.addView(TextView(a).apply {
            text = "Папка пустая — нажмите «➕ Добавить»."; textSize = 16f
            setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8)) })
        item.apps.forEach { pkg ->
            val cell = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(a, 4), dp(a, 8), dp(a, 4), dp(a, 8))
                // An undefined row spec lets cells flow into three columns; width 0 with column
                // weight 1 splits each row into equal parts.
                layoutParams = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 }
            }
            ImageView(a).apply { setImageDrawable(icon(a, pkg)) }
                .also { cell.addView(it, LinearLayout.LayoutParams(dp(a, 60), dp(a, 60))) }
            cell.addView(TextView(a).apply { text = label(a, pkg); textSize = 14f; gravity = Gravity.CENTER; maxLines = 2
                setTextColor(ContextCompat.getColor(a, R.color.ink)) })
            cell.isClickable = true
            // A tap closes the folder dialog before launching the app.
            cell.setOnClickListener { dlg.dismiss(); launch(a, pkg) }
            cell.setOnLongClickListener {
                // Choice 0 moves the app out to the column and choice 1 only removes it from the
                // folder; then this dialog is reopened so the grid shows the change.
                AlertDialog.Builder(a).setTitle(label(a, pkg)).setItems(
                    arrayOf<CharSequence>("➡ Вынести в колонку", "🗑 Убрать из папки")
                ) { _, which -> removeFromFolder(a, key, pkg, which == 0); dlg.dismiss(); done(); openFolder(a, key, done) }.show(); true
            }
            grid.addView(cell)
        }
        dlg.show()
    }

}
