package com.telvenix.zhorik

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import org.json.JSONArray

/** Единый плеер (синглтон). */
object Player {

    // длительности треков из suno_songs.json: id → секунды
    private var durMap: Map<String, Int>? = null

    // кэш песен телефона: время снимка → список
    private var phoneCache: Pair<Long, List<PhoneSong>>? = null

    /** Локальная копия песни: сначала файлы Облака, потом музыка телефона. */
    fun localFor(ctx: Context, id: String, title: String): String? {
        val key = nrm(title.substringBefore(", вариант"))
        if (key.length >= 2) {
            val hits = Oblako.files(ctx).filter {
                // Drops the extension and a trailing copy suffix before comparing, so "Song
                // (2).mp3" and "Song.mp3" both match the title "Song".
                val n = nrm(Regex("""\s*\(\d+\)$""").replace(it.name.substringBeforeLast('.'), ""))
                // Prefix and substring matches count only for keys of 4 or more characters, so
                // very short titles match only exactly.
                n == key || (key.length >= 4 && (n.startsWith(key) || n.contains(key)))
            }
            if (hits.isNotEmpty()) {
                // Zero means the duration is unknown, and then the first hit is taken without
                // comparing lengths.
                val want = durs(ctx)[id] ?: 0
                // несколько совпадений — берём ближайший по длительности
                val file = if (want > 0 && hits.size > 1) hits.minByOrNull { abs(Oblako.seconds(ctx, it) - want) }
                else hits.first()
                if (file != null) return Uri.fromFile(file).toString()
            }
        }
        if (!canReadMedia(ctx)) return null

        // The parsed map is stored even when loading fails, so a missing or broken asset leaves an
        // empty map and the file is not read again.
        val dm = durMap ?: runCatching {
            val arr = JSONArray(ctx.assets.open("suno_songs.json").bufferedReader().readText())
            val m = HashMap<String, Int>()
            for (i in 0 until arr.length()) {
                val v = arr.getJSONObject(i).getJSONArray("v")
                for (j in 0 until v.length()) {
                    val o = v.getJSONObject(j)
                    m[o.getString("id")] = o.optInt("d", 0)
                }
            }
            m as Map<String, Int>
        }.getOrElse { emptyMap() }.also { durMap = it }

        // список песен телефона перечитываем не чаще раза в минуту
        val now = System.currentTimeMillis()
        // A snapshot taken at time T is reused until T + 59 999 ms, then the phone list is read
        // again.
        val songs = phoneCache?.takeIf { now - it.first < 60_000L }?.second
            ?: phoneSongs(ctx).also { phoneCache = now to it }

        val name = nrm(title.substringBefore(", вариант"))
        if (name.length < 2) return null
        val found = songs.filter {
            val n = nrm(it.title.substringBefore(" — "))
            n == name || (name.length >= 4 && (n.startsWith(name) || n.contains(name)))
        }
        if (found.isEmpty()) return null
        val want = dm[id] ?: 0
        // по длительности — только если расхождение не больше 3 секунд
        val song = (if (want > 0) found.minByOrNull { abs(it.sec - want) }?.takeIf { abs(it.sec - want) <= 3 } else null)
            ?: found.singleOrNull()
        return song?.id?.removePrefix("m:")
    }

    /** Текст диагностики: доступ к CDN Suno, VPN, локальные копии, журнал плеера. */
    fun diagnose(c: Context): String {
        val id = runCatching {
            JSONArray(c.assets.open("suno_songs.json").bufferedReader().readText())
                .getJSONObject(0).getJSONArray("v").getJSONObject(0).getString("id")
        }.getOrNull() ?: return "Список песен пуст."

        val sb = StringBuilder()
        for ((label, ua) in listOf(
            "браузер" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/129.0 Mobile Safari/537.36",
            "плеер" to "stagefright/1.2 (Linux;Android 14)"
        )) {
            for (cdn in listOf("cdn1", "cdn2")) {
                val conn = URL("https://$cdn.suno.ai/$id.mp3").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 10000
                    conn.readTimeout = 15000
                    conn.setRequestProperty("User-Agent", ua)
                    // The range 0-2047 is inclusive, so the probe asks for only the first 2048
                    // bytes instead of the whole track.
                    conn.setRequestProperty("Range", "bytes=0-2047")
                    val code = conn.responseCode
                    val type = conn.contentType ?: "?"
                    sb.append("$cdn ($label): $code, $type\n")
                } catch (e: Exception) {
                    sb.append("$cdn ($label): нет связи — ${e.javaClass.simpleName}: ${e.message}\n")
                } finally {
                    // Runs after errors as well, so a failed probe does not leave its connection
                    // open.
                    conn.disconnect()
                }
            }
        }

        val vpn = runCatching {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }.getOrDefault(false)
        sb.append(
            if (vpn) "Включён VPN («Без рекламы» или другой) — попробуйте выключить и проверить ещё раз.\n"
            else "VPN выключен.\n"
        )

        // A failure here skips the rest of this section silently, and the report goes on with the
        // journal.
        runCatching {
            val firsts = suno(c).map { it.first to it.second.firstOrNull() }
            val local = firsts.count { (name, track) ->
                track?.suno?.let { localFor(c, it, name) } != null
            }
            sb.append("\nОблако песен: в Жорике ${Oblako.files(c).size} файлов. ${Oblako.info(c)}")
            sb.append(
                if (!canReadMedia(c)) "\nМузыка телефона: нет разрешения — откройте вкладку «📱 Телефон» и разрешите."
                else "\nСкачанных песен Suno найдено в телефоне: $local из ${firsts.size}."
            )
        }

        sb.append("\n\nЖурнал плеера:\n" + journalText().ifBlank { "(пусто — включите песню и проверьте снова)" } + "\n\n")
            .append(
                if (Route.music(c) != null) "«Два звука»: музыка идёт в ${Route.musicName(c)}."
                else "«Два звука»: как обычно."
            )
        return sb.toString().trim()
    }
}
