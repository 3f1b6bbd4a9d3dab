/*
 * Wraps any no-argument function so that invoking this action simply forwards the call.
 */
package com.telvenix.zhorik

class ListCardAddAction(private val add: () -> Unit) : () -> Unit {
    override fun invoke() = add()
}
