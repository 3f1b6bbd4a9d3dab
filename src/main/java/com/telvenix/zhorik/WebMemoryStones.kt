/*
 * Hands a fixed URL to Rail.web instead of opening WebActivity directly.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val WebMemoryStones: (Activity) -> Unit = { Rail.web(it, "https://studio.example/memory-stones/") }
