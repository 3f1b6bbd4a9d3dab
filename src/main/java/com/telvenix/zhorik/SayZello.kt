/*
 * The open call on this line runs first; its result goes to Rail.say.
 */
package com.telvenix.zhorik

import android.app.Activity

internal val SayZello: (Activity) -> Unit = { Rail.say(it, Zello.open(it)) }
