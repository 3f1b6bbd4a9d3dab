/*
 * Handles two spoken commands about the phone's gallery through MediaStore: describe the newest
 * photo, or copy the newest photo or video into a named folder. isCommand tells whether text
 * matches either pattern. handle checks read permission, then tries SAVE before WHAT-style
 * description. Both paths find the newest item with latest and latestFrom, which skip the app's
 * own copies. Saving goes through folderName and copy; describing shrinks the photo, encodes it as
 * Base64 JPEG and passes it to Brain.askPhoto. Every reply, success or failure, goes out through
 * the say callback.
 */
package com.telvenix.zhorik

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat

/**
 * Снимки и видео глазами Жорика.
 *
 * 1) «Что на фото / что я сфоткал / посмотри фото / что на последнем снимке» —
 *    берёт ПОСЛЕДНЕЕ фото из галереи и описывает его через Brain.askPhoto.
 *    Снимок перед отправкой уменьшается до ~1280px, чтобы не гонять мегабайты.
 *
 * 2) «Сохрани последнее фото в папку X» — копирует последнее фото/видео
 *    в Pictures/Жорик/<имя> (видео — в Movies/Жорик/<имя>).
 *
 * Без разрешения READ_MEDIA_IMAGES (Android 13+) или READ_EXTERNAL_STORAGE
 * (ниже) только просит открыть приложение.
 */
object Snimki {

    // «что на фото / посмотри фото / что я сфоткал»
    private val WHAT = Regex(
        "(?<!\\p{L})(что (на|у меня на|на этом|на последнем) (фото|снимке|картинке|видео)|что я (сфотографировал|сфоткал|снял)|что (это|там) на (фото|снимке)|посмотри (на )?(фото|снимок))(?!\\p{L})"
    )

    // «сохрани/запиши/положи/скинь/перенеси последнее фото ... в папку X»
    private val SAVE = Regex(
        "(?<!\\p{L})(сохрани|запиши|положи|скинь|перенеси)\\s+" +
        "(последн\\p{L}*\\s+)?(фото|фотку|фотографию|снимок|видео|ролик|видеоролик)" +
        "(.*)$"
    )

    /**
     * Both patterns are written in lowercase, so the text is lowercased first; a match anywhere in
     * the text counts.
     */
    fun isCommand(t: String): Boolean {
        val s = t.lowercase()
        return s.contains(WHAT) || s.contains(SAVE)
    }

