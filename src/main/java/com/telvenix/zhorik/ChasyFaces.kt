/*
 * Maps a Pogoda.Kind, a day flag and an hour to one of fifteen drawable ids, ch01 to ch15. The
 * hour matters only for SUN.
 */
package com.telvenix.zhorik

object ChasyFaces {
    private val faceIcons = intArrayOf(
        R.drawable.ch01, R.drawable.ch02, R.drawable.ch03, R.drawable.ch04, R.drawable.ch05,
        R.drawable.ch06, R.drawable.ch07, R.drawable.ch08, R.drawable.ch09, R.drawable.ch10,
        R.drawable.ch11, R.drawable.ch12, R.drawable.ch13, R.drawable.ch14, R.drawable.ch15,
    )
    /**
     * n is 1-based and clamped, so face(0) and face(-3) give ch01, and face(20) gives ch15.
     */
    private fun face(n: Int): Int = faceIcons[(n - 1).coerceIn(0, 14)]

    fun pick(k: Pogoda.Kind?, isDay: Boolean, hour: Int): Int = when (k) {
        // An unknown kind falls back to the sun and moon faces, ch03 by day and ch02 by night,
        // with no hour check.
        null              -> if (isDay) face(3) else face(2)
        Pogoda.Kind.SNOW       -> if (isDay) face(9)  else face(1)
        Pogoda.Kind.STORM      -> face(4)
        Pogoda.Kind.FOG        -> face(8)
        Pogoda.Kind.SHOWER     -> face(6)
        Pogoda.Kind.RAIN       -> if (isDay) face(11) else face(6)
        Pogoda.Kind.DRIZZLE    -> if (isDay) face(14) else face(6)
        Pogoda.Kind.CLOUD      -> face(15)
        Pogoda.Kind.PART_DAY   -> face(12)
        Pogoda.Kind.PART_NIGHT -> face(2)
        // At night the result is ch02. By day, hours 6–8 and 17–20 inclusive give ch13: hour 20
        // gives ch13, and hour 21 gives ch03.
        Pogoda.Kind.SUN        -> when {
            !isDay -> face(2)
            // ранок і вечір
            hour in 6..8 || hour in 17..20 -> face(13)
            else -> face(3)
        }
        Pogoda.Kind.MOON       -> face(2)
    }
}
