/*
 * Keeps one square JPEG avatar in the app's private files directory and draws it into an
 * ImageView. save and saveAsset both overwrite that same file: save takes a gallery Uri and
 * downsamples, center-crops, scales it to 512 px and rotates it by EXIF, while saveAsset stretches
 * a bundled picture to 512 px. remove deletes the file. show decodes the file, or the asset
 * looks/base.jpg if the file is missing. It passes the bitmap through framed, which paints a
 * gradient ring with the photo inside a circle, and uses a launcher drawable on a round background
 * when nothing decodes.
 */
package com.telvenix.zhorik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.widget.ImageView

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileOutputStream

import kotlin.math.min

object Avatar {

    private const val SIZE = 512

    fun file(c: Context) = File(c.filesDir, "avatar.jpg")
    fun exists(c: Context) = file(c).exists()

    /** Сохраняет выбор из галереи: обрезка по центру в квадрат, масштаб, EXIF-поворот. */
    fun save(c: Context, uri: Uri) {
        val cr = c.contentResolver

        // This first pass only fills outWidth/outHeight and builds no bitmap, so a large photo
        // costs no memory here.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        var sample = 1
        // The sample doubles only while both halved sides stay at least 512, so the shorter side
        // never drops below SIZE: a 4000x3000 photo gets sample 4 (1000x750), because 8 would give
        // 500.
        while (opt.outWidth / (sample * 2) >= SIZE && opt.outHeight / (sample * 2) >= SIZE) sample *= 2

        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened again because the bounds pass consumed the first one.
        val src = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
            ?: throw Exception("не удалось открыть картинку")

        // A third stream is opened for EXIF. A missing tag, a mirrored orientation or any error
        // all give 0°.
        val rotation = try {
            cr.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) { 0f }

        // The crop offsets center the largest square. For 1000x750, side is 750, the x offset is
        // 125 and the scale is 512/750 ≈ 0.683.
        val side = min(src.width, src.height)
        val m = Matrix().apply {
            val s = SIZE.toFloat() / side
            setScale(s, s)
            // The rotation comes after the scale. Turning a square by a multiple of 90° keeps the
            // result at 512x512.
            if (rotation != 0f) postRotate(rotation)
        }
        val result = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2,
            side, side, m, true)
        FileOutputStream(file(c)).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // createBitmap can hand back the source itself, so it is recycled only when a new bitmap
        // was made.
        if (result !== src) src.recycle()
    }

    /** Есть ли в apk фирменные образы. */
    fun hasLooks(c: Context): Boolean = try {
        // The looks are judged present only by whether looks/looks.json opens. The stream is
        // closed at once.
        c.assets.open("looks/looks.json").close(); true
    } catch (e: Exception) { false }

    /** Кладёт фирменный образ как аватар. */
    fun saveAsset(c: Context, path: String) {
        val src = c.assets.open(path).use { BitmapFactory.decodeStream(it) }
            ?: throw Exception("нет картинки")
        // The picture is stretched to 512x512 without cropping, so a non-square asset changes
        // aspect.
        val out = Bitmap.createScaledBitmap(src, SIZE, SIZE, true)
        FileOutputStream(file(c)).use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    fun remove(c: Context) { file(c).delete() }

    /** Кольцо в фирменных цветах с кадрированным фото внутри. */
    fun framed(src: Bitmap): Bitmap {
        val size = 360
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); val c2 = size / 2f
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(),
                intArrayOf(0xFFF8E08A.toInt(), 0xFFC99A3A.toInt(),
                    0xFFF3D27A.toInt(), 0xFF9C7224.toInt()),
                floatArrayOf(0f, .4f, .65f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(c2, c2, c2, ring)
        // With size 360, the center is 180 and the photo radius is 180 − 27 = 153, which leaves a
        // 27 px gold band.
        val r = c2 - size * 0.075f
        val side = min(src.width, src.height)
        val crop = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val shader = BitmapShader(crop, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // The shader maps the cropped side onto 2r = 306 px and shifts it to (27, 27), so the
        // drawn circle shows the whole square crop.
        val m = Matrix(); val s = (2f * r) / side
        m.setScale(s, s); m.postTranslate(c2 - r, c2 - r)
        shader.setLocalMatrix(m); p.shader = shader
        c.drawCircle(c2, c2, r, p)
        val ln = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = size * 0.012f
            color = 0xAA6B4A12.toInt() }
        c.drawCircle(c2, c2, r, ln)
        // The outer line is inset by half the stroke (≈2.16 px) so it is not clipped at the bitmap
        // edge.
        c.drawCircle(c2, c2, c2 - ln.strokeWidth / 2f, ln)
        return b
    }

    /** Записывает аватар во вью. Есть фото — кадр с фото, нет — фирменная иконка. */
    fun show(c: Context, view: ImageView) {
        val f = file(c)
        // decodeFile gives null for an unreadable file, and asset errors also become null, which
        // leads to the icon branch.
        val photo = if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else
            try { c.assets.open("looks/base.jpg").use { BitmapFactory.decodeStream(it) } }
            catch (e: Exception) { null }
        if (photo != null) {
            view.setImageBitmap(framed(photo))
            // The photo branch clears the background and padding. The icon branch sets a
            // background but leaves the padding unchanged.
            view.background = null
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            view.setPadding(0, 0, 0, 0)
        } else {
            view.setImageResource(R.drawable.ic_launcher_fg)
            view.scaleType = ImageView.ScaleType.FIT_CENTER
            view.setBackgroundResource(R.drawable.round_brand)
        }
        view.clipToOutline = true
    }
}
