/*
 * GET request for a page of messages in the dialog with a user, always asking for a limit of 30.
 */
package cool.blaster.api.method

import cool.blaster.api.data.MessagesPagingResponse

class GetMessagesRequest(userId: Long, fromMessageId: Long) : Method<MessagesPagingResponse>("dialog/with_user/$userId/messages", "GET") {
    init {
        setParam("limit", 30)
        // A zero or negative fromMessageId leaves out from_message_id, so passing 0 sends only
        // limit.
        if (fromMessageId > 0) {
            setParam("from_message_id", fromMessageId)
        }
    }
}
