/*
 * Opens the item's folder by key, handing RefreshAfterOpen to MyApps.openFolder as its callback.
 */
package com.telvenix.zhorik

import android.app.Activity

internal class OpenFolderAction(private val item: MyApps.Item) : (Activity) -> Unit {
    override fun invoke(x: Activity) {
        MyApps.openFolder(x, item.key, RefreshAfterOpen)
    }
}
