/*
 * Opens a fixed URL directly in WebActivity, not through Rail.web.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val WebRoditelyam: (Activity) -> Unit =
    { WebActivity.open(it, "https://studio.example/zhorik/roditelyam/") }
