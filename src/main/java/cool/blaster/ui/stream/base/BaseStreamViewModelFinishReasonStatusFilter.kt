/*
 * Filters a flow of StreamData.Status: each collection collects upstream anew through a filtering
 * collector that keeps the order and simply skips the statuses it rejects.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStatusFilter(
  private val upstream: Flow<StreamData.Status>,
): Flow<StreamData.Status>  {
  @OptIn(InternalCoroutinesApi::class)
  override suspend fun collect(collector: FlowCollector<StreamData.Status>) {
    upstream.collect(BaseStreamViewModelFinishReasonStatusFilterCollector(collector))
  }
}
