/*
 * Function object that gets a package's icon from MyApps; the result may be null.
 */
package com.telvenix.zhorik

import android.app.Activity
import android.graphics.drawable.Drawable

/* loads the app icon */
internal class IconLoader(private val pkg: String) : (Activity) -> Drawable? {
    override fun invoke(x: Activity): Drawable? = MyApps.icon(x, pkg)
}
