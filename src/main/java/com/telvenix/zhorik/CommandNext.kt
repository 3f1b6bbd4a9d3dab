/*
 * Wraps any no-argument function as a callback; invoking simply runs next.
 */
package com.telvenix.zhorik

class CommandNext(private val next: () -> Unit) : () -> Unit {
    override fun invoke() {
        next.invoke()
    }
}
