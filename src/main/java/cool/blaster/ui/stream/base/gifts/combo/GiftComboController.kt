/*
 * Tracks gifts sent in one live stream and opens a short combo window in which the user can send
 * the latest gift again. The init block works out the stream id, either given directly or found
 * through the streamer's user id in the stream list. It then collects that stream's gift events,
 * publishes each one as lastSentGift and restarts a three-second timer that drives isActive.
 * onIncrement sends the stored gift again and reports success through onComboSent. Every coroutine
 * runs in the supplied scope.
 */
package cool.blaster.ui.stream.base.gifts.combo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.app.StreamsManager
import cool.blaster.app.VibrateUtils
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.SingleLiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

/**
 * streamId wins when both ids are given; if both are null, init throws IllegalStateException
 * inside its coroutine rather than calling handleError.
 */
class GiftComboController(
    private val scope: CoroutineScope,
    private val streamId: Long? = null,
    private val streamUserId: Long? = null,
    private val handleError: (Throwable) -> Unit
) {
    /**
     * Held so that each new gift can cancel the running timer before starting another.
     */
    private var timerJob: Job? = null

    private val streamsManager: StreamsManager by lazy { StreamsManager }

    private val _lastSentGift = MutableLiveData<StreamNewGiftInfo>()
    private val _isActive = MutableLiveData(false)

    val lastSentGift: LiveData<StreamNewGiftInfo> = _lastSentGift.distinctUntilChanged()
    val isActive: LiveData<Boolean> = _isActive.distinctUntilChanged()

    val onComboSent = SingleLiveEvent<StreamGiftData>()
    val reset = SingleLiveEvent<Unit>()

    init {
        scope.launch {
            val flow = if (streamId != null) flowOf(streamId)
            else if (streamUserId != null)
                // mapNotNull skips list updates that lack the streamer's stream, and
                // distinctUntilChanged avoids resubscribing while the id stays the same.
                streamsManager.streamListChanges().mapNotNull { streams ->
                    streams.streams.find { it.user.id == streamUserId }?.id
                }.distinctUntilChanged()
            else throw IllegalStateException("streamId or streamUserId must be not null!")

            // flatMapLatest stops observing the earlier stream id when a new one arrives, so only
            // gifts from the current stream are collected.
            flow.flatMapLatest { streamId ->
                streamsManager.observeGiftSent(streamId)
            }.collect { giftInfo ->
                if (_lastSentGift.value?.id != giftInfo.id) {
                    // Also fires for the first gift, since a null previous id never equals the new
                    // one.
                    reset.postValue(Unit)
                }

                _lastSentGift.postValue(giftInfo)
                resetTimer()
            }
        }
    }

    // Keeps the combo active for three seconds after the latest sent gift.
    private fun resetTimer() {
        // With gifts at 0s and 2s, cancelling keeps isActive true until 5s instead of letting the
        // first timer clear it at 3s.
        timerJob?.cancel()

        timerJob = scope.launch {
            _isActive.postValue(true)
            delay(3_000)
            _isActive.postValue(false)
        }
    }

    fun onIncrement() {
        // Does nothing until at least one gift event has arrived.
        val giftToSend = _lastSentGift.value?.gift ?: return

        VibrateUtils.hapticShortFeedback()

        scope.launch(Dispatchers.IO) {
            // Errors go to handleError in catch and emit nothing, so onComboSent is posted only
            // after a successful send.
            streamsManager.sendGift(giftToSend.streamId, giftToSend.giftId)
                .map { sendGiftResult -> Result.success(sendGiftResult) }
                .catch { error -> handleError.invoke(error) }
                .collect { result ->
                    if (result.isSuccess) {
                        onComboSent.postValue(giftToSend)
                    }
                }
        }
    }
}
