package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapMerge

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.init() {
    // flatMapMerge keeps like flows of earlier streams running; any error silently ends
    // collection, so newLike stops updating.
    stream
        .asFlow()
        .flatMapMerge(transform = this::observeLikes)
        .catch { handleLikesError(it) }
        .collect(LikesSink(newLike))
}
