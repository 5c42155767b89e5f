/*
 * Callbacks a native ad row uses to report playback start, end and clicks.
 */
package cool.blaster.ads

interface AdEventsListener {
    fun onAdShow()
    fun onAdEndShowing(showingTime: Int)
    fun onAdClicked(showingTime: Int)
}
