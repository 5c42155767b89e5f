/*
 * Cold flow that, on each collection, fetches the stream link for the given user id and emits only
 * its link field.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LinkShareCurrentStreamFlow(private val streamUserId: Long) : Flow<String> by linkShareCurrentStreamFlow(streamUserId)

private fun linkShareCurrentStreamFlow(streamUserId: Long) = flow {
    emit(StreamsManager.blasterApi.streamLink(streamUserId).link)
}
