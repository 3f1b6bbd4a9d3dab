/*
 * Keeps family voices as unit vectors in SharedPreferences JSON, matches speaker vectors from
 * recognizer results against them, and downloads the separate speaker model. observe writes the
 * shared @Volatile last, and current, learn, note, stranger and callName all read it through
 * current, which drops it after 90 s or when nobody is stored. save, remove and learn each rewrite
 * the whole list through store. downloadSpk unpacks into a temp folder, renames it into place and
 * writes the .ready marker last, which spkReady checks.
 */
package com.telvenix.zhorik

import android.content.Context
import java.io.File
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

// Голоса семьи. Модель говорящего (vosk-model-spk) даёт вектор голоса для куска речи;
// ближайший семейный голос подтверждается только если совпал уверенно и на
// достаточно длинном куске, иначе — «кто-то незнакомый» (НЕ угадываем).
object Voices {
    /**
     * vec is a unit vector averaged over n samples, and name is the key that save, remove and
     * learn match case-insensitively.
     */
    data class Person(val name: String, val call: String, val vec: FloatArray, val n: Int)
    /**
     * who is set only on a confident match, while near always holds the best-scoring person and
     * vec the normalised observed vector, so learn can blend an unknown voice into near.
     */
    data class Seen(val who: Person?, val score: Float, val at: Long,
                    val near: Person? = null, val vec: FloatArray? = null)

    private const val PREFS_NAME = "voices"
    private const val SAME = 0.55f     // косинус ≥ SAME — «это он/она»
    private const val MARGIN = 0.05f   // и отрыв от второго — иначе тоже «чужой»
    /**
     * Written only by observe and learn; readers go through current, which ignores values older
     * than 90 s.
     */
    @Volatile var last: Seen? = null
        private set

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences(PREFS_NAME, 0)

