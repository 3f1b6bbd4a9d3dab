/*
 * Handles a picked app by adding its package to the folder under key and reporting the change
 * through done. It then refills that same folder and passes done along again.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Dodaje aplikaciju u folder, javi promjenu, pa ponovo puni folder. */
internal class AddAppAndRefillFolder(
    private val a: Activity,
    private val key: String,
    private val done: () -> Unit
) : (MyApps.App) -> Unit {
    override fun invoke(app: MyApps.App) {
        MyApps.addToFolder(a, key, app.pkg); done()
        MyApps.fillFolder(a, key, done)
    }
}
