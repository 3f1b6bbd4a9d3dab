/*
 * Wraps a pet question into a no-argument call: one "me" message stamped now, sent with the family
 * code and frames to brain.callSite tagged "pet".
 */
package com.telvenix.zhorik

/** Вызов сайта для питомца: вопрос и кадры. */
internal class PetSiteCall(
    private val brain: Brain, private val text: String,
    private val prefs: Prefs, private val frames: List<String>
) : () -> String {
    override fun invoke() = brain.callSite(
        listOf(ChatStore.Msg("me", text, System.currentTimeMillis())),
        "", prefs.familyCode, "", "pet", frames)
}
