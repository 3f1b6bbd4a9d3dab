/*
 * Row tap action: on the playing row it toggles playback. Otherwise it marks the row heard,
 * refreshes the list and plays every shown row, starting from this one.
 */
package com.telvenix.zhorik

class SongRowTap(
    private val now: Boolean,
    private val activity: SongsActivity,
    private val row: SongsActivity.Row
) : () -> Unit {
    override fun invoke() {
        if (now) { Player.toggle(activity); return }
        // indexOf returns -1 for a row that is not shown, and the clamp turns that into 0, the
        // first item.
        val i = activity.shown.indexOf(row).coerceAtLeast(0)
        activity.markHeard(row.id)
        activity.listAdapter.notifyDataSetChanged()
        Player.playAll(activity, activity.shown.map { activity.label(it) to it.id }, i)
        activity.syncBar()
    }
}
