/*
 * Fetches the dialog messages with one user and limits the page to a single message.
 */
package cool.blaster.api.method

import cool.blaster.api.data.MessagesPagingResponse

class ReadDialogRequest(userId: Long) : Method<MessagesPagingResponse>("dialog/with_user/$userId/messages", "GET") {

    init {
        setParam("limit", 1)
    }
}
