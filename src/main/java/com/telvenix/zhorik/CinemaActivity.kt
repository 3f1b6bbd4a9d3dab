package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

/**
 * 🎬 Кино на стене: фильм во весь экран для мода-проектора (альбомная
 * ориентация, экран не гаснет), звук — на выход, отмеченный ⭐ в модах.
 */
class CinemaActivity : Activity() {

    private lateinit var video: VideoView
    private lateinit var hint: TextView
    private var film: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        video = VideoView(this)
        hint = TextView(this).apply {
            text = "🎬 Нажми, чтобы выбрать фильм"; textSize = 22f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener { pick() }
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            addView(hint, FrameLayout.LayoutParams(-1, -1))
        })
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        video.setOnPreparedListener { mp ->
            // Звук — на выход, который пользователь сделал главным в «Модах».
            val out = ModsPrefs.outputs(this).firstOrNull { ModsPrefs.key(it) == ModsPrefs.saved(this) }
            if (out != null && Build.VERSION.SDK_INT >= 28) mp.setPreferredDevice(out)
            video.start()
        }
        video.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, "Этот фильм не открывается.", Toast.LENGTH_LONG).show()
            hint.visibility = View.VISIBLE
            true
        }
        film = savedInstanceState?.getParcelable("film")
        film?.let { play(it) } ?: pick()
    }

    override fun onSaveInstanceState(s: Bundle) { super.onSaveInstanceState(s); film?.let { s.putParcelable("film", it) } }

    private fun pick() {
        runCatching {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*"), 1)
        }.onFailure { Toast.makeText(this, "Не получилось открыть выбор фильма.", Toast.LENGTH_LONG).show() }
    }

    private fun play(u: Uri) {
        film = u
        hint.visibility = View.GONE
        video.setVideoURI(u)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val u = data?.data
        if (requestCode != 1) return
        if (resultCode == RESULT_OK && u != null) play(u)
        // Ничего не выбрали и фильма нет — закрываем.
        else if (film == null) finish()
    }

    companion object {
        fun open(a: Activity) = a.startActivity(Intent(a, CinemaActivity::class.java))
    }
}
