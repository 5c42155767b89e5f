/*
 * Exposes a list of user message data as a flow emitting items in order.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamUserMessageData
import kotlinx.coroutines.flow.asFlow

internal suspend fun StreamsManager.observeNewMessageList3(list: List<StreamUserMessageData>) = list.asFlow()
