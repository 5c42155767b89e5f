package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapMerge

@OptIn(InternalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectGifts() {
    // Gifts go unfiltered to newGift, and earlier streams' gift flows keep running.
    stream.asFlow()
        .flatMapMerge(transform = this::observeGifts)
        .collect(GiftSink(newGift))
}
