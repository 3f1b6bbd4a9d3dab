/*
 * Runs go as a plain callback and discards its Boolean result.
 */
package com.telvenix.zhorik

class ListenCommandRun(private val go: () -> Boolean) : () -> Unit {
    override fun invoke() {
        go()
    }
}
