package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.init() {
    // flatMapLatest cancels the like flow of the previous stream; any error silently ends
    // collection, so newLike stops updating.
    stream
        .asFlow()
        .flatMapLatest(transform = this::observeLikes)
        .catch { handleLikesError(it) }
        .collect(LikesSink(newLike))
}
