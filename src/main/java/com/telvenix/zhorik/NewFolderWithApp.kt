/*
 * Handles an entered name by creating a folder with that name that holds only the picked app's
 * package, then reports the change.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Pravi novi folder s datim imenom u kojem je odabrana aplikacija. */
internal class NewFolderWithApp(private val a: Activity, private val app: MyApps.App,
                               private val done: () -> Unit) : (String) -> Unit {
    override fun invoke(n: String) {
        // Unlike NewFolderNamed, this does not fill the new folder afterwards.
        MyApps.newFolder(a, n, listOf(app.pkg)); done()
    }
}
