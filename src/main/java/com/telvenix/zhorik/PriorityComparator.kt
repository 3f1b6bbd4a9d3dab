/*
 * Orders pairs so that those whose first string starts with a listed system prefix sort after all
 * others, while keeping the relative order within each group to the sort.
 */
package com.telvenix.zhorik

import kotlin.Comparator
import kotlin.Pair

class PriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements must be Pair<String, String>, otherwise the cast throws ClassCastException.
        val pa = (a as Pair<String, String>).first.startsWith("com.sec.") ||
            a.first.startsWith("com.samsung.") ||
            a.first.startsWith("com.google.android.calculator") ||
            a.first.startsWith("com.android.")
        val pb = (b as Pair<String, String>).first.startsWith("com.sec.") ||
            b.first.startsWith("com.samsung.") ||
            b.first.startsWith("com.google.android.calculator") ||
            b.first.startsWith("com.android.")
        // false sorts before true: ("com.android.x", _) against ("org.y", _) returns 1.
        return compareValues(pa, pb)
    }
}
