/*
 * Recovers from a MediaPlayer error on one track in stages. It does this on the main thread, and
 * only while the failing player is still the current one. It stops playback, then retries a Suno
 * track on the second CDN. If that also fails, it tries a local copy obtained through
 * Player.fetch, and otherwise hands the track to Player.giveUp.
 */
package com.telvenix.zhorik

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

internal class PlayerStartOnFail(
    private val tr: Player.Track,
    private val ctx: Context,
    private val p: MediaPlayer
) : Function2<Int, Int, Unit> {

    override fun invoke(w: Int, ex: Int) {
            Log.w("Player", "error $w/$ex on ${tr.uri}")
            Player.log("ошибка плеера $w/$ex (${Uri.parse(tr.uri).host ?: "файл"})")
            val app = ctx.applicationContext
            Handler(Looper.getMainLooper()).post {
                // Acts only if this MediaPlayer is still current, so a late error cannot stop or
                // replace a newer track.
                if (Player.mediaPlayer !== p) return@post
                // Playback state is cleared before any retry, so Player.current stays null until a
                // retry starts. The fetch callback below relies on this.
                Player.stopPlayer(); Player.current = null; Player.changed()
                // For example, a track on cdn1 with suno "abc" restarts as cdn2 + "/abc.mp3". With
                // autoNext and a queue of more than one track, only that queue slot is replaced,
                // so the later tracks remain.
                if (tr.uri.startsWith(Player.cdn(app, "cdn1") + "/") && tr.suno != null) {
                    // запасной домен CDN Suno; если и там не поднимется, сработает ветка ниже.
                    if (Player.autoNext && Player.queue.size > 1) { val s2 = Player.queue.toMutableList(); s2[Player.queueIndex] = tr.copy(uri = Player.cdn(app, "cdn2") + "/${tr.suno}.mp3"); Player.start(app, s2, Player.queueIndex); Player.autoNext = true; Player.ducked = false }
                    else Player.start(app, listOf(tr.copy(uri = Player.cdn(app, "cdn2") + "/${tr.suno}.mp3")), 0)
                } else if (tr.uri.startsWith(Player.cdn(app, "cdn2") + "/") && tr.suno != null) {
                    // Запасной CDN тоже отказал. Последний шанс — скачать файл через Player.fetch и играть его локально.
                    val auto = Player.autoNext; val q = Player.queue; val qi = Player.queueIndex
                    Player.lastErr = "ошибка плеера $w/$ex"
                    // The queue, index and autoNext are captured beforehand, so the local file
                    // goes into the queue as it stood when the error happened. Player.fetch runs
                    // off the main thread.
                    Thread {
                        val f = Player.fetch(app, tr.suno)
                        Handler(Looper.getMainLooper()).post {
                            // If another track started while the fetch was running, this result is
                            // dropped.
                            if (Player.current != null) return@post
                            if (f != null) { val s2 = q.toMutableList(); s2[qi] = tr.copy(uri = Uri.fromFile(f).toString()); Player.start(app, s2, qi); Player.autoNext = auto; Player.ducked = false; Player.changed() }
                            else Player.giveUp(app, tr, auto)
                        }
                    }.start()
                } else Player.giveUp(app, tr, Player.autoNext)
            }
        }
}
