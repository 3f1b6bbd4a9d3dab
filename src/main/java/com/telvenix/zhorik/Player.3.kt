package com.telvenix.zhorik

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import java.io.File

/** Музыкальный плеер на MediaPlayer: песни Suno, радио и голосовые команды. */
object Player {
    var autoNext = false
    var current: Track? = null
    var ducked = false
    var mp: MediaPlayer? = null
    private var pausedByFocus = false
    private var choices: List<Track> = emptyList()
    var queue: List<Track> = emptyList()
    var qi = -1
    var lastSay = ""
        private set

    enum class Res { NONE, DONE, ASK }

    /** Suno-id избранных песен. */
    fun favs(ctx: Context): Set<String> =
        (ctx.getSharedPreferences("rabochy", Context.MODE_PRIVATE).getString("favs", "") ?: "")
            .split("\n").filter { it.isNotEmpty() }.toSet()

    /** Избранное плоским списком. */
    private fun favTracks(ctx: Context): List<Track> {
        val sp = ctx.getSharedPreferences("rabochy", Context.MODE_PRIVATE)
        // The id set is read once, not per row.
        val favs = favs(ctx)
        return SunoLibrary.rows(ctx)
            .filter { (it["suno_id"] ?: "") in favs }
            .mapNotNull { row ->
                val path = row["path"] ?: return@mapNotNull null
                Track(
                    sp.getString("label_$path", row["title"]) ?: (row["title"] ?: ""),
                    Uri.fromFile(File(path)),
                    (row["suno_id"] ?: "").ifEmpty { null },
                )
            }
    }

    fun isQuick(text: String): Boolean {
        val t = norm(text)
        // В быстрый путь только простые команды плеера и команды модулей.
        return Regex("""^(еще |ещё |чуть |немного |сделай |пожалуйста )*(потише|тише|погромче|громче|убавь|прибавь|пауза|стоп|останови|продолжи|продолжай|дальше|следующ\S*|играй дальше)( пожалуйста)?$""").matches(t)
            || (waitingChoice && ordinal(t) != null)
            || Zello.isCommand(t) || Vpn.isCommand(t) || Romani.isCommand(t) || Phone.isCommand(t) || Shurik.isCommand(t) || AdFree.isCommand(t)
            || radioRx.matches(t) || nextStationRx.matches(t)
    }

