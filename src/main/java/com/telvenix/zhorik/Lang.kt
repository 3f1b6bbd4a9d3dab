package com.telvenix.zhorik

import android.content.Context
import java.util.Locale

/**
 * Языки: язык общения (Prefs.lang, "auto" — как в телефоне) и язык голоса.
 * Голосом понимаются только языки, для которых есть модель речи (VOICE); для остальных
 * голос слушает на Prefs.voiceLang.
 */
object Lang {
    class L(val code: String, val label: String)

    val ALL: List<L> = listOf(
        L("ru", "Русский"), L("uk", "Українська"), L("en", "English"), L("pl", "Polski"),
        L("de", "Deutsch"), L("it", "Italiano"), L("fr", "Français"), L("es", "Español"),
        L("lt", "Lietuvių")
    )

    /** Языки, на которых есть модель речи. */
    val VOICE: List<String> = ModelLoader.MODELS.keys.toList()

    private val TAGS = mapOf(
        "ru" to "ru-RU", "uk" to "uk-UA", "en" to "en-US", "pl" to "pl-PL", "de" to "de-DE",
        "it" to "it-IT", "fr" to "fr-FR", "es" to "es-ES", "lt" to "lt-LT"
    )

    // «позвать на помощь» на каждом языке голоса
    private val CALL = mapOf(
        "ru" to "«Ляля, помоги!»", "uk" to "«Ляля, допоможи!»", "en" to "«Lyalya, help!»",
        "pl" to "«Lala, pomocy!»", "de" to "«Lyalya, Hilfe!»", "it" to "«Lyalya, aiuto!»",
        "fr" to "«Lyalya, au secours !»", "es" to "«Lyalya, ¡ayuda!»"
    )

    private val TEXTS = mapOf(
        "listening" to mapOf(
            "ru" to "Слушаю", "uk" to "Слухаю", "en" to "Listening", "pl" to "Słucham",
            "de" to "Ich höre zu", "it" to "Ascolto", "fr" to "J'écoute", "es" to "Escucho",
            "lt" to "Klausau"
        )
    )

    /** Язык общения; «auto» — язык телефона, незнакомый — русский. */
    fun current(c: Context): L {
        val set = Prefs(c).lang
        val code = if (set == "auto") Locale.getDefault().language else set
        return ALL.firstOrNull { it.code == code } ?: ALL[0]
    }

    /** Язык голоса: язык общения, если для него есть модель речи, иначе выбранный отдельно. */
    fun voice(c: Context): String {
        val code = current(c).code
        return if (code in VOICE) code else Prefs(c).voiceLang
    }

    fun label(code: String): String = ALL.firstOrNull { it.code == code }?.label ?: code

    fun callPhrase(code: String): String = CALL[code] ?: CALL.getValue("ru")

    /** BCP-47 для системного распознавания речи. */
    fun tag(c: Context): String = TAGS.getValue(current(c).code)

    fun isRu(c: Context): Boolean = current(c).code == "ru"

    fun t(c: Context, key: String): String {
        val m = TEXTS[key] ?: return key
        return m[current(c).code] ?: m.getValue("ru")
    }

    fun locale(c: Context): Locale = Locale.forLanguageTag(tag(c))
}
