/*
 * Forwards the name of each received status downstream, one string per status, keeping order and
 * duplicates.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStatusNameMapCollector(
  private val downstream: FlowCollector<String>,
): FlowCollector<StreamData.Status>  {
  override suspend fun emit(value: StreamData.Status) {
    downstream.emit(value.name)
  }
}
