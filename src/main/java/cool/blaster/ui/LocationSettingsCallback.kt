/*
 * When an address is received, asks FeedManager for the nearby feed with false; address errors are
 * ignored.
 */
package cool.blaster.ui

import cool.blaster.api.data.ParsedLocation
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.LocationUtil

internal class LocationSettingsCallback : LocationUtil.LocationEventListener {

    override fun onAddressReceived(parsedLocation: ParsedLocation) {
        FeedManager.requestNearbyFeed(false)
    }

    override fun onAddressReceivedError(reason: String) {
        // do nothing
    }

}
