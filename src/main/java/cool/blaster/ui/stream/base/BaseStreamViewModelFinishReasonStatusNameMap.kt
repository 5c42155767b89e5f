/*
 * Turns a flow of StreamData.Status into a flow of their name strings; each collection collects
 * upstream anew through a mapping collector, one string per status.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStatusNameMap(
  private val upstream: Flow<StreamData.Status>,
): Flow<String>  {
  @OptIn(InternalCoroutinesApi::class)
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(BaseStreamViewModelFinishReasonStatusNameMapCollector(collector))
  }
}
