/*
 * Orders recordings newest first: the arguments are swapped, so a later lastModified sorts
 * earlier.
 */
package com.telvenix.zhorik

import java.io.File
import java.util.Comparator

class ZashchitaRecordingsOrder : Comparator<File> {
    override fun compare(first: File, second: File) = compareValues(second.lastModified(), first.lastModified())
}
