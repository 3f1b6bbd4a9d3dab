/*
 * Tile action that opens contacts and shows a message through Rail.say if that fails.
 */
package com.telvenix.zhorik

import android.app.Activity

internal object PhoneBookTile : (Activity) -> Unit {
    override fun invoke(a: Activity) {
        if (!Phone.openBook(a))
            Rail.say(a, "Не получилось открыть контакты.")
    }
}
