package com.telvenix.zhorik

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import java.io.File

/**
 * Песни Suno из каталога приложения (assets/suno_songs.json), строка на каждый вариант:
 * suno_id, title и path — файл песни в телефоне (кэш плеера или Облако), null если файла нет.
 */
object SunoLibrary {
    fun rows(ctx: Context): List<Map<String, String?>> = runCatching {
        val arr = JSONArray(ctx.assets.open("suno_songs.json").bufferedReader().use { it.readText() })
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val v = o.getJSONArray("v")
                for (j in 0 until v.length()) {
                    val id = v.getJSONObject(j).getString("id")
                    val title = o.getString("t")
                    val path = File(File(ctx.cacheDir, "songs"), "$id.mp3").takeIf { it.length() > 50_000 }?.path
                        ?: Player.localFor(ctx, id, title)?.let { Uri.parse(it) }?.takeIf { it.scheme == "file" }?.path
                    add(mapOf("suno_id" to id, "title" to title, "path" to path))
                }
            }
        }
    }.getOrDefault(emptyList())
}
