/*
 * Forwards the reasonId of each received StreamFinishViewer downstream, including null, one value
 * per event and in order.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamFinishViewer
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonIdMapCollector(
  private val downstream: FlowCollector<String?>,
): FlowCollector<StreamFinishViewer>  {
  override suspend fun emit(value: StreamFinishViewer) {
    downstream.emit(value.reasonId)
  }
}
