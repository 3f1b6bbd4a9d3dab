package com.telvenix.zhorik

import android.content.Context

/** Все настройки помощника в одном месте. Ключ API хранится локально, в APK не вшивается. */
class Prefs(context: Context) {
    /**
     * The application context keeps this object from holding an Activity; writes below use
     * apply(), which returns before the disk write finishes.
     */
    private val prefs = context.applicationContext.getSharedPreferences("zhorik", Context.MODE_PRIVATE)

    /** Ключ ElevenLabs в локальных настройках — для озвучки. */
    var elevenKey: String
        get() = prefs.getString("elevenKey", "") ?: ""
        set(v) = prefs.edit().putString("elevenKey", v.trim()).apply()

    /** Адрес ElevenLabs (живой голос); по умолчанию настоящий адрес. */
    val elevenBase: String
        get() = prefs.getString("elevenBase", null) ?: "https://api.elevenlabs.io"

    /**
     * The getter returns whatever KeyCheck.clean stored, or "" when never set.
     */
    var apiKey: String
        get() = prefs.getString("apiKey", "") ?: ""
        set(v) = prefs.edit().putString("apiKey", KeyCheck.clean(v)).apply()

    /** Код семьи, хранится в верхнем регистре. */
    var familyCode: String
        get() = prefs.getString("familyCode", "") ?: ""
        set(v) = prefs.edit().putString("familyCode", v.trim().uppercase()).apply()

    /** Медкарта ребёнка, не длиннее 2000 символов. Только на этом
     *  телефоне — в APK не вшивается. */
    var medCard: String
        get() = prefs.getString("medCard", "") ?: ""
        set(v) = prefs.edit().putString("medCard", v.trim().take(2000)).apply()

    /**
     * A blank value stores DEFAULT_MODEL instead, so the setter never writes an empty model.
     */
    var model: String
        get() = prefs.getString("model", DEFAULT_MODEL) ?: DEFAULT_MODEL
        set(v) = prefs.edit().putString("model", v.trim().ifEmpty { DEFAULT_MODEL }).apply()

    /** Адрес сервиса Claude (Anthropic Messages API); пусто — настоящий адрес. */
    var aiBase: String
        get() = prefs.getString("aiBase", DEFAULT_AI_BASE) ?: DEFAULT_AI_BASE
        set(v) = prefs.edit().putString("aiBase", v.trim().ifEmpty { DEFAULT_AI_BASE }).apply()

    var name: String
        get() = prefs.getString("name", "Ляля") ?: "Ляля"
        set(v) = prefs.edit().putString("name", v.trim().ifEmpty { "Ляля" }).apply()

    /** Язык ответов; по умолчанию "auto". */
    var lang: String
        get() = prefs.getString("lang", "auto") ?: "auto"
        set(v) = prefs.edit().putString("lang", v).apply()

    /** Имена детей через запятую (на этом телефоне). */
    var kidNames: String
        get() = prefs.getString("kidNames", "") ?: ""
        set(v) = prefs.edit().putString("kidNames", v).apply()

    /**
     * Splits on commas only; each name is trimmed and anything under 2 characters is dropped.
     * "Аня, Я ,Петя" gives ["Аня", "Петя"], and an empty value gives an empty list.
     */
    fun kidNameList(): List<String> =
        kidNames.split(',').map { it.trim() }.filter { it.length >= 2 }

    /** Язык голоса (отдельно от lang). */
    var voiceLang: String
        get() = prefs.getString("voiceLang", "ru") ?: "ru"
        set(v) = prefs.edit().putString("voiceLang", v).apply()

    /** Адрес, откуда скачиваются модели речи; пусто — настоящий адрес. */
    var modelBase: String
        get() = prefs.getString("modelBase", ModelLoader.BASE) ?: ModelLoader.BASE
        set(v) = prefs.edit().putString("modelBase", v.trim().ifEmpty { ModelLoader.BASE }).apply()

    /** Фразы пробуждения — через запятую, точку с запятой или с новой строки.
     *  Пустое значение возвращает набор по умолчанию. */
    var wakeWords: String
        get() = prefs.getString("wakeWords", DEFAULT_WAKE) ?: DEFAULT_WAKE
        set(v) = prefs.edit().putString("wakeWords", v.trim().ifEmpty { DEFAULT_WAKE }).apply()

