/*
 * Action value that forwards the given activity to Vpn.show unchanged.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val ShowVpn: (Activity) -> Unit = { Vpn.show(it) }
