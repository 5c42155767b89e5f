/*
 * Wraps a gift flow so that collecting it sends every source item through
 * ObserveGiftSentFilterCollector, which decides what reaches the caller.
 */
package cool.blaster.app

import cool.blaster.domain.entity.StreamNewGiftInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveGiftSentFilter(
    private val source: Flow<StreamNewGiftInfo>,
) : Flow<StreamNewGiftInfo> {
    override suspend fun collect(collector: FlowCollector<StreamNewGiftInfo>) {
        // Every collect call starts a new collection of the source.
        source.collect(ObserveGiftSentFilterCollector(collector))
    }
}
