package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamFinishViewer
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStreamFilterCollector(
  private val downstream: FlowCollector<StreamFinishViewer>,
  private val viewModel: BaseStreamViewModel,
): FlowCollector<StreamFinishViewer>  {
  /**
   * Reads the stream on every event, so after a switch old events drop; with no stream, all drop.
   */
  override suspend fun emit(value: StreamFinishViewer) {
    // Only pass on finish events that belong to the stream currently shown
    val current = viewModel.stream.value
    if (current != null && value.streamId == current.id) {
      downstream.emit(value)
    }
  }
}
