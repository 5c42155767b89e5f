/*
 * GET request for the dialog with the given user, parsed into Chat.
 */
package cool.blaster.api.method

import cool.blaster.api.data.Chat

class ChatRequest(userId: Long) : Method<Chat>("dialog/with_user/$userId", "GET")
