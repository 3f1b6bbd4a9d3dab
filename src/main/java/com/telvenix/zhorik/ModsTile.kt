package com.telvenix.zhorik

import android.app.Activity
import android.content.Intent

/** Открывает [ModsActivity]. */
internal val ModsTile: (Activity) -> Unit = { a ->
  a.startActivity(Intent(a, ModsActivity::class.java))
}
