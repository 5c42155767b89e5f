package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectInlineMessages() {
    // Each stream value replaces the flow; the earlier stream's flow is cancelled.
    stream.asFlow()
        .flatMapLatest(transform = this::observeInlineStream)
        .let(::InlineMessageFilter)
        .collect(InlineMessageSink(newInlineMessage))
}
