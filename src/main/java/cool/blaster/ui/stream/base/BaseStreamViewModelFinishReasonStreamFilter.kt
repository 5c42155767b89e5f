/*
 * Keeps only the finish events whose streamId equals the id of the view model's current stream;
 * the collector reads that stream once per event, so events are dropped while it is null.
 */
package cool.blaster.ui.stream.base

import cool.blaster.api.data.stream.StreamFinishViewer
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseStreamViewModelFinishReasonStreamFilter(
  private val upstream: Flow<StreamFinishViewer>,
  private val viewModel: BaseStreamViewModel,
): Flow<StreamFinishViewer>  {
  @OptIn(InternalCoroutinesApi::class)
  override suspend fun collect(collector: FlowCollector<StreamFinishViewer>) {
    upstream.collect(BaseStreamViewModelFinishReasonStreamFilterCollector(collector, viewModel))
  }
}
