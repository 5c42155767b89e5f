/*
 * Holds a throwable and, each time it is invoked, emits it to the stored collector as a
 * Result.failure.
 */
package cool.blaster.ui.camera

import cool.blaster.api.data.stream.StreamData

import kotlinx.coroutines.flow.FlowCollector

class EmitStreamFailure(
    private val collector : FlowCollector<Result<StreamData>>,
    private val e : Throwable
) {
    suspend operator fun invoke() {
        collector.emit(Result.failure(e))
    }
}
