package com.telvenix.zhorik

import android.app.Activity

/** Меню записи звонков. */
internal val CallRecMenu: (Activity) -> Unit = { CallRec.menu(it) }
