package cool.blaster.ui.stream.base

import androidx.lifecycle.asFlow
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest

@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal suspend fun BaseStreamViewModel.collectBroadcastMessages() {
    // flatMapLatest cancels the previous stream's inner flow, so only the current stream's
    // messages arrive.
    stream.asFlow()
        .flatMapLatest(transform = StreamMessageObserver(this)::newMessagesFor)
        .let(::BroadcastMessageFilter)
        .collect(BroadcastMessageSink(newBroadcastMessage))
}
