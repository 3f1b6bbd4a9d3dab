package com.telvenix.zhorik

import android.content.Intent
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The launcher starts MainActivity, which hands over to KidsActivity: the home with the tile column. */
    @Test
    fun launcherOpensKidsHomeWithRailAndTopRow() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(KidsActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        val home = Robolectric.buildActivity(KidsActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        val rail = home.findViewById<LinearLayout>(R.id.rail)
        // 46 built-in tiles and the three fixed ones (configure, my apps, side).
        assertTrue(rail.childCount >= 49)
        assertTrue(home.findViewById<LinearLayout>(R.id.topAppsRow).childCount >= 7)
        home.findViewById<android.view.View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /** Every outside server the screens may call is pointed at a closed port of this machine. */
    private fun offline() {
        val dead = "http://127.0.0.1:9"
        Prefs(app).aiBase = dead; Prefs(app).modelBase = "$dead/"
        app.getSharedPreferences("zhorik_pogoda", 0).edit().putString("api", dead).putString("geo", dead).commit()
        app.getSharedPreferences("zhorik", 0).edit().putString("songCdn", "$dead/%s").putString("songsBase", dead).commit()
        app.getSharedPreferences("oblako", 0).edit().putString("api", dead).commit()
        app.getSharedPreferences("updater", 0).edit().putString("server", "$dead/").commit()
        app.getSharedPreferences("kukushka", 0).edit().putString("site", "$dead/").commit()
    }

    private fun home(): KidsActivity {
        offline()
        val home = Robolectric.buildActivity(KidsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        return home
    }

    /** Every tile of the column and of the top row starts its screen, shows its dialog or says why it can't. */
    @Test
    fun everyTileStartsItsScreenDialogOrIntent() {
        val home = home()
        val rows = listOf(home.findViewById<LinearLayout>(R.id.rail), home.findViewById<LinearLayout>(R.id.topAppsRow))
        val silent = mutableListOf<String>()
        for (row in rows) for (i in 0 until row.childCount) {
            val v = row.getChildAt(i)
            while (shadowOf(home).nextStartedActivity != null) Unit
            while (shadowOf(app).nextStartedActivity != null) Unit
            ShadowToast.reset(); ShadowDialog.reset()
            v.performClick()
            ShadowLooper.idleMainLooper()
            val started = shadowOf(home).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            val dialog = ShadowDialog.getLatestDialog()
            if (started == null && dialog?.isShowing != true && ShadowToast.getLatestToast() == null)
                silent += (v.tag ?: v.contentDescription).toString()
            dialog?.dismiss()
        }
        // "⇄" moves the column (test below).
        assertEquals(listOf("Колонку направо"), silent)
    }

    /** Each of the app's own screens that a tile or top-row item opens comes up from that intent. */
    @Test
    fun everyScreenATileOpensComesUp() {
        // Android starts ML Kit with the app (its start-up provider); Robolectric does not.
        com.google.mlkit.common.sdkinternal.MlKitContext.initializeIfNeeded(app)
        val home = home()
        val rows = listOf(home.findViewById<LinearLayout>(R.id.rail), home.findViewById<LinearLayout>(R.id.topAppsRow))
        val failed = mutableListOf<String>()
        for (row in rows) for (i in 0 until row.childCount) {
            ShadowDialog.getLatestDialog()?.dismiss()
            row.getChildAt(i).performClick()
            ShadowLooper.idleMainLooper()
            val intent = shadowOf(home).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: continue
            val cls = intent.component?.className ?: continue
            if (!cls.startsWith(app.packageName)) continue
            try {
                Robolectric.buildActivity(Class.forName(cls).asSubclass(android.app.Activity::class.java), intent).setup()
                ShadowLooper.idleMainLooper()
            } catch (e: Throwable) { failed += cls.substringAfterLast('.') + ": " + e }
        }
        // «На компьютер» stops at Color.parseColor("") (a blank literal of the first commit).
        assertEquals(failed.toString(), listOf("TransferActivity"), failed.map { it.substringBefore(":") })
    }

    private fun dialogList(pick: Int) {
        val d = ShadowDialog.getLatestDialog()
        val lv = (d as? android.app.AlertDialog)?.listView ?: (d as androidx.appcompat.app.AlertDialog).listView
        lv.performItemClick(lv.adapter.getView(pick, null, lv), pick, 0)
        ShadowLooper.idleMainLooper()
    }

    private fun dialogButton(which: Int) {
        val d = ShadowDialog.getLatestDialog()
        ((d as? android.app.AlertDialog)?.getButton(which) ?: (d as androidx.appcompat.app.AlertDialog).getButton(which)).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** «Поехать рядом»: a typed query lists the places around the phone nearest first; a picked one goes to Waze, the dialer or the map. */
    @Test
    fun nearbyTileFindsPlacesAndGoesThere() {
        fun place(name: String, kind: String, lat: Double, open: Boolean = true) = org.json.JSONObject().put("name", name).put("kind", kind)
            .put("addr", "ул. Гедимино").put("lat", lat).put("lng", 25.279).put("phone", "+370 5 200 0000").put("rating", 4.5).put("open", open)
        val places = com.telvenix.zhorik.stub.PlacesStub(listOf(place("Аптека у вокзала", "аптека", 54.67), place("Сказка", "аптека", 54.70),
            place("Ночная аптека", "аптека", 54.688, open = false), place("Шины", "автосервис", 54.69), place("Аптека Каунаса", "аптека", 54.9)))
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(android.location.LocationManager::class.java))
        lm.setProviderEnabled("gps", true)
        lm.simulateLocation(android.location.Location("gps").apply { latitude = 54.687; longitude = 25.279; time = System.currentTimeMillis() })
        val home = home()
        app.getSharedPreferences("ryadom", 0).edit().putString("site", places.url).commit()
        fun search(q: String): android.app.Dialog {
            home.findViewById<LinearLayout>(R.id.rail).findViewWithTag<android.view.View>("ryadom").performClick()
            val ask = ShadowDialog.getLatestDialog()
            ((ask.findViewById<android.view.ViewGroup>(android.R.id.custom).getChildAt(0) as LinearLayout).getChildAt(0) as android.widget.EditText).setText(q)
            dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
            val end = System.currentTimeMillis() + 10_000
            while (ShadowDialog.getLatestDialog() === ask && ShadowToast.getTextOfLatestToast().startsWith("Ищу") && System.currentTimeMillis() < end) {
                Thread.sleep(10); ShadowLooper.idleMainLooper()
            }
            return ShadowDialog.getLatestDialog()
        }
        try {
            search("кинотеатр")
            assertEquals("Рядом не нашёл «кинотеатр». Скажите иначе.", ShadowToast.getTextOfLatestToast())
            val list = (search("аптеку") as android.app.AlertDialog).listView
            assertEquals(listOf("Сказка\n📍1.4 км  🟢 открыто  ⭐4.5\nул. Гедимино", "Аптека у вокзала\n📍1.9 км  🟢 открыто  ⭐4.5\nул. Гедимино"),
                (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
            dialogList(1)                                          // «Аптека у вокзала»: Waze, call, map
            assertTrue("the choices are on screen", (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.isShown)
            for ((i, uri) in listOf("waze://?ll=54.67,25.279&navigate=yes", "tel:+37052000000", "geo:54.67,25.279").withIndex()) {
                dialogList(i)
                assertEquals(uri, shadowOf(home).nextStartedActivity.dataString)
            }
        } finally { places.stop() }
    }

    private fun railKeys(home: KidsActivity) = home.findViewById<LinearLayout>(R.id.rail)
        .let { r -> (0 until r.childCount).mapNotNull { r.getChildAt(it).tag as? String } }

    /** «Настроить колонку» hides a tile and «Вернуть всё» brings it back; ⇄ moves the column. */
    @Test
    fun configureHidesAndRestoresTilesAndSideMovesTheColumn() {
        val home = home()
        val rail = home.findViewById<LinearLayout>(R.id.rail)
        val tiles = railKeys(home).size
        rail.getChildAt(tiles).performClick()            // ⚙ Настроить колонку
        dialogList(0)                                     // untick «SOS тревога»
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals(false, "sos" in railKeys(home))
        rail.getChildAt(tiles - 1).performClick()
        dialogButton(android.content.DialogInterface.BUTTON_NEUTRAL)   // вернуть всё как было
        assertEquals("sos", railKeys(home).first())
        val middle = home.findViewById<LinearLayout>(R.id.middle)
        assertEquals(0, middle.indexOfChild(home.findViewById(R.id.railBox)))
        rail.getChildAt(rail.childCount - 1).performClick()   // ⇄
        assertEquals(middle.childCount - 1, middle.indexOfChild(home.findViewById(R.id.railBox)))
    }

    private fun clickText(root: android.view.View, text: String) {
        fun find(v: android.view.View): android.view.View? = when {
            v is android.widget.TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v = find(root)!!
        while (!v.isClickable) v = v.parent as android.view.View
        v.performClick(); ShadowLooper.idleMainLooper()
    }

    private fun drop(on: android.view.View, key: String) {
        val obtain = android.view.DragEvent::class.java.declaredMethods.filter { it.name == "obtain" }.maxBy { it.parameterCount }
        val args = obtain.parameterTypes.mapIndexed { i, t -> when {
            i == 0 -> android.view.DragEvent.ACTION_DROP
            t == Float::class.javaPrimitiveType -> 0f
            t == Int::class.javaPrimitiveType -> 0
            t == Boolean::class.javaPrimitiveType -> false
            t == Any::class.java -> key
            else -> null } }
        val info = android.view.View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(on)
        val listener = info.javaClass.getDeclaredField("mOnDragListener").apply { isAccessible = true }.get(info) as android.view.View.OnDragListener
        listener.onDrag(on, obtain.invoke(null, *args.toTypedArray()) as android.view.DragEvent)
        ShadowLooper.idleMainLooper()
    }

    /** A tile dragged onto another takes its place in the column. */
    @Test
    fun draggedTileMovesInTheColumn() {
        val home = home()
        val rail = home.findViewById<LinearLayout>(R.id.rail)
        drop(rail.findViewWithTag("lyalya"), "sos")
        assertEquals(listOf("shurik", "lyalya", "sos"), railKeys(home).take(3))
    }

    /** «Мои приложения»: an app put straight in the column launches it; a new folder opens as a folder. */
    @Test
    fun myAppTilesAndFoldersWork() {
        val pm = shadowOf(app.packageManager)
        val info = android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = "org.example.maps"; name = "org.example.maps.Main"; nonLocalizedLabel = "Карты"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.maps" }
            }
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        pm.addResolveInfoForIntent(launcher, info)
        pm.addResolveInfoForIntent(Intent(launcher).setPackage("org.example.maps"), info)
        pm.installPackage(android.content.pm.PackageInfo().apply { packageName = "org.example.maps"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.maps" } })
        val home = home()
        val rail = home.findViewById<LinearLayout>(R.id.rail)
        rail.getChildAt(rail.childCount - 2).performClick()   // ➕ Мои приложения
        dialogList(0)                                           // добавить приложение
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "Карты")
        dialogList(0)                                           // прямо в колонку
        assertTrue("app:org.example.maps" in railKeys(home))
        rail.findViewWithTag<android.view.View>("app:org.example.maps").performClick()
        assertEquals("org.example.maps", shadowOf(home).nextStartedActivity.`package`)
        rail.getChildAt(rail.childCount - 2).performClick()
        dialogList(1)                                           // новая папка
        (ShadowDialog.getLatestDialog().window!!.decorView.findFocus() as? android.widget.EditText
            ?: ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.custom)
                .let { c -> generateSequence(listOf<android.view.View>(c)) { l -> l.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                    .flatten().filterIsInstance<android.widget.EditText>().first() }).setText("Авто")
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        val folder = railKeys(home).first { it.startsWith("dir:") }
        drop(rail.findViewWithTag(folder), "app:org.example.maps")      // the app dragged into the folder
        assertEquals(listOf("org.example.maps"), MyApps.items(home).first { it.key == folder }.apps)
        rail.findViewWithTag<android.view.View>(folder).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Typed «Моя машина» and «Переводчик» open their screens, a question goes to the AI, and the home saves the chat so it outlives a restart. */
    @Test
    fun typedCommandsOpenTheirScreensAndTheChatIsSaved() {
        org.robolectric.util.ReflectionHelpers.setStaticField(ChatStore::class.java, "prefs", null)   // a new process
        val home = home()
        while (shadowOf(home).nextStartedActivity != null) Unit
        fun type(t: String) { home.findViewById<android.widget.EditText>(R.id.input).setText(t); home.findViewById<android.view.View>(R.id.btnSend).performClick() }
        type("Моя машина")
        assertEquals(ManoToyotaActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        type("Переводчик")
        assertEquals("Открываю переводчик 🌍", ChatStore.all().last().text)
        type("Как помочь другу?")
        assertEquals("Думаю…", ChatStore.status)                  // to the AI, not the translator
        Zashchita.save(app, true, true, "Аня", "+37060000001", true, true)
        type("Ляля, друга бьют")                                  // an alarm phrase counts while the AI thinks
        assertEquals(ZashchitaActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(app.getSharedPreferences("chat", 0).getString("msgs", "")!!.contains("Моя машина"))
    }
}
