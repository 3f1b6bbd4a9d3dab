package com.telvenix.zhorik

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import org.json.JSONArray

/**
 * Плеер: ищет и включает музыку по названию песни.
 *  - нашлась ОДНА песня Суно с этим названием → играем (если вариантов несколько — спрашиваем какой);
 *  - нашлось НЕСКОЛЬКО → перечисляем и просим уточнить.
 */
object Player {

    private var choices: List<Track> = emptyList()
    var lastSay: String = ""
        private set

    enum class Res { NONE, DONE, ASK }

    /**
     * Суно: исключаем скрытые и недоступные версии; для каждого названия —
     * список оставшихся вариантов.
     */
    private fun suno(ctx: Context): List<Pair<String, List<Track>>> = try {
        val av = hidden(ctx) + dead(ctx)   // скрытые и недоступные версии
        val raw = ctx.assets.open("suno_songs.json").bufferedReader().readText()
        val arr = JSONArray(raw)
        val out = ArrayList<Pair<String, List<Track>>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val verArr = o.getJSONArray("v")
            val title = o.getString("t")
            val avail = ArrayList<String>(verArr.length())
            for (j in 0 until verArr.length()) {
                val id = verArr.getJSONObject(j).getString("id")
                if (id !in av) avail.add(id)
            }
            // Titles whose versions are all hidden or unavailable are dropped entirely, so they
            // never match.
            if (avail.isEmpty()) continue     // все версии вышли из игры
            val total = avail.size
            // Numbering counts only the versions left after filtering, and the suffix is added
            // only when more than one remains.
            val vers = avail.mapIndexed { idx, id ->
                Track(if (total > 1) "$title, вариант ${idx + 1}" else title,
                      "https://cdn1.suno.ai/$id.mp3", id)
            }
            out.add(title to vers)
        }
        out
    } catch (e: Exception) { emptyList() }

    /** Музыка на телефоне по запросу (только если разрешено). Слова короче
     *  2 букв не учитываем. */
    private fun media(ctx: Context, q: String): List<Track> {
        if (!canReadMedia(ctx)) return emptyList()
        val out = ArrayList<Track>()
        val words = q.split(' ').filter { it.length >= 2 }
        try {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val proj = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                               MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM)
            val sel = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
            val cur = ctx.contentResolver.query(uri, proj, sel, null,
                                                MediaStore.Audio.Media.TITLE) ?: return out
            cur.use {
                // Scanning stops once 40 matches are collected, so later titles in sort order are
                // never considered.
                while (it.moveToNext() && out.size < 40) {
                    val t = it.getString(1) ?: continue
                    val a = it.getString(2) ?: ""
                    val al = it.getString(3) ?: ""
                    val hay = norm("$t $a $al")
                    if (words.isNotEmpty() && words.all { w -> hay.contains(w) }) {
                        // Artist values starting with "<", such as MediaStore's "<unknown>"
                        // placeholder, are left out of the spoken title.
                        val disp = if (a.isNotBlank() && !a.startsWith("<")) "$t — $a" else t
                        out.add(Track(disp, ContentUris.withAppendedId(uri, it.getLong(0)).toString()))
                    }
                }
            }
        } catch (_: Exception) { }
        return out
    }

    /** Ищет запрос по всей музыке: Суно, свой список и музыка телефона. */
    private fun find(ctx: Context, q: String): Res {
        val words = q.split(' ').filter { it.length >= 2 }
        // Суно: все слова → иначе больше половины слов
        val sAll = suno(ctx).filter { norm(it.first).let { t -> words.isNotEmpty() && words.all { t.contains(it) } } }
        // Fallback when no title has every word: a strict majority must match. With 3 words, 2 are
        // enough (2*2 > 3); with 2 words, both are needed. An empty word list matches nothing.
        val sKey = if (sAll.isNotEmpty()) sAll
        else suno(ctx).filter { norm(it.first).let { t -> words.count { w -> t.contains(w) } * 2 > words.size } }
        // В пользовательской Музыке — все слова
        val myAll = myList(ctx).filter { norm(it.title).let { t -> words.isNotEmpty() && words.all { t.contains(it) } } }
            .map { Track(it.title, it.url) }
        val tAll = myAll + media(ctx, q)

        // Одна песня Суно и ничего больше → играем
        if (sKey.size == 1 && tAll.isEmpty()) {
            val vers = sKey[0].second
            if (vers.size == 1) return start(ctx, vers, 0)
            // варианты → спросить какой
            choices = vers.take(10)
            val n = vers.size
            lastSay = "У песни «${sKey[0].first}» $n ${word(n)}. Какой включить? Скажите: первый, " +
                "второй${if (n > 2) ", третий" else ""}."
            return Res.ASK
        }

        // Each Suno title counts as one candidate: its first remaining version, renamed to the
        // bare title without the ", вариант N" suffix.
        val cands = sKey.map { it.second[0].copy(title = it.first) } + tAll
        if (cands.isEmpty()) {
            lastSay = if (!canReadMedia(ctx)) {
                "Не нашёл «$q» среди песен Жоры. Чтобы искать и в музыке телефона, " +
                "откройте приложение и разрешите доступ к музыке."
            } else {
                "Не нашёл «$q» ни среди песен Жоры, ни в музыке телефона."
            }
            return Res.DONE
        }
        if (cands.size == 1) return start(ctx, cands, 0)
        // The spoken count is the full total, even though only the first 9 are listed and
        // selectable.
        choices = cands.take(9)   // до 9 вариантов; пользователь скажет первый / второй / …
        val opts = choices.mapIndexed { i, t -> "${ordName(i)} — ${t.title}" }.joinToString(". ")
        lastSay = "Нашёл ${cands.size}. $opts. Какой включить?"
        return Res.ASK
    }

    /** «песня / песни / песен» под число. */
    private fun songWord(n: Int): String {
        // Russian plural rule: 1, 21 → singular; 2–4, 22–24 → paucal; 0, 5–20, 11–14 → genitive
        // plural.
        val m = n % 10; val m100 = n % 100
        return when {
            m == 1 && m100 != 11 -> "песня"
            m in 2..4 && (m100 !in 12..14) -> "песни"
            else -> "песен"
        }
    }

    /** «вариант / варианта / вариантов» под число. */
    private fun word(n: Int): String {
        val m = n % 10; val m100 = n % 100
        return when {
            m == 1 && m100 != 11 -> "вариант"
            m in 2..4 && (m100 !in 12..14) -> "варианта"
            else -> "вариантов"
        }
    }

    /**
     * Past the tenth position it falls back to a numeric form such as "11-й".
     */
    private fun ordName(i: Int): String = listOf("первый", "второй", "третий", "четвёртый", "пятый",
        "шестой", "седьмой", "восьмой", "девятый", "десятый").getOrElse(i) { "${i + 1}-й" }

}
