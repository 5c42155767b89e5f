/*
 * Collector adapter that passes each incoming gift through StreamsManager.processingComboGift and
 * forwards the result downstream, one out for each one in, keeping order.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.domain.entity.StreamNewGiftInfo

import kotlinx.coroutines.flow.FlowCollector

internal class MappedGiftCollector(
    private val collector: FlowCollector<StreamNewGiftInfo>,
    private val owner: MappedGiftFlow,
) : FlowCollector<StreamGiftData> {

    override suspend fun emit(value: StreamGiftData) {
        val result = StreamsManager.processingComboGift(value)
        collector.emit(result)
    }
}
