/*
 * Turns a flow of StreamFinishViewer into a flow of their reasonId values, which may be null; each
 * collection collects upstream anew through a mapping collector.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamFinishViewer
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonIdMap(
  private val upstream: Flow<StreamFinishViewer>,
): Flow<String?>  {
  @OptIn(InternalCoroutinesApi::class)
  override suspend fun collect(collector: FlowCollector<String?>) {
    upstream.collect(BaseStreamViewModelFinishReasonIdMapCollector(collector))
  }
}
