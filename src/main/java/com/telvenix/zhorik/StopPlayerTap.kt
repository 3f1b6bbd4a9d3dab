/*
 * A callback whose invocation stops playback through Player.
 */
package com.telvenix.zhorik

class StopPlayerTap : () -> Unit {
    override fun invoke() = Player.stop()
}
