/*
 * Lazily maps raw gift data to new-gift info. Each collect subscribes upstream through a fresh
 * MappedGiftCollector, so no gift is processed until collection starts.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.domain.entity.StreamNewGiftInfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedGiftFlow(
    private val upstream: Flow<StreamGiftData>,
) : Flow<StreamNewGiftInfo> {

    override suspend fun collect(collector: FlowCollector<StreamNewGiftInfo>) {
        upstream.collect(MappedGiftCollector(collector, this))
    }
}
