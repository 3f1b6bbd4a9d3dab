/*
 * Builds Android share intents for a song and recognises the spoken request to share one. An id
 * starting with "m:" is a local file: the rest of the id is parsed as a URI and sent as an audio
 * stream with read access granted. Any other id becomes a web link with the title in the query.
 * shareCurrent takes the id and title of what Player is playing now and returns the reply text to
 * show or speak.
 */
package com.telvenix.zhorik

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Поділитись піснею: локальний файл або посилання на пісню. */
object SongShare {
    // Голосова команда поділитись: дієслово, за бажанням «эту/этой/мою»,
    // далі слово про пісню, музику чи трек.
    private val ASK = Regex("""(?<!\p{L})(поделись|поделиться|отправь|скинь|перешли)(?: эту| этой| мою)? (песн\p{L}*|музык\p{L}*|трек\p{L}*)""")

    /**
     * Only the title is URI-encoded, so its spaces or '&' cannot break the query; the id is
     * inserted as-is.
     */
    fun link(id: String, title: String): String {
        return "https://songs.example/pesnya/?s=$id&t=${Uri.encode(title)}"
    }

    fun share(c: Context, title: String, id: String) {
        val intent = if (id.startsWith("m:")) {
            // Локальний файл із телефона: надсилаємо сам файл.
            val u = Uri.parse(id.removePrefix("m:"))
            Intent(Intent.ACTION_SEND).setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, u)
                .putExtra(Intent.EXTRA_TEXT, "🎵 «$title» — послушай!")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            val url = link(id, title)
            Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "🎵 $title")
                .putExtra(Intent.EXTRA_TEXT, "🎵 «$title» — послушай! Это моя песня 🎶\n$url")
        }
        // Failures to launch are swallowed, so share never throws to its caller.
        runCatching {
            // NEW_TASK is needed because c may be a non-activity context.
            c.startActivity(Intent.createChooser(intent, "Поделиться песней")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Поділитись тим що зараз грає. Повертає текст відповіді. */
    fun shareCurrent(c: Context): String {
        // A null playing id returns the hint text at once, and no chooser is opened.
        val id = Player.playingId
            ?: return "Сейчас ничего не играет. Включите песню и скажите «поделись песней»."
        share(c, Player.title.ifBlank { "Песня" }, id)
        return "Выберите, кому отправить: WhatsApp, Телеграм или другое."
    }

    /**
     * Lower-casing first lets the lower-case alternatives match any capitalisation. The lookbehind
     * rejects a verb that directly follows a letter. For example, "Поделись этой песней" matches
     * the verb, the optional word and the song word.
     */
    fun isCommand(t: String): Boolean = ASK.containsMatchIn(t.lowercase())
}
