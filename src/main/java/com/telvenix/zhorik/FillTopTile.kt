package com.telvenix.zhorik

import android.graphics.drawable.Drawable

/** Pločica gornjeg reda, tap = radnja. */
internal data class FillTopTile(
    val key: String,
    val label: String,
    val icon: Drawable?,
    val emoji: String,
    val tap: () -> Unit
)
