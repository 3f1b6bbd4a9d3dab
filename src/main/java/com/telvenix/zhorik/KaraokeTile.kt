package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

/** Открывает [KaraokeActivity]. */
internal val KaraokeTile: (Activity) -> Unit = { a ->
  a.startActivity(Intent(a, KaraokeActivity::class.java))
}
