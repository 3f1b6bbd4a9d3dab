package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

/** Открывает [HealthActivity]. */
internal val HealthTile: (Activity) -> Unit = { a ->
  a.startActivity(Intent(a, HealthActivity::class.java))
}
