/*
 * GET request for one idea, paged by limit and offset, which default to 21 and 0.
 */
package cool.blaster.api.method

import cool.blaster.api.data.IdeaContainer

class IdeaDetailsRequest(ideaId: Long, limit: Int = 21, offset: Int = 0) : Method<IdeaContainer>("idea/$ideaId", "GET") {
    init {
        setParam("limit", limit)
        setParam("offset", offset)
    }
}
