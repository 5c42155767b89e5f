/*
 * GET request for one page of user/dialogs, selected by the offset and limit parameters.
 */
package cool.blaster.api.method

import cool.blaster.api.data.DialogsResponse

class DialogsListRequest(
        val limit: Int,
        val offset: Int
) : Method<DialogsResponse>("user/dialogs", "GET") {

    init {
        setParam("offset", offset)
        setParam("limit", limit)
    }
}
