/*
 * Chooses the follow-up from res: ASK calls listenCommand(false); every other result calls
 * toWake().
 */
package com.telvenix.zhorik

class CommandNextStep(private val res: Player.Res, private val service: WakeService) : () -> Unit {
    override fun invoke() {
        when (res) {
            Player.Res.ASK -> service.listenCommand(false)
            else -> service.toWake()
        }
    }
}
