/*
 * Builds the GET request for users' reactions to the current account, with a page size that
 * depends on premium status and an optional offset.
 */
package cool.blaster.api.method

import cool.blaster.api.data.ResponseUsers
import cool.blaster.app.AccountManager

class ReactionsToYou(limit: Int = MAX_LIMIT, offset: Int = 0) : Method<ResponseUsers>("user/reactions_to_me", "GET") {

    companion object {
        private const val MAX_LIMIT = 16
    }

    init {
        // Only premium accounts send the caller's limit. Other accounts always send 10, so
        // ReactionsToYou(16) sends 10 without premium.
        if (AccountManager.isPremiumActivated) setParam("limit", limit)
        else setParam("limit", 10)
        // An offset of zero or less is left out of the request.
        if (offset > 0) setParam("offset", offset)
    }
}
