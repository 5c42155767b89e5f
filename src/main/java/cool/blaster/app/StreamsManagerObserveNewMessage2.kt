/*
 * Exposes a list of user message data as a cold flow that emits each item in list order and then
 * completes; an empty list completes at once.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamUserMessageData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

internal suspend fun StreamsManager.observeNewMessageList2(list: List<StreamUserMessageData>): Flow<StreamUserMessageData> {
    return list.asFlow()
}
