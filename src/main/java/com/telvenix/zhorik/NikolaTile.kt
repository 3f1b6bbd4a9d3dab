package com.telvenix.zhorik

import android.app.Activity

/** Находит в [Rail.ours] наше приложение по пакету и открывает его через [Rail.openOur]. */
internal val NikolaTile: (Activity) -> Unit = { a ->
  Rail.openOur(a, Rail.ours.first { it.pkg == "com.telvenix.nikola" })
}
