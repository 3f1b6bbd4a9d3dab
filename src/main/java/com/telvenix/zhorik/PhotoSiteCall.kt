/*
 * Sends a base64 JPEG to Brain.callSite. With doktor set, only the question goes, as one fresh
 * message tagged "doktor"; otherwise the whole history goes, with an empty tag.
 */
package com.telvenix.zhorik

/** Вызов сайта с фото. */
internal class PhotoSiteCall(
    private val doktor: Boolean, private val question: String,
    private val hist: List<ChatStore.Msg>, private val prefs: Prefs, private val jpegB64: String
) : () -> String {
    override fun invoke() = Brain.callSite(
        if (doktor) listOf(ChatStore.Msg("me", question, System.currentTimeMillis())) else hist,
        "", prefs.familyCode, jpegB64, if (doktor) "doktor" else "")
}
