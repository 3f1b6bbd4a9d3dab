/*
 * Maps a Player.Track to its title, so it can be passed as a function value.
 */
package com.telvenix.zhorik

internal object PlayerRadioTitle : Function1<Player.Track, CharSequence> {
    override fun invoke(tr: Player.Track): CharSequence = tr.title
}
