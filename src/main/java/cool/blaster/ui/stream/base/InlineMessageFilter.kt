package cool.blaster.ui.stream.base

import cool.blaster.domain.entity.StreamMessage
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the messages of the upstream flow whose style is "inline".
@OptIn(InternalCoroutinesApi::class)
internal class InlineMessageFilter(
    private val upstream: Flow<StreamMessage>
) : Flow<StreamMessage> {

    /**
     * A new filtering collector wraps each collect call, so separate collections share no state.
     */
    override suspend fun collect(collector: FlowCollector<StreamMessage>) {
        upstream.collect(InlineMessageFilterCollector(collector))
    }
}
