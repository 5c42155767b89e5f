/*
 * Reports by PUT that a feed card was seen. Watch duration and percent are optional, and the
 * source depends on which feed tab is current.
 */
package cool.blaster.api.method

import cool.blaster.ui.feed.FeedManager

class SeenCardRequest(
    val cardId: Long,
    val duration: Int = 0,
    val percent: Int = 0,
    val source: String = if (FeedManager.isFeedCurrentTab()) "feed_recommended" else "feed_filtered",
) : Method<Any>("feed/seen_card/$cardId", "PUT") {

    init {
        // A duration or percent of zero or less is not sent.
        if (duration > 0) setParam("duration", duration)
        if (percent > 0) setParam("percent", percent)
        setParam("source", source)
        // The body is an empty JSON object, so the PUT carries a body while every value travels as
        // a parameter.
        setJSON("{}")
    }
}
