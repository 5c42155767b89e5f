/*
 * POST request to advertising/seen that reports one ad view; the constructor builds the body once,
 * and the result is only logged.
 */
package cool.blaster.api.method

import cool.blaster.api.ApiError
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.logd
import cool.blaster.util.loge

import org.json.JSONObject

class AdSeenRequest : Method<Void> {

    /**
     * The default source is chosen when the request is built: feed_recommended if FeedManager
     * reports the feed tab as current, otherwise feed_filtered.
     */
    constructor(adType: String, duration: Int = 0, clicked: Boolean = false, source: String = if (FeedManager.isFeedCurrentTab()) "feed_recommended" else "feed_filtered") : super("advertising/seen", "POST") {
        val json = JSONObject()
        json.put("type", adType)
        // clicked and duration are sent only when set, so clicked false with duration 0 gives a
        // body with just type and source.
        if (clicked) json.put("clicked", true)
        if (duration > 0) json.put("duration", duration)
        json.put("source", source)
        setJSON(json.toString())
    }

    override fun onPostExecute(data: Void?) {
        logd(message = "Ad seen request has been sent")
    }

    override fun onError(error: ApiError) {
        // Runs the base error handling first, then logs the reason.
        super.onError(error)
        loge(message = "Ad seen request has not sent. Reason: " + error.message)
    }
}
