package com.telvenix.zhorik

object Wake {
    private val greet = setOf("привет", "эй", "слушай", "здравствуй", "алло", "ну")

    /** Находит любое имя Жорика во фразе и возвращает то, что после него.
     *  Пустая строка — после имени ничего нет.
     *  null — имени нет. */
    fun extract(text: String, wakeWords: List<String>): String? {
        // Only the text is normalized. wakeWords are compared as given, so they must already be
        // lowercase and use е instead of ё.
        val norm = text.lowercase().replace('ё', 'е')
        val words = norm.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotBlank() }

        // 1) многословное имя — всё после него
        wakeWords.filter { it.contains(' ') }.forEach { w ->
            val joined = words.joinToString(" ")
            // This is a plain substring search, so a name may match inside a longer word. The
            // first name found, in list order, wins.
            val i = joined.indexOf(w)
            if (i >= 0) return joined.substring(i + w.length).trim()
        }

        // 2) однословное имя: сравниваем по словам, допускаем одну опечатку
        //    (дистанция Левенштейна ≤1), если имя от 5 букв, а слово от 4.
        //    Хвост после имени: ведущие обращения (привет/эй/слушай…) отсекаем; остальное — запрос.
        val markers = wakeWords.filter { !it.contains(' ') }
        words.forEachIndexed { i, w ->
            if (markers.none { matches(w, it) }) return@forEachIndexed
            val tail = mutableListOf<String>(); var real = false
            // Only greetings right after the name are dropped: "жорик эй привет включи эй" gives
            // "включи эй".
            for (x in words.drop(i + 1)) when {
                real -> tail.add(x)
                x !in greet -> { tail.add(x); real = true }
            }
            return tail.joinToString(" ")
        }
        return null
    }

    /** Команда [cmd] из [extract], но как услышана: со знаками («7,2») и без имени перед ней. */
    fun said(text: String, cmd: String): String {
        val word = Regex("[\\p{L}\\p{N}]+")
        val all = word.findAll(text).toList()
        val n = word.findAll(cmd).count()
        return if (n == 0 || n > all.size) text else text.substring(all[all.size - n].range.first)
    }

    private fun matches(word: String, wake: String): Boolean {
        if (word == wake) return true
        // For example, "жорек" matches "жорик" with one substitution. Names under 5 letters need
        // an exact match.
        return wake.length >= 5 && word.length >= 4 && distance(word, wake) <= 1
    }

    private fun distance(a: String, b: String): Int {
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + cost)
        }
        return dp[a.length][b.length]
    }

    private val stopWords = listOf("стоп", "хватит", "отбой", "спасибо все", "спасибо пока", "пока", "спи")

    /** Фраза — стоп-команда. Сравниваем только целиком или по слову в начале,
     *  чтобы стоп-слово посреди фразы не срабатывало. */
    fun isStop(text: String): Boolean {
        val t = text.lowercase().replace('ё', 'е').trim()
        // The trailing space keeps "стопка" from matching "стоп".
        return stopWords.any { t == it || t.startsWith("$it ") }
    }
}
