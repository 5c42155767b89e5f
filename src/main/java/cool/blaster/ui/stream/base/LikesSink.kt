/*
 * Wraps a SingleLiveEvent of strings as a FlowCollector that publishes each emitted likes value.
 */
package cool.blaster.ui.stream.base

import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.flow.FlowCollector

@Suppress("FunctionName")
internal fun LikesSink(event: SingleLiveEvent<String>): FlowCollector<String> =
    object : FlowCollector<String> {
        override suspend fun emit(value: String) {
            event.value = value
        }
    }