    /** Обработать музыкальное намерение. DONE — говорить lastSay (пусто — молча), ASK — ждать. */
    fun handle(ctx: Context, text: String): Res {
        val t = norm(text)
        if (t.isEmpty()) return Res.NONE

        // Module commands are checked before any music rule, so a phrase one of them accepts never
        // reaches the volume or play branches below.
        if (Shurik.isCommand(t)) { lastSay = Shurik.handle(ctx, t); return Res.DONE }
        if (AdFree.isCommand(t)) { lastSay = AdFree.handle(ctx); return Res.DONE }
        if (Vpn.isCommand(t)) { lastSay = Vpn.handle(ctx); return Res.DONE }
        if (Phone.isCommand(t)) { val (say, ask) = Phone.handle(ctx, t); lastSay = say; return if (ask) Res.ASK else Res.DONE }
        if (Romani.isCommand(t)) { lastSay = Romani.handle(ctx, t); return Res.DONE }
        if (Zello.isCommand(t)) { lastSay = Zello.open(ctx); return Res.DONE }

        // радио и следующая станция
        radioRx.find(t)?.let { return radio(ctx, it.groupValues[1].trim()) }
        if (nextStationRx.matches(t)) {
            val list = stations(ctx)
            // With no stations, the reply comes from radio() called with an empty name.
            if (list.isEmpty()) return radio(ctx, "")
            val i = list.indexOfFirst { it.uri == current?.uri }
            // Moves to the station after the one playing and wraps to the first. With 3 stations
            // and index 2 playing, (2 + 1) % 3 = 0. If nothing playing matches a station, it
            // starts from 0.
            return start(ctx, list, if (i >= 0) (i + 1) % list.size else 0)
        }

        // громкость медиа-канала: «потише» / «погромче»
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Text containing «включи» skips both volume rules and goes on to the play branches.
        if (Regex("""(^| )(по)?тише|убав|сделай тише|потише""").containsMatchIn(t)
            && !t.contains("включи")) {
            val steps = if (t.contains("еще") || t.contains("сильно") || t.contains("намного")) 3 else 2
            // пошагово через ADJUST_LOWER
            repeat(steps) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0) }
            unduck(); lastSay = ""; return Res.DONE
        }
        if (Regex("""(^| )(по)?громче|прибав|сделай громче""").containsMatchIn(t)
            && !t.contains("включи")) {
            val steps = if (t.contains("еще") || t.contains("сильно") || t.contains("намного")) 3 else 2
            if (am.isStreamMute(AudioManager.STREAM_MUSIC)) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            repeat(steps) { am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0) }
            unduck(); lastSay = ""; return Res.DONE
        }

        // был вопрос и ответ — число
        if (choices.isNotEmpty()) {
            ordinal(t)?.let { raw ->
                val idx = if (raw == -2) choices.size - 1 else raw   // -2 = «последняя»
                return if (idx in choices.indices) {
                    // Takes the list and clears choices before start(), so the pending question
                    // ends whatever start() returns.
                    val list = choices; choices = emptyList(); start(ctx, list, idx)
                } else {
                    lastSay = "Такого номера нет. Вариантов ${choices.size}. Скажите номер."
                    Res.ASK
                }
            }
            // The pattern is anchored only at the start, so «отмена пожалуйста» also cancels.
            if (Regex("""^(отмена|не надо|никакой|ничего)""").containsMatchIn(t)) {
                choices = emptyList(); lastSay = "Хорошо."; return Res.DONE
            }
            // по совпадению с названием
            val hit = choices.indexOfFirst {
                // Matches in both directions: the spoken text may be part of the title or may
                // contain the whole title. A title that normalizes to empty matches any text.
                val n = norm(it.title); n.contains(t) || t.contains(n)
            }
            if (hit >= 0) {
                val list = choices; choices = emptyList(); return start(ctx, list, hit)
            }
        }

        // управление играющим плеером: «пауза», «продолжи», «дальше»
        if (mp != null) {
            if (Regex("^(пауза|стоп|останови\\S*|выключи музыку|выключи песню|хватит музыки|тишина)( пожалуйста)?$").matches(t)) {
                runCatching { mp?.pause() }; ducked = false; lastSay = ""; return Res.DONE
            }
            // Focus is requested again before start(). pausedByFocus is cleared so a later GAIN
            // does not call start() a second time.
            if (Regex("^(продолж\\S*|играй дальше|сними с паузы|дальше играй|включи обратно)( пожалуйста)?$").matches(t)) {
                requestFocus(ctx); pausedByFocus = false
                runCatching { mp?.setVolume(1f, 1f); mp?.start() }
                ducked = false
                lastSay = ""; return Res.DONE
            }
            if (Regex("^(следующ\\S*|дальше|другую|другой|следующий вариант)( песню| вариант| трек)?( пожалуйста)?$").matches(t)) {
                val next = qi + 1
                // With an empty queue and qi = -1, next is 0, which is not in indices, so it
                // answers with the last-option message.
                return if (next in queue.indices) start(ctx, queue, qi + 1)
                else { lastSay = "Это был последний вариант."; Res.DONE }
            }
        }

        // Text that playRx does not match is not a music request. NONE leaves it to the caller.
        val want = playRx.find(t)?.groupValues?.get(1)?.trim() ?: return Res.NONE

        // «включи рабочее»: все песни Suno за вычетом избранного.
        if (Regex("^(мой |мо[её] )?(рабоч|новые песни|новое)").containsMatchIn(want)) {
            val favs = favs(ctx)
            // Tracks with a null suno id are never in favs, so they always land in the work pool.
            val pool = suno(ctx).flatMap { it.second }.filter { it.suno !in favs }
            if (pool.isEmpty()) {
                lastSay = "В рабочем блоке пусто — всё уже разобрано."
                return Res.DONE
            }
            // lastSay is assigned after start(), replacing whatever start() set.
            val res = start(ctx, pool, 0)
            autoNext = true
            lastSay = "Включаю рабочий блок: ${pool.size} ${songWord(pool.size)}." +
                " Не нравится — скажите «дальше»."
            return res
        }
        // «включи мои избранные»
        if (Regex("^(мо[её] |мои )?избранн").containsMatchIn(want)) {
            val list = favTracks(ctx)
            if (list.isEmpty()) {
                lastSay = "В избранном пока пусто. Откройте «Мои песни» и нажмите звёздочку у песни, которая нравится."
                return Res.DONE
            }
            val res = start(ctx, list, 0)
            autoNext = true
            lastSay = "Включаю избранное: ${list.size} ${songWord(list.size)}."
            return res
        }
        // «поставь музыку», «включи что-нибудь» — все песни Suno вперемешку.
        if (want.isEmpty() || want in setOf("музыку", "что нибудь", "чтонибудь", "песню")) {
            val genres = suno(ctx)
            if (genres.isEmpty()) { lastSay = "Какую песню включить?"; return Res.ASK }
            return start(ctx, genres.flatMap { it.second }.shuffled(), 0)
        }

        return find(ctx, want)
    }

    // ── плеер ──

    fun next(ctx: Context) {
        val next = qi + 1
        if (next in queue.indices) start(ctx, queue, qi + 1)
        else lastSay = "Это была последняя песня."
    }

    /** Снять приглушение. */
    fun unduck() {
        if (ducked) { ducked = false }
    }

    /**
     * Russian plural form for a count: 1 and 21 give «песня»; 2–4 and 22 give «песни»; 5, 11–14
     * and 25 give «песен».
     */
    private fun songWord(n: Int): String = when {
        n % 10 == 1 && n % 100 != 11 -> "песня"
        n % 10 in 2..4 && n % 100 !in 12..14 -> "песни"
        else -> "песен"
    }

    /**
     * Any exception from the focus request ends up in the Result instead of being thrown.
     */
    private fun requestFocus(ctx: Context): Result<Any> = runCatching {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 26) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener { change ->
                    when (change) {
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            // Фокус забрали: встаём на паузу
                            runCatching { mp?.pause() }
                            pausedByFocus = true
                        }
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                            // Приглушаем и ждём GAIN
                            runCatching { mp?.setVolume(0.3f, 0.3f) }
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            // Пауза до возврата фокуса
                            runCatching { mp?.pause() }
                            pausedByFocus = true
                        }
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // Возврат фокуса: вернём громкость, стартуем только если
                            // сами поставили на паузу.
                            runCatching { mp?.setVolume(1f, 1f) }
                            // Restarts only when a LOSS or LOSS_TRANSIENT paused playback. The
                            // flag is cleared here and by the resume command.
                            if (pausedByFocus) {
                                runCatching { mp?.start() }
                                pausedByFocus = false
                            }
                        }
                    }
                }
                .build()
            am.requestAudioFocus(req)
            req
        } else {
            // Before API 26 the listener overload is used, with the same branches as the builder
            // path.
            @Suppress("DEPRECATION")
            am.requestAudioFocus({ change ->
                when (change) {
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        runCatching { mp?.pause() }
                        pausedByFocus = true
                    }
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                        runCatching { mp?.setVolume(0.3f, 0.3f) }
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        runCatching { mp?.pause() }
                        pausedByFocus = true
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        runCatching { mp?.setVolume(1f, 1f) }
                        if (pausedByFocus) {
                            runCatching { mp?.start() }
                            pausedByFocus = false
                        }
                    }
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }
}
