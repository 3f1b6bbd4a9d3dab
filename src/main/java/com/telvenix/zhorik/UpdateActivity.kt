package com.telvenix.zhorik

import android.app.Activity
import android.os.Bundle

/** Пустое окно: запускает установку обновления и сразу закрывается. */
class UpdateActivity : Activity() {
    /**
     * No layout is set; the window closes right after Updater.install returns.
     */
    override fun onCreate(b: Bundle?) { super.onCreate(b); Updater.install(this); finish() }
}
