/*
 * Function object that calls Rail.refresh when invoked.
 */
package com.telvenix.zhorik

internal object RefreshRailLater : () -> Unit {
    override fun invoke() {
        Rail.refresh()
    }
}
