/*
 * Romani.handle runs first with a fixed phrase; its returned text goes to Rail.say.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val SayTsyganskiyChannel: (Activity) -> Unit =
    { Rail.say(it, Romani.handle(it, "цыганский канал")) }
