/*
 * Cold flow that stops the viewers refresh loop before calling the finish endpoint, so the loop
 * halts even if that request throws.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamFinish
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class FinishStreamByIdFlow(private val streamId: Long) : Flow<StreamFinish> by finishStreamByIdFlow(streamId)

private fun finishStreamByIdFlow(streamId: Long) = flow {
    StreamsManager.stopViewersRefreshLoop()
    emit(StreamsManager.blasterApi.finishStreamById(streamId))
}
