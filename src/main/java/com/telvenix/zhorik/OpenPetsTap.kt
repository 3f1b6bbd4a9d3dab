/*
 * Tap action that opens PetsActivity from the given activity.
 */
package com.telvenix.zhorik

import android.app.Activity

/** Tap otvara PetsActivity. */
internal class OpenPetsTap(private val a: Activity) : () -> Unit {
    override fun invoke() {
            PetsActivity.open(a)
    }
}
