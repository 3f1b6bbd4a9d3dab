/*
 * Handles an entered name by renaming the folder under key to it and then reporting the change
 * through done.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Preimenuje folder i javi promjenu. */
internal class RenameFolder(private val a: Activity, private val key: String, private val done: () -> Unit) :
    (String) -> Unit {
    override fun invoke(n: String) { MyApps.rename(a, key, n); done() }
}
