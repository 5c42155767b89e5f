/*
 * Restricts gift events to one stream; each collect subscribes upstream anew through a
 * NewGiftFilterCollector bound to this streamId.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewGiftFilterFlow(
    private val upstream: Flow<StreamNewGiftInfo>,
    val streamId: Long,
) : Flow<StreamNewGiftInfo> {
    override suspend fun collect(collector: FlowCollector<StreamNewGiftInfo>) {
        upstream.collect(NewGiftFilterCollector(collector, this))
    }
}
