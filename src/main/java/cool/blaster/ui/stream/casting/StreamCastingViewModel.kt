/*
 * Drives the caster's side of a stream. Camera switching, mirroring, the beauty filter and
 * stopping publishing are turned into SingleLiveEvents for the view to act on. The mirror and
 * filter flags are also kept here, so toggles can flip them. Connection callbacks drive a
 * 30-second countdown: a failure or disconnect starts it, early ticks post a warning notification,
 * and a successful connection cancels it. If the countdown runs out, the finish screen opens.
 */
package cool.blaster.ui.stream.casting

import android.graphics.Bitmap
import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.stream.CreateStreamErrorResponse
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.app.InAppNotificationManager
import cool.blaster.app.StreamsManager
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.stream.base.BaseStreamViewModel
import cool.blaster.ui.stream.casting.results.StreamFinishFragment
import cool.blaster.util.logd
import cool.blaster.util.toJpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class StreamCastingViewModel(
    private val streamData: StreamData
) : BaseStreamViewModel() {

    private val inAppNotificationManager by lazy { InAppNotificationManager }

    /**
     * Finish data for the caster, taken from the manager's flow and exposed as LiveData.
     */
    val streamFinishData: LiveData<StreamFinish> = streamsManager.observeFinishForCaster().asLiveData()
    val stopPublishing = SingleLiveEvent<Unit>()
    val openStreamFinishScreen = SingleLiveEvent<StreamData>()
    val closeStreamAndShowException = SingleLiveEvent<CreateStreamErrorResponse>()
    val closeStreamAndShowToast = SingleLiveEvent<Throwable>()
    val switchCamera = SingleLiveEvent<Unit>()
    val mirrorFrontCamera = SingleLiveEvent<Boolean>()
    val toggleBeautyFilter = SingleLiveEvent<Boolean>()

    private var isFrontCameraMirrored = false
    private var isBeautyFilterEnabled = false
    /**
     * Makes startConnectionTimer ignore repeated failures or disconnects while a countdown is
     * already running, so the countdown is not restarted.
     */
    private var isTimerRunning = false

    /**
     * Counts down 30 s in 1 s ticks. Only ticks with between 28 000 and 29 000 ms left post a
     * warning carrying that remaining time, which is roughly the first second or two after start.
     */
    private val connectionTimeoutTimer = object : CountDownTimer(30_000, 1_000) {
        override fun onTick(millisUntilFinished: Long) {
            logd("StreamCastingViewModel", "timer: $millisUntilFinished")
            if (millisUntilFinished in 28_000L..29_000L) {
                inAppNotificationManager.offerEvent(InAppNotification.StreamConnectionWarning(millisUntilFinished))
            }
        }

        // Reached only if resetConnectionTimer or onCleared did not cancel the countdown first. It
        // uses the constructor's streamData, not stream.value.
        override fun onFinish() {
            isTimerRunning = false
            openStreamFinishScreen.postValue(streamData)
        }
    }

    init {
        // The stream flow emits only the given StreamData.
        setup(viewModelScope, flowOf(streamData), refresh = false)
    }

    fun saveLastFrame(bitmap: Bitmap) {
        // A value of -1 means no stream is loaded yet, and then nothing is saved. Otherwise the
        // bitmap is written as a JPEG on the IO dispatcher to the location
        // StreamFinishFragment.getLastFrame gives for that id.
        val streamId = stream.value?.id ?: -1L
        if (streamId != -1L) {
            viewModelScope.launch(Dispatchers.IO) {
                bitmap.toJpeg(StreamFinishFragment.getLastFrame(streamId))
            }
        }
    }

    override fun initStates() {
        refresh()
    }

    /**
     * Switching camera also emits mirrorFrontCamera false, so the new camera starts unmirrored.
     */
    fun switchCamera() {
        switchCamera.value = Unit
        resetFrontCameraMirroring()
    }

    fun mirrorFrontCamera() {
        setFrontCameraMirrored(!isFrontCameraMirrored)
    }

    /**
     * Called with no argument, it flips the current state.
     */
    fun toggleBeautyFilter(enabled: Boolean = !isBeautyFilterEnabled) {
        setBeautyFilterEnabled(enabled)
    }

    fun resetFrontCameraMirroring() {
        setFrontCameraMirrored(false)
    }

    /**
     * Both setters keep the private flag and the emitted event in step. They use .value, which
     * must be set on the main thread, unlike the postValue calls elsewhere.
     */
    private fun setFrontCameraMirrored(isFrontCameraMirrored: Boolean) {
        this.isFrontCameraMirrored = isFrontCameraMirrored
        mirrorFrontCamera.value = isFrontCameraMirrored
    }

    private fun setBeautyFilterEnabled(isBeautyFilterEnabled: Boolean) {
        this.isBeautyFilterEnabled = isBeautyFilterEnabled
        toggleBeautyFilter.value = isBeautyFilterEnabled
    }

    fun stopPublishing() {
        stopPublishing.postValue(Unit)
    }

    fun openStreamFinishScreen() {
        // Does nothing while stream has no value.
        stream.value?.let { openStreamFinishScreen.postValue(it) }
    }

    fun onConnectionSuccess() {
        resetConnectionTimer()
    }

    fun onConnectionFailed() {
        startConnectionTimer()
    }

    fun onDisconnect() {
        startConnectionTimer()
    }

    private fun startConnectionTimer() {
        if (isTimerRunning) return
        isTimerRunning = true
        connectionTimeoutTimer.start()
    }

    /**
     * Also used by onConnectionSuccess. Besides stopping the countdown, it calls clear on the
     * notification manager.
     */
    fun resetConnectionTimer() {
        connectionTimeoutTimer.cancel()
        isTimerRunning = false
        inAppNotificationManager.clear()
    }

    override fun onCleared() {
        // Cancelling here keeps onFinish from posting after the view model is cleared.
        connectionTimeoutTimer.cancel()
        inAppNotificationManager.clear()
        super.onCleared()
    }
}
