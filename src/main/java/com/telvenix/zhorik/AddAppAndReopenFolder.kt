/*
 * Handles a picked app by adding its package to the folder under key and reporting the change. It
 * then calls openFolder rather than fillFolder on that folder.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Dodaje aplikaciju u folder, javi promjenu, pa ga ponovo otvara. */
internal class AddAppAndReopenFolder(
    private val a: Activity,
    private val key: String,
    private val done: () -> Unit
) : (MyApps.App) -> Unit {
    override fun invoke(app: MyApps.App) {
        MyApps.addToFolder(a, key, app.pkg); done()
        MyApps.openFolder(a, key, done)
    }
}
