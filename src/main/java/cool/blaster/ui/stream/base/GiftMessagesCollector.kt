package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectGifts() {
    // Gifts go unfiltered to newGift; an earlier stream's gift flow is cancelled when the stream changes.
    stream.asFlow()
        .flatMapLatest(transform = this::observeGifts)
        .collect(GiftSink(newGift))
}
