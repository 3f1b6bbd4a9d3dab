package com.telvenix.zhorik

import android.app.Activity

/** «Избранное»: включить избранное в плеере и озвучить ответ. */
internal val HandleFavorites: (Activity) -> Unit = {
    Player.handle(it, "включи избранное")
    Player.unduck()                          // воспроизведение → повышаем голос
    Rail.say(it, Player.lastSay)
}
