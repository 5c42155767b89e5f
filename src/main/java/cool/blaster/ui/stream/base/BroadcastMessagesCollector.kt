package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapMerge

@OptIn(InternalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectBroadcastMessages() {
    // flatMapMerge never cancels earlier inner flows, so a previous stream's messages keep
    // arriving.
    stream.asFlow()
        .flatMapMerge(transform = StreamMessageObserver(this)::newMessagesFor)
        .let(::BroadcastMessageFilter)
        .collect(BroadcastMessageSink(newBroadcastMessage))
}
