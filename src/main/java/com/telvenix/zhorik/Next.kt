/*
 * Builds the three suggestion buttons shown under an answer. Each button either sends a follow-up
 * phrase back into the conversation or runs an action on the given Activity. forTalk lowercases
 * the question and reply together and takes buttons from every matching keyword rule, in rule
 * order, until it has three. It then tops up from a fallback pool at positions derived from the
 * text's hash code. Buttons are shared single instances without custom equality, so the set drops
 * repeats by identity.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Next.kt — "что дальше" под ответом Жорика: 3 кнопки.
 *
 * Кнопки бывают текстовые (продолжить беседу) и ЖИВЫЕ (открыть экран или страницу).
 * Отбор — правила по ключевым словам ответа + последнего вопроса, с добором
 * из общего запаса по стабильному хэшу беседы.
 */
object Next {

    /** Кнопка: подпись + текстовый вопрос ИЛИ живое действие (открыть экран). */
    class Chip(val label: String, val say: String? = null, val act: ((Activity) -> Unit)? = null)

    /**
     * Base address joined with a path for each page opened through WebActivity.
     */
    private const val SITE = "https://site.example"

    // ── Живые кнопки ───────────────────────────────────────────────
    private val songs = Chip("🎵 Мои песни") { a -> a.startActivity(Intent(a, SongsActivity::class.java)) }
    /**
     * These three carry a phrase rather than an action, so pressing them sends a spoken-style
     * command as text.
     */
    private val fav = Chip("⭐ Избранное", "включи избранное")
    private val radio = Chip("📻 Радио", "включи радио")
    private val nextSong = Chip("⏭ Дальше", "дальше")
    private val contacts = Chip("📞 Позвонить") { a -> Phone.openBook(a) }
    private val shield = Chip("🛡️ Ляля-защитница") { a -> a.startActivity(Intent(a, ZashchitaSetupActivity::class.java)) }
    private val parents = Chip("👨‍👩‍👧 Родителям") { a -> WebActivity.open(a, "$SITE/zhorik/roditelyam/") }
    /**
     * startActivity throws when no app can handle the link; runCatching swallows that, so the tap
     * then does nothing.
     */
    private val cartoons = Chip("📺 Мультики") { a ->
        runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@ExampleCartoons"))) }
    }
    private val rescue = Chip("🐾 Спасти животное") { a -> WebActivity.open(a, "$SITE/spasenie/") }
    private val stones = Chip("🪨 Камешки питомцев") { a -> WebActivity.open(a, "$SITE/memory-stones/") }
    private val trees = Chip("🌳 Деревца памяти") { a -> WebActivity.open(a, "$SITE/pamyat/") }
    private val myApps = Chip("📱 Мои приложения") { a -> MyApps.menu(a) { Rail.refresh() } }
    /**
     * Zello.open returns a message string, which is shown through tell.
     */
    private val zello = Chip("📻 Рация") { a -> tell(a, Zello.open(a)) }
    private val pc = Chip("💻 На компьютер") { a -> a.startActivity(Intent(a, TransferActivity::class.java)) }
    private val shurik = Chip("💬 Спросить Шурика") { a -> tell(a, Shurik.open(a)) }
    private val toyota = Chip("🚗 Моя машина") { a -> a.startActivity(Intent(a, ManoToyotaActivity::class.java)) }

    // ── Текстовые «продолжения» ────────────────────────────────────
    private val more = Chip("🔁 Ещё вариант", "сделай ещё один вариант")
    private val shorter = Chip("✂️ Короче", "скажи то же самое короче")

    // ── Правила по теме (ключ -> кнопки) ──────────────────────────
    private val rules: List<Pair<Regex, List<Chip>>> = listOf(
        Regex("песн|музык|трек|играет|избранн|пауз|дальше|громче|тише|suno") to listOf(fav, radio, songs, nextSong),
        Regex("радио|станци") to listOf(radio, fav, songs),
        Regex("позвон|звон|набер|контакт|номер") to listOf(myApps, shield),
        Regex("собак|кошк|\\bкот|животн|питом|щен|котён|приют|ветерин") to listOf(rescue, stones, trees),
        Regex("ребён|ребен|дет[иья]|сын|доч|внук|внуч|страшно|защит|школ") to listOf(shield, parents, cartoons),
        Regex("промт|prompt|arena|картинк|рисун|видео") to listOf(more, shorter, shurik),
        Regex("памят|умер|ушёл|ушел|помни|дерев") to listOf(trees, stones),
        Regex("раци|zello") to listOf(zello, myApps),
        Regex("компьютер|файл|фото") to listOf(pc, myApps),
        Regex("тойот|toyota|машин|автомоб|сервис|шин|колёс|колес|страхов|лизинг") to listOf(toyota, myApps),
        Regex("waze|навигац|дорог|заправ|магазин|банк|прилож") to listOf(myApps, toyota),
    )

    // Запас для добора, когда правила дали меньше трёх кнопок.
    private val pool = listOf(songs, fav, shield, rescue, myApps, trees, stones, radio, pc)

    /**
     * A blank message shows no toast at all.
     */
    private fun tell(a: Activity, s: String) {
        if (s.isNotBlank()) Toast.makeText(a, s, Toast.LENGTH_LONG).show()
    }

    /** 3 кнопки под последней репликой. Стабильны в рамках одного ответа (стабильный хэш). */
    fun forTalk(user: String, bot: String): List<Chip> {
        val text = (user + " " + bot).lowercase()
        val out = LinkedHashSet<Chip>()
        // Rule order decides priority: a text about a song on the radio matches the first rule,
        // yielding fav, radio and songs, so the radio rule adds nothing.
        for ((re, chips) in rules) {
            if (re.containsMatchIn(text)) chips.forEach { if (out.size < 3) out.add(it) }
        }
        if (out.size < 3) {
            // Добор — по стабильному хэшу беседы.
            val h = kotlin.math.abs((user + bot).hashCode())
            val rest = pool.filter { it !in out }
            var k = 0
            while (out.size < 3 && k < rest.size) {
                // Takes consecutive entries with wraparound. For example, with no rule matched and
                // h = 10, the nine-entry rest gives indexes 1, 2 and 3: fav, shield and rescue.
                out.add(rest[(h + k) % rest.size])
                k++
            }
        }
        // The rules yield at most two before topping up and the pool leaves at least seven
        // candidates, so the result always has three buttons.
        return out.toList()
    }
}
