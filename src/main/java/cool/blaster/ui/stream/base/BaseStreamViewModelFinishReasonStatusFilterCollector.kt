/*
 * Forwards every status except CREATED and ONLINE unchanged, so the check lists the statuses to
 * drop and any other constant passes, repeated ones included.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStatusFilterCollector(
  private val downstream: FlowCollector<StreamData.Status>,
): FlowCollector<StreamData.Status>  {
  override suspend fun emit(value: StreamData.Status) {
    // Created and online streams have not finished yet
    if (value != StreamData.Status.CREATED && value != StreamData.Status.ONLINE) {
      downstream.emit(value)
    }
  }
}
