/*
 * Function object that calls Rail.refresh when invoked.
 */
package com.telvenix.zhorik

internal object RefreshRail : () -> Unit {
    override fun invoke() {
        Rail.refresh()
    }
}
