package com.telvenix.zhorik

import android.app.Activity

private object CinemaTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        // Delegates to CinemaActivity.open instead of building an Intent here.
        CinemaActivity.open(a)
    }
}
