package com.telvenix.zhorik

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * «Мои песни»: песни Жоры (каталог Suno) и вкладка «📱 Телефон» (облако песен ☁ и музыка телефона).
 * Тап по строке играет список с этой песни дальше, ⭐ — в избранное, 📤 — поделиться.
 * Внизу — что играет: пауза / стоп.
 */
class SongsActivity : Activity() {
    data class Row(val id: String, val title: String)

    var shown: List<Row> = emptyList()
        private set
    private var phoneTab = false
    private lateinit var tabs: List<TextView>
    private lateinit var bar: LinearLayout
    private lateinit var barTitle: TextView
    private lateinit var barPlay: TextView

    private fun sp() = getSharedPreferences("songs", MODE_PRIVATE)
    private fun heard(): Set<String> = sp().getStringSet("heard", emptySet()) ?: emptySet()
    fun markHeard(id: String) { sp().edit().putStringSet("heard", heard() + id).apply() }
    fun label(r: Row): String = r.title

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun pill(t: String, size: Float = 18f, f: () -> Unit) = TextView(this).apply {
        text = t; textSize = size; setTextColor(0xFFFFFFFF.toInt()); gravity = Gravity.CENTER
        setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { f() }
    }

    val listAdapter = object : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(i: Int) = shown[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, old: View?, parent: ViewGroup?): View {
            val r = shown[i]
            val now = Player.hasTrack && (Player.playingId == r.id || "m:" + Player.current?.uri == r.id)
            val row = LinearLayout(this@SongsActivity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(this@SongsActivity).apply {
                text = (if (now) (if (Player.playing) "🔊 " else "⏸ ") else if (r.id !in heard()) "🆕 " else "") + label(r)
                textSize = 20f; setTextColor(if (now) 0xFFFFD27A.toInt() else 0xFFFFFFFF.toInt())
                setPadding(dp(8), dp(14), dp(8), dp(14))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (!r.id.startsWith("m:")) {
                val fav = r.id in Player.favs(this@SongsActivity)
                row.addView(pill(if (fav) "⭐" else "☆") { Player.setFav(this@SongsActivity, r.id, !fav); notifyDataSetChanged() })
            }
            row.addView(pill("📤") { SongShare.share(this@SongsActivity, label(r), r.id) })
            row.setOnClickListener { SongRowTap(now, this@SongsActivity, r)() }
            return row
        }
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        window.setBackgroundDrawable(ColorDrawable(0xFF14141A.toInt()))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(16), dp(12), dp(8)) }
        root.addView(TextView(this).apply { text = "🎵 Мои песни"; textSize = 28f; setTextColor(0xFFFFFFFF.toInt()) })
        val tabRow = LinearLayout(this)
        tabs = listOf(pill("🎵 Песни Жоры") { phoneTab = false; show() }, pill("📱 Телефон") {
            phoneTab = true
            if (!Player.canReadMedia(this)) requestPermissions(arrayOf(Player.mediaPermission()), 7)
            show()
        })
        for (t in tabs) tabRow.addView(t, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(tabRow)
        root.addView(ListView(this).apply { adapter = listAdapter }, LinearLayout.LayoutParams(-1, 0, 1f))
        bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(0xFF2A2A33.toInt()) }
        }
        barPlay = pill("⏸", 24f) { Player.toggle(this); syncBar() }
        barTitle = TextView(this).apply { textSize = 18f; setTextColor(0xFFFFFFFF.toInt()); maxLines = 1 }
        bar.addView(barPlay)
        bar.addView(barTitle, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(pill("⏹", 24f) { StopPlayerTap()(); syncBar() })
        root.addView(bar)
        setContentView(root)
        show()
        // Битые ссылки проверяются в фоне; список обновляется, только если что-то изменилось.
        Player.checkLinks(this) { show() }
    }

    override fun onResume() {
        super.onResume()
        Player.setOnChange { runOnUiThread { syncBar() } }
        syncBar()
    }

    override fun onPause() {
        Player.setOnChange { }
        super.onPause()
    }

    // Список вкладки: песни Жоры без скрытых и битых, или облако + музыка телефона.
    private fun show() {
        for ((i, t) in tabs.withIndex()) t.alpha = if ((i == 1) == phoneTab) 1f else 0.5f
        val off = Player.hidden(this) + Player.dead(this)
        shown = if (phoneTab) (Oblako.asPhoneSongs(this) + Player.phoneSongs(this)).map { Row(it.id, it.title) }
            else SunoLibrary.rows(this).mapNotNull { m -> m["suno_id"]?.takeIf { it !in off }?.let { Row(it, m["title"] ?: "") } }
        listAdapter.notifyDataSetChanged()
    }

    override fun onRequestPermissionsResult(rq: Int, p: Array<out String>, gr: IntArray) {
        super.onRequestPermissionsResult(rq, p, gr)
        if (rq == 7) show()
    }

    /** Панель «что играет» внизу. */
    fun syncBar() {
        bar.visibility = if (Player.hasTrack) View.VISIBLE else View.GONE
        barTitle.text = Player.title
        barPlay.text = if (Player.playing) "⏸" else "▶"
        listAdapter.notifyDataSetChanged()
    }
}
