/*
 * Adapts a plain StreamData flow to a Result collector by wrapping each value in Result.success.
 */
package cool.blaster.ui.camera

import cool.blaster.api.data.stream.StreamData

import kotlinx.coroutines.flow.FlowCollector

class StreamDataResultCollector(private val collector : FlowCollector<Result<StreamData>>)
    : FlowCollector<StreamData> {
    override suspend fun emit(value: StreamData) {
        collector.emit(Result.success(value))
    }
}
