/*
 * Handles an entered name by creating a folder, reporting the change, and then filling the new
 * folder.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Pravi novi folder s datim imenom, pa ga odmah puni. */
internal class NewFolderNamed(private val a: Activity, private val done: () -> Unit) :
    (String) -> Unit {
    override fun invoke(name: String) {
        // The key that newFolder returns, not the name, identifies the folder for fillFolder.
        val key = MyApps.newFolder(a, name)
        done(); MyApps.fillFolder(a, key, done)
    }
}
