package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

/** Открывает [Pano360Activity]. */
internal val Pano360Tile: (Activity) -> Unit = { a ->
  a.startActivity(Intent(a, Pano360Activity::class.java))
}