    /**
     * Unlike model, an empty project is stored as-is; the default applies only when nothing was
     * ever saved.
     */
    var project: String
        get() = prefs.getString("project", DEFAULT_PROJECT) ?: DEFAULT_PROJECT
        set(v) = prefs.edit().putString("project", v).apply()

    var speak: Boolean
        get() = prefs.getBoolean("speak", true)
        set(v) = prefs.edit().putBoolean("speak", v).apply()

    /** После ответа слушать дальше без повторного слова пробуждения. */
    var followUp: Boolean
        get() = prefs.getBoolean("followUp", true)
        set(v) = prefs.edit().putBoolean("followUp", v).apply()

    var rate: Float
        get() = prefs.getFloat("rate", 1.0f)
        set(v) = prefs.edit().putFloat("rate", v).apply()

    /** Высота голоса (1.0 = как есть), при чтении ограничена 0.25..1.3. */
    var pitch: Float
        get() = prefs.getFloat("pitch", 1.15f).coerceIn(0.25f, 1.3f)
        set(v) = prefs.edit().putFloat("pitch", v).apply()

    /** Выбранный голос. Пусто — выбор по умолчанию. */
    var voice: String
        get() = prefs.getString("voice", "") ?: ""
        set(v) = prefs.edit().putString("voice", v).apply()

    /** Ночной детский режим, начиная с bedHour. */
    var kidsNight: Boolean
        get() = prefs.getBoolean("kidsNight", false)
        set(v) = prefs.edit().putBoolean("kidsNight", v).apply()

    /** Час отхода ко сну, в пределах 17..23. */
    var bedHour: Int
        get() = prefs.getInt("bedHour", 21).coerceIn(17, 23)
        set(v) = prefs.edit().putInt("bedHour", v.coerceIn(17, 23)).apply()

    /** Фразы пробуждения + имена из словаря имён + имена детей —
     *  один список без повторов. */
    fun wakeList(): List<String> {
        // Only the typed phrases are lower-cased and have ё turned into е; "Лялёчка; ab" yields
        // just "лялечка".
        val base = wakeWords.lowercase()
            .split(',', ';', '\n').map { it.trim().replace('ё', 'е') }
            .filter { it.length >= 3 }
        // These names are neither lower-cased nor stripped of ё, and they need 3+ characters, so a
        // two-letter child name from kidNameList never becomes a wake word.
        val names = (Ph.x("NAMES") + kidNameList()).filter { it.length >= 3 }
        // distinct compares exact strings, keeping the first occurrence, so typed phrases come
        // before names.
        return (base + names).distinct()
    }

    companion object {
        /** Модель по умолчанию. */
        const val DEFAULT_MODEL = "claude-sonnet-5-5"
        /** Адрес сервиса Claude. */
        const val DEFAULT_AI_BASE = "https://api.anthropic.com"
        /**
         * Comma-separated so wakeList splits it into six phrases.
         */
        val DEFAULT_WAKE = "ляля, лялечка, лялю, ляле, лялей, ляли"

        const val DEFAULT_PROJECT =
            "Студия Bellhaven: песни и клипы. Цепочка: идея → стихи → музыка в Suno → сцены в Arena AI → монтаж в CapCut → YouTube, TikTok, Instagram.\n" +
            "\n" +
            "Текущий проект: «Во главе стола». Русский язык, кинематографичная баллада (фортепиано, струнные, ~70 bpm), мужской вокал от лица зятя, ≈4:30.\n" +
            "Сюжет: парень женится на красавице; тесть — пьяница, гуляка и тиран, его боятся и любят. Зятя не любят: тёща против, жена требует слишком многого. Тесть умирает, в рай его дух не пустили — он вселяется в мягкого зятя, и семья начинает его любить. Душа парня борется, вырастает и выгоняет дух; он остаётся сильным, а жена и тёща продолжают бояться и уважать.\n" +
            "Припев: «Во главе стола — не я, / Не мой голос, не мой взгляд. / Тёща смотрит сквозь меня, / Для жены я виноват.»\n" +
            "Финальный припев: «Во главе стола — я сам, / Не его — мой твёрдый взгляд…»\n" +
            "Статус: стихи v2 на правках, дальше — пакет для Suno."
    }
}
