package com.telvenix.zhorik

import android.app.Activity
import android.graphics.drawable.Drawable

/* the folder icon tile, 104dp in pixels */
internal class FolderIconLoader(private val item: MyApps.Item) :
    (Activity) -> Drawable {
    /**
     * Truncates to whole pixels: at density 2.625, 104 × 2.625 = 273 px.
     */
    override fun invoke(x: Activity): Drawable =
        MyApps.folderIcon(x, item, (104 * x.resources.displayMetrics.density).toInt())
}
