/*
 * A callback whose invocation stops playback through Player.
 */
package com.telvenix.zhorik

class SongsActivityOnCreate25 : () -> Unit {
    override fun invoke() = Player.stop()
}