    /**
     * On API 33+ only READ_MEDIA_IMAGES is checked, even though handle also uses this gate before
     * saving videos.
     */
    fun canRead(c: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(c, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(c, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * On API 33+ both image and video permissions are requested, but canRead looks only at the
     * image one.
     */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33)
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * added holds the DATE_ADDED column and is the only key used to pick the newest item; video
     * chooses the collection and the Movies or Pictures root in copy.
     */
    private data class Shot(val uri: Uri, val name: String, val mime: String, val added: Long, val video: Boolean)

    /** последнее фото (или видео, если просят); null — ничего не нашли */
    private fun latest(c: Context, wantVideo: Boolean?): Shot? {
        // wantVideo null searches both collections, true only videos, false only images; each
        // latestFrom call adds at most one Shot.
        val hits = mutableListOf<Shot>()
        if (wantVideo != true) {
            latestFrom(c, hits, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false)
        }
        if (wantVideo != false) {
            latestFrom(c, hits, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
        }
        // On a tie in added the image wins, because images are queried first and maxByOrNull keeps
        // the first maximum.
        return hits.maxByOrNull { it.added }
    }

    /**
     * Any failure, such as a denied permission or a null cursor, is swallowed by runCatching and
     * leaves hits unchanged.
     */
    private fun latestFrom(c: Context, hits: MutableList<Shot>, base: Uri, video: Boolean) {
        runCatching {
            val proj = if (video)
                // Column 4 is RELATIVE_PATH on API 29+ and the full DATA path below that; either
                // one contains the folder name checked below.
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_ADDED, if (Build.VERSION.SDK_INT >= 29) MediaStore.Video.Media.RELATIVE_PATH else MediaStore.MediaColumns.DATA)
            else
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED, if (Build.VERSION.SDK_INT >= 29) MediaStore.Images.Media.RELATIVE_PATH else MediaStore.MediaColumns.DATA)
            val sort = if (video) MediaStore.Video.Media.DATE_ADDED + " DESC" else MediaStore.Images.Media.DATE_ADDED + " DESC"
            c.contentResolver.query(base, proj, null, null, sort)?.use { cur ->
                var n = 0
                // n also counts skipped rows, so if the 20 newest items are all the app's own
                // copies, this collection contributes nothing.
                while (cur.moveToNext() && n < 20) {
                    n++
                    // свои же копии из папок «Жорик» пропускаем
                    val path = cur.getString(4) ?: ""
                    // Skipping the app's own folders stops a second save from picking up the copy
                    // made by the first.
                    if (path.contains("Жорик")) continue
                    val uri = ContentUris.withAppendedId(base, cur.getLong(0))
                    hits.add(Shot(uri, cur.getString(1) ?: "snimok", cur.getString(2) ?: (if (video) "video/mp4" else "image/jpeg"), cur.getLong(3), video))
                    break
                }
            }
        }
    }

    /**
     * Without read permission, the method only asks the user to open the app.
     */
    fun handle(c: Context, text: String, say: (String) -> Unit) {
        val t = text.lowercase()
        if (!canRead(c)) {
            say("Мне нужно разрешение видеть фото и видео. Откройте Жорика — он попросит разрешение.")
            return
        }
        // SAVE is tried first, so a phrase that matches both patterns is treated as a save
        // request.
        SAVE.find(t)?.let { m ->
            val wantVideo = m.groupValues[3].contains(Regex("видео|ролик"))
            val shot = latest(c, wantVideo) ?: return say(if (wantVideo) "Не нашёл ни одного видео в телефоне." else "Не нашёл ни одного фото в телефоне.")
            // Group 4 is everything after the noun, for example " в папку отпуск".
            val folder = folderName(m.groupValues[4])
            val ok = copy(c, shot, folder)
            say(if (ok) "Готово. ${if (shot.video) "Видео" else "Фото"} сохранено в папку «$folder»." else "Не получилось сохранить, попробуйте ещё раз.")
            return
        }
        // иначе — «что на фото»: описываем последнее фото через Brain.askPhoto
        val shot = latest(c, false) ?: return say("Не нашёл ни одного фото в телефоне.")
        val b64 = runCatching {
            // A null bitmap is turned into an exception, so an unreadable file also ends in the
            // failure reply.
            val bmp = c.contentResolver.openInputStream(shot.uri).use { BitmapFactory.decodeStream(it) } ?: throw Exception()
            val max = 1280
            // A 4000×3000 photo gives a scale of 0.32 and becomes 1280×960; an 800×600 photo gives
            // 1.6 and is left unchanged, never enlarged.
            val scale = max.toFloat() / maxOf(bmp.width, bmp.height).toFloat()
            val shrunk = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
            val out = java.io.ByteArrayOutputStream()
            shrunk.compress(Bitmap.CompressFormat.JPEG, 80, out)
            // NO_WRAP keeps the Base64 string on one line with no line breaks.
            android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
        }.getOrNull() ?: return say("Не получилось открыть последнее фото.")
        Brain.askPhoto(c, b64, "Это последний снимок с моих очков или телефона. Что на нём? Назови главный предмет и коротко расскажи о нём (2–3 предложения).") { r ->
            say(r.getOrElse { it.message ?: "Не получилось рассмотреть фото." })
        }
    }

    private fun folderName(rest: String): String {
        // «…в папку X» / «…в альбом X» / «…в раздел X»
        val tail = Regex("(?:в|во)\\s+(?:папку|альбом|раздел)\\s+(.+)").find(rest.trim())
        // Path and file-name characters and dots become spaces, and whitespace is collapsed. For
        // example, "отпуск/море." becomes "отпуск море", then "Отпуск море" after the first letter
        // is capitalised. The result is cut to 40 characters.
        val raw = tail?.groupValues?.get(1)?.trim()?.replace(Regex("[\\\\/:*?\"<>|.]+"), " ")?.replace(Regex("\\s+"), " ")?.trim()?.take(40)
        return if (raw.isNullOrBlank()) "Жорик" else raw.replaceFirstChar { it.uppercase() }
    }

    /** копируем в Pictures/Жорик/<папка> (видео — в Movies/Жорик/<папка>) */
    private fun copy(c: Context, s: Shot, folder: String): Boolean = runCatching {
        // The default folder "Жорик" maps to the root, e.g. Pictures/Жорик; "Отпуск" maps to
        // Pictures/Жорик/Отпуск. Below API 29 this path is never written into vals.
        val base = (if (s.video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Жорик" + (if (folder == "Жорик") "" else "/$folder")
        val collection = if (s.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val vals = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, s.name)
            put(MediaStore.MediaColumns.MIME_TYPE, s.mime)
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, base)
                // IS_PENDING=1 keeps the new entry hidden from other apps until it is cleared
                // after the copy.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // A null insert returns false without any exception.
        val dst = c.contentResolver.insert(collection, vals) ?: return@runCatching false
        try {
            c.contentResolver.openInputStream(s.uri).use { input ->
                c.contentResolver.openOutputStream(dst).use { output ->
                    input!!.copyTo(output!!)
                }
            }
        } catch (e: Exception) {
            // The partly written entry is removed, and the exception is rethrown so that
            // runCatching yields false.
            c.contentResolver.delete(dst, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= 29) {
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // Clearing the pending flag publishes the finished file.
            c.contentResolver.update(dst, done, null, null)
        }
        // Reached only when the copy succeeded; any exception, including a null stream hitting !!,
        // makes the result false.
        true
    }.getOrDefault(false)
}
