package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapMerge

@OptIn(InternalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectInlineMessages() {
    // Each stream value adds a flow; earlier streams' flows keep running alongside it.
    stream.asFlow()
        .flatMapMerge(transform = this::observeInlineStream)
        .let(::InlineMessageFilter)
        .collect(InlineMessageSink(newInlineMessage))
}
