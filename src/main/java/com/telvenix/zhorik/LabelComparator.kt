/*
 * Orders apps by label with case ignored, by lowercasing both labels before comparing them.
 */
package com.telvenix.zhorik

/** Poredi aplikacije po nazivu, bez obzira na velika i mala slova. */
class LabelComparator : Comparator<MyApps.App> {
    override fun compare(o: MyApps.App, o1: MyApps.App): Int {
        // Labels that differ only in case compare as equal and give 0.
        val kljuc: (MyApps.App) -> String = { it.label.lowercase() }
        return compareValues(kljuc(o), kljuc(o1))
    }
}
