/*
 * Tap action for a folder tile that opens the folder by the item's key and passes done along.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Tap na pločicu foldera otvara taj folder. */
internal class OpenFolderTile(
    private val a: Activity,
    private val f: MyApps.Item,
    private val done: () -> Unit
) : () -> Unit {
    override fun invoke() {
            MyApps.openFolder(a, f.key, done)
    }
}
