/*
 * Shows a 360° panorama from the intent's data URI in a full-screen GLSurfaceView drawn by
 * PanoRenderer, with a share button placed over its bottom end corner. The "video" extra picks the
 * mode: for video a MediaPlayer is built when the renderer hands over its SurfaceTexture, for a
 * photo a background thread decodes a downscaled bitmap and passes it through the renderer's
 * pending field. One-finger drags change the renderer's yaw and pitch and pinches change its fov;
 * the GL thread reads these volatile fields on every frame. Pause and resume are forwarded to both
 * the GL view and the player.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/** Просмотр панорамы 360°: фото или видео в сфере, перетаскивание + зум. */
class Pano360ViewActivity : Activity() {

    private lateinit var gl: GLSurfaceView
    private lateinit var r: PanoRenderer
    private lateinit var scale: ScaleGestureDetector
    /**
     * Last touch position, so each move event becomes a delta from the previous one.
     */
    private var lx = 0f
    private var ly = 0f
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val isVideo = intent.getBooleanExtra("video", false)
        // Without a URI there is nothing to show, so the activity closes before any GL view is
        // created.
        if (uri == null) { finish(); return }

        r = PanoRenderer(isVideo)
        gl = GLSurfaceView(this).apply {
            setEGLContextClientVersion(2)
            setRenderer(r)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        }
        scale = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Dividing by scaleFactor narrows the view when the fingers spread, which zooms
                // in: fov 75 with factor 1.25 gives 60. The result is kept between 35 and 100
                // degrees.
                r.fov = (r.fov / d.scaleFactor).coerceIn(35f, 100f)
                return true
            }
        })

        val root = FrameLayout(this).apply { addView(gl, ViewGroup.LayoutParams(-1, -1)) }
        val btn = TextView(this).apply {
            text = "📤 Поделиться"; textSize = 16f; setTextColor(0xFFFFFFFF.toInt())
            setPadding(28, 18, 28, 18)
            background = GradientDrawable().apply { cornerRadius = 30f; setColor(0xAA000000.toInt()) }
            setOnClickListener {
                // The read-permission flag lets the chosen app open the same content URI.
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType(if (isVideo) "video/*" else "image/*")
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Поделиться панорамой 360°"))
            }
        }
        root.addView(btn, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM)
            .apply { setMargins(0, 0, 32, 48) })
        setContentView(root)

        if (isVideo) {
            // The renderer calls this on the GL thread from onSurfaceCreated, which runs again
            // after the context is recreated, so any earlier player is released and a new one is
            // bound to the fresh SurfaceTexture.
            r.onSurface = { st ->
                runCatching { player?.release() }; player = null
                val mp = MediaPlayer()
                runCatching {
                    // If any setup step throws, the half-built player is released, and the toast
                    // is posted to the UI thread because this code runs on the GL thread.
                    player = mp.apply {
                        setDataSource(this@Pano360ViewActivity, uri)
                        setSurface(Surface(st))
                        isLooping = true
                        setOnPreparedListener { it.start() }
                        prepareAsync()
                    }
                }.onFailure { runCatching { mp.release() }; runOnUiThread { Toast.makeText(this, "Не удалось открыть видео.", Toast.LENGTH_LONG).show() } }
            }
        } else {
            // Decoding runs off the UI thread and the renderer uploads pending on its next frame;
            // if decoding fails, a toast is shown and the activity closes.
            Thread {
                val bmp = loadBitmap(uri)
                if (bmp == null) { runOnUiThread { Toast.makeText(this, "Не удалось открыть снимок.", Toast.LENGTH_LONG).show(); finish() }; return@Thread }
                r.pending = bmp
            }.start()
        }
    }

    /**
     * Two passes: the first reads only the bounds, the second decodes with a power-of-two
     * inSampleSize that keeps the width at most 4096. Example: 10000 px wide gives 10000, 5000,
     * 2500, so sample is 4. Any exception gives null.
     */
    private fun loadBitmap(uri: Uri): Bitmap? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        var sample = 1
        while (opts.outWidth / sample > 4096) sample *= 2
        BitmapFactory.Options().let { o2 -> o2.inSampleSize = sample;
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) } }
    }.getOrNull()

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scale.onTouchEvent(e)
        // Only single-pointer events rotate the view; during a pinch the stored position still
        // follows the pointer, so lifting one finger does not make the view jump.
        if (e.pointerCount == 1) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lx = e.x; ly = e.y }
                MotionEvent.ACTION_MOVE -> {
                    // Degrees per pixel grow with fov, so dragging feels the same at any zoom: at
                    // fov 75 k is 0.125 and a 100 px drag turns 12.5 degrees. Pitch stays within
                    // ±85 degrees.
                    val k = r.fov / 600f
                    r.yaw -= (e.x - lx) * k
                    r.pitch = (r.pitch - (e.y - ly) * k).coerceIn(-85f, 85f)
                    lx = e.x; ly = e.y
                }
            }
        } else { lx = e.x; ly = e.y }
        return true
    }

    override fun onPause() { super.onPause(); gl.onPause(); player?.pause() }
    override fun onResume() { super.onResume(); gl.onResume(); player?.start() }
    override fun onDestroy() { super.onDestroy(); runCatching { player?.release() }; player = null }
}
