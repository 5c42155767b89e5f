/*
 * Builds a GET to feed from the filters. Gender and the age range are always sent, distance only
 * when the account's search distance is available and the filter is below its maximum, followed by
 * the location.
 */
package cool.blaster.api.method

import cool.blaster.api.data.FeedFilters
import cool.blaster.api.data.ResponseUsers
import cool.blaster.app.AccountManager

class NearbyFeedRequest(
    val feedFilters: FeedFilters
) : Method<ResponseUsers>("feed", HttpMethod.GET) {
    init {
        setParam("gender", feedFilters.gender)
        setParam("age_from", feedFilters.ageFrom)
        setParam("age_to", feedFilters.ageTo)

        AccountManager.user.run {
            // A distance equal to maxSearchDistance is left out of the query.
            if (searchDistance.isAvailable && feedFilters.distance < searchDistance.maxSearchDistance) {
                setParam("distance", feedFilters.distance)
            }
        }

        setParam("location[x]", feedFilters.location.latitude)
        setParam("location[y]", feedFilters.location.longitude)
    }
}
