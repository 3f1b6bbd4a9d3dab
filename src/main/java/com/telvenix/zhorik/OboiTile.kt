package com.telvenix.zhorik

import android.app.Activity

internal object OboiTile : (Activity) -> Unit {
    /**
     * first throws NoSuchElementException if Rail.ours holds no com.telvenix.oboi entry.
     */
    override fun invoke(a: Activity) =
        Rail.openOur(a, Rail.ours.first { it.pkg == "com.telvenix.oboi" })
}