    /**
     * Malformed JSON or any entry without a "v" array makes the whole list empty; a blank call
     * falls back to name and a missing n to 1.
     */
    fun people(c: Context): List<Person> = try {
        val a = JSONArray(prefs(c).getString("people", "[]"))
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val va = o.getJSONArray("v")
            Person(o.optString("name"), o.optString("call").ifBlank { o.optString("name") },
                   FloatArray(va.length()) { va.getDouble(it).toFloat() }, o.optInt("n", 1))
        }
    } catch (_: Exception) { emptyList() }

    /**
     * Replaces the whole stored array; apply updates the in-memory preferences at once, so a
     * following people call already sees the new list.
     */
    private fun store(c: Context, list: List<Person>) {
        val a = JSONArray()
        list.forEach { p ->
            a.put(JSONObject().put("name", p.name).put("call", p.call).put("n", p.n)
                .put("v", JSONArray().also { arr -> p.vec.forEach { arr.put(it.toDouble()) } }))
        }
        prefs(c).edit().putString("people", a.toString()).apply()
    }

    // Записать одного человека: усреднённый единичный вектор по его сэмплам.
    fun save(c: Context, name: String, call: String, vectors: List<FloatArray>) {
        if (vectors.isEmpty()) return
        val n = vectors[0].size
        val sum = FloatArray(n)
        // Each sample is normalised before summing so no single sample dominates the average by
        // its length.
        vectors.forEach { v -> val u = unit(v); for (i in 0 until n) sum[i] += u[i] }
        // Saving an existing name in any letter case replaces that entry, and the new entry goes
        // to the end of the list.
        val list = people(c).filterNot { it.name.equals(name, true) }
        store(c, list + Person(name.trim(), call.trim().ifBlank { name.trim() }, unit(sum), vectors.size))
    }

    fun remove(c: Context, name: String) =
        store(c, people(c).filterNot { it.name.equals(name, true) })

    fun active(c: Context) = people(c).isNotEmpty()

    // Последнее наблюдение, если оно не старше 90 секунд.
    fun current(c: Context): Seen? {
        // With nobody stored even a fresh observation is ignored.
        if (!active(c)) return null
        val s = last ?: return null
        return if (System.currentTimeMillis() - s.at < 90_000) s else null
    }

    // Сравнивает вектор говорящего из результата распознавания с записанными голосами.
    fun observe(c: Context, json: JSONObject): Seen? {
        val va = json.optJSONArray("spk") ?: return null
        // Results under 60 speaker frames return early and leave last unchanged.
        if (json.optInt("spk_frames", 0) < 60) return null   // слишком короткий кусок
        val v = FloatArray(va.length()) { va.getDouble(it).toFloat() }
        // cos returns -1 on a length mismatch, so such stored vectors sort last.
        val ranked = people(c).map { it to cos(v, it.vec) }.sortedByDescending { it.second }
        if (ranked.isEmpty()) return null
        // With one stored person second is -1, so the margin test passes whenever top reaches
        // 0.55.
        val top = ranked[0]; val second = ranked.getOrNull(1)?.second ?: -1f
        // Example: scores 0.70 and 0.68 differ by 0.02, under MARGIN, so who is null despite 0.70
        // ≥ SAME; 0.70 and 0.60 name the top person.
        val who = if (top.second >= SAME && top.second - second >= MARGIN) top.first else null
        // Every ranked observation overwrites last, so an unrecognised voice replaces an earlier
        // recognised one.
        last = Seen(who, top.second, System.currentTimeMillis(), top.first, unit(v))
        return last
    }

    // Дообучение: незнакомый, но достаточно близкий голос подмешивается к вектору
    // ближайшего записанного человека.
    fun learn(c: Context) {
        val seen = current(c) ?: return
        // Only unrecognised voices scoring at least 0.30 against near are blended; confident
        // matches are never reinforced.
        if (seen.who != null || seen.near == null || seen.vec == null || seen.score < 0.30f) return
        // New vector is unit(0.85·old + 0.15·seen): an old component 1.0 with seen 0.0 gives 0.85
        // before normalising; missing seen components count as 0.
        store(c, people(c).map { p ->
            if (!p.name.equals(seen.near.name, true)) p
            else p.copy(vec = unit(FloatArray(p.vec.size) { i ->
                p.vec[i] * 0.85f + seen.vec.getOrElse(i) { 0f } * 0.15f
            }), n = p.n + 1)
        })
        last = seen.copy(who = seen.near)   // чтобы не обучить дважды с одного куска
    }

    // Короткая правдивая пометка для инструкции ассистенту на этот ход.
    fun note(c: Context): String {
        // No fresh observation means an empty string, so no note is produced.
        val s = current(c) ?: return ""
        return if (s.who != null)
            "Сейчас говорит ${s.who.name} (узнал по голосу). Обращайся к нему(ней): «${s.who.call}»."
        else "Голос сейчас незнакомый — не из записанных голосов семьи. " +
            "Отвечай вежливо, но не раскрывай личные и семейные сведения " +
            "(номера, адреса, дела семьи, переписку) и не делай ничего личного."
    }

    // Свежий голос есть, но не узнан.
    fun stranger(c: Context): Boolean = current(c)?.let { it.who == null } ?: false

    /**
     * Empty when the voice is unknown, the observation stale, or nobody stored.
     */
    fun callName(c: Context): String = current(c)?.who?.call ?: ""

    fun unit(v: FloatArray): FloatArray {
        var n = 0.0; v.forEach { n += it * it }
        // An all-zero vector gets norm 1, returning zeros instead of dividing by zero.
        val norm = Math.sqrt(n).toFloat().let { if (it > 0f) it else 1f }
        return FloatArray(v.size) { v[it] / norm }
    }

    fun cos(a: FloatArray, b: FloatArray): Float {
        // -1 marks vectors that can't be compared, ranking below any real similarity.
        if (a.size != b.size) return -1f
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        if (na == 0.0 || nb == 0.0) return -1f
        return (dot / Math.sqrt(na * nb)).toFloat()
    }

    // ——— модель говорящего: отдельная, скачивается по запросу ———
    private const val URL_SPK = "vosk-model-spk-0.4.zip"
    fun spkDir(c: Context) = File(c.filesDir, "model-spk")
    fun spkReady(c: Context) = File(spkDir(c), ".ready").exists()

    fun downloadSpk(c: Context, progress: (Int) -> Unit) {
        val targetDir = spkDir(c)
        val tmpDir = File(c.filesDir, "model-spk-tmp")
        // Clears leftovers from an earlier interrupted run.
        tmpDir.deleteRecursively(); tmpDir.mkdirs()
        val conn = URL(Prefs(c).modelBase + URL_SPK).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000; conn.readTimeout = 60000; conn.instanceFollowRedirects = true
        try {
            if (conn.responseCode !in 200..299) throw Exception("сервер ответил ${conn.responseCode}")
            // Fallback total used only for the percentage when the server sends no length;
            // coerceIn holds the value at 100 if more bytes arrive.
            val t = conn.contentLengthLong.takeIf { it > 0 } ?: 13_500_000L
            var done = 0L; var lastP = -1
            val counting = object : FilterInputStream(conn.inputStream) {
                // Counts compressed bytes as the zip reader pulls them; progress fires only when
                // the integer percent changes.
                override fun read(b: ByteArray, o: Int, l: Int): Int {
                    val n = super.read(b, o, l)
                    if (n > 0) { done += n; val p = ((done * 100) / t).toInt().coerceIn(0, 100)
                        if (p != lastP) { lastP = p; progress(p) } }
                    return n
                }
            }
            ZipInputStream(counting.buffered()).use { zip ->
                var e = zip.nextEntry
                while (e != null) {
                    // Strips the archive's top folder: "top/a/b" becomes "a/b", while "top/" or
                    // names without '/' are skipped.
                    val rel = e.name.substringAfter('/', "").takeIf { it.isNotEmpty() }
                    if (rel != null) {
                        val out = File(tmpDir, rel)
                        // Rejects any entry whose resolved path leaves tmpDir, such as one
                        // containing "../".
                        if (!out.canonicalPath.startsWith(tmpDir.canonicalPath))
                            throw Exception("неверный архив")
                        if (e.isDirectory) out.mkdirs()
                        else { out.parentFile?.mkdirs(); out.outputStream().use { zip.copyTo(it) } }
                    }
                    e = zip.nextEntry
                }
            }
            // The old model is deleted only after the new one is fully unpacked.
            targetDir.deleteRecursively()
            if (!tmpDir.renameTo(targetDir)) throw Exception("не удалось сохранить модель")
            // Written last so a failure before this point leaves spkReady false.
            File(targetDir, ".ready").writeText("ok")
        } finally {
            conn.disconnect()
            // After a successful rename tmpDir no longer exists, so this removes partial output
            // only on failure; exceptions still reach the caller.
            tmpDir.deleteRecursively()
        }
    }
}
