/*
 * Mirrors the likes count of the stream currently held in the view model's data into _likesCount.
 */
package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import cool.blaster.api.data.stream.StreamData
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapLatest

class LikesCountSync(
    private val viewModel: BaseStreamViewModel
) {

    /**
     * Suspends while collecting, and flatMapLatest drops the previous stream's likes observation
     * whenever data yields a new id.
     */
    suspend fun collectLikesCount() {
        viewModel
            .data
            .map(StreamData::id)
            .asFlow()
            .flatMapLatest(viewModel.streamsManager::observeLikesCount)
            .collect(viewModel._likesCount::setValue)
    }
}
