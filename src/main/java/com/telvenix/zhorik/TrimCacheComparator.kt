/*
 * Sorts files newest first by comparing b's last-modified time against a's.
 */
package com.telvenix.zhorik

import java.io.File

import kotlin.comparisons.compareValues

internal class TrimCacheComparator<T> : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
}
