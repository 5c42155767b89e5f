/*
 * Builds one stream's message flow from its id and its user's id, called again per stream by
 * collectInlineMessages.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.flow.Flow

internal fun BaseStreamViewModel.observeInlineStream(
    streamData: StreamData
): Flow<StreamMessage> = streamsManager.observeNewMessage(
    streamData.id,
    streamData.user.id
)
