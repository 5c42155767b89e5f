/*
 * Runs the broadcaster side of a live stream: it shows a camera preview in an OpenGL view,
 * publishes it over RTMP through RtmpCamera2, and adds mirror, camera-switch and beauty-filter
 * controls. onViewAvailable builds the camera and adds a surface callback that starts preview and
 * publishing once the surface has a size. It also observes view-model LiveData that stops
 * publishing, finishes the fragment or hands off to StreamFinishFragment. The first publish plays
 * a three-second countdown that keeps the controls hidden until startRecordTimerRunnable runs and
 * sets isTimerShowed, and pausing before then finishes the fragment. Back press and the
 * finish-data path capture a last frame with takePhoto before they continue.
 */
package cool.blaster.ui.stream.casting

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.pedro.encoder.input.gl.render.filters.BeautyFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.rtplibrary.rtmp.RtmpCamera2
import com.pedro.rtplibrary.view.OpenGlView
import com.pedro.rtplibrary.view.TakePhotoCallback
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AnimationController
import cool.blaster.app.ConfigManager
import cool.blaster.app.R
import cool.blaster.app.SoundPlay
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.stream.base.BaseStreamFragment
import cool.blaster.ui.stream.base.StreamControlsView
import cool.blaster.ui.stream.base.gifts.store.GiftsStoreBottomSheetDialogFragment
import cool.blaster.ui.stream.casting.results.StreamFinishFragment
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.TimeUtil
import cool.blaster.util.activity
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.inflate
import cool.blaster.util.logd
import cool.blaster.util.postUI
import cool.blaster.util.sendThrowable
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import kotlinx.coroutines.flow.collect
import net.ossrs.rtmp.ConnectCheckerRtmp

class StreamCastingFragment : BaseStreamFragment() {

    companion object {

        private const val TAG = "StreamCastingFragment"

        private const val STREAM_DATA_ARG = "stream_data_arg"

        /**
         * Stores the StreamData as a Parcelable argument under STREAM_DATA_ARG. The view-model
         * factory reads it back with requireArguments and !!, so a fragment created without this
         * method throws on first viewModel access.
         */
        fun newInstance(
            streamData: StreamData
        ) = StreamCastingFragment().apply {
            arguments = bundleOf(
                STREAM_DATA_ARG to streamData
            )
        }
    }

    /**
     * A custom factory is needed because StreamCastingViewModel takes the StreamData as a
     * constructor argument. The unchecked cast holds because this delegate only ever requests
     * StreamCastingViewModel.
     */
    override val viewModel: StreamCastingViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val streamData = requireArguments().getParcelable<StreamData>(STREAM_DATA_ARG)!!
                return StreamCastingViewModel(streamData) as T
            }
        }
    }

    /**
     * Inflated on first access. rtmpCamera renders into this view, and the surface callback in
     * onViewAvailable starts and stops preview from its holder.
     */
    override val streamSourceView: OpenGlView by lazy {
        context.inflate(cool.blaster.R.layout.view_live_open_gl) as OpenGlView
    }

    override val isNewGiftMessageWithPrice = true

    private val connectionLifecycle by lazy {
        NetworkModule.connectionLifecycle
    }

    /**
     * Countdown overlay added to streamContainer in onViewAvailable. It stays paused and hidden
     * until startRecordingTimer loads the timer's own animation and plays it.
     */
    private val timerAnimationView by lazy {
        LottieAnimationView(requireContext()).apply {
            setAnimation("lottie_countdown_3_sec.json")
            repeatCount = 0
            pauseAnimation()
            isVisible = false
        }
    }

    /**
     * Hides the beauty-level seek bar if it is still visible. It is posted with a delay after the
     * filter is turned on or a drag ends, and every earlier post is removed first, so only the
     * latest delay takes effect.
     */
    private val hideBeautyFilterRunnable = Runnable {
        val isVisible = requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
            ?.streamControlsLayout
            ?.findViewById<View?>(R.id.beautyFilterSeekBar)
            ?.isVisible == true

        if (isVisible) {
            requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                ?.streamControlsLayout
                ?.findViewById<View?>(R.id.beautyFilterSeekBar)
                ?.isVisible = false
        }
    }

    private val startRecordTimer = StartRecordTimer.ThreeSeconds
    /**
     * Runs when the countdown delay ends. It clears the in-progress flag, removes the overlay,
     * fades the controls in if they exist and sets isTimerShowed. After that, later publishes skip
     * the countdown and onPause no longer finishes the fragment.
     */
    private val startRecordTimerRunnable = Runnable {
        startRecordTimer.isInProgress.compareAndSet(true, false)
        timerAnimationView.cancelAnimation()
        timerAnimationView.isVisible = false
        if (view?.findViewById<StreamControlsView?>(R.id.streamControlsView) != null) {
            showContent(withAnimation = true)
        }
        isTimerShowed = true
    }

    /**
     * Stays false until the countdown completes. startPublishing and onPause both branch on it.
     */
    private var isTimerShowed = false
    /**
     * Assigned in onViewAvailable. takePhoto checks isInitialized before using it, while the other
     * methods use it directly.
     */
    private lateinit var rtmpCamera: RtmpCamera2
    /**
     * One instance is shared by the seek bar and the beauty toggle, so the chosen level is kept
     * when the filter is switched off and on again. NONE means no synchronization, so first access
     * must not race across threads.
     */
    private val beautyFiler by lazy(LazyThreadSafetyMode.NONE) { BeautyFilterRender() }

    /**
     * reset runs before the base teardown, so the pending countdown callback is removed while the
     * view still exists.
     */
    override fun onDestroyView() {
        reset()
        super.onDestroyView()
    }

    override fun setup() {
        super.setup()
        resume()
    }

    /**
     * Cancels any pending countdown so startRecordTimerRunnable cannot fire after the reset, then
     * pauses.
     */
    override fun reset() {
        super.reset()
        cancelTimer()
        pause()
    }

    /**
     * Leaving the screen before the countdown has completed ends the stream. finish is posted
     * instead of called directly, so it runs after this pause callback returns.
     */
    override fun onPause() {
        if (!isTimerShowed) {
            cancelTimer()
            postUI({ finish() })
        }

        super.onPause()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)

        // The top padding is the captured initial top plus the status bar height. The countdown
        // overlay is then stacked on the stream container.
        requireView().findViewById<FrameLayout>(R.id.streamContainer).apply {
            doOnApplyWindowInsets { _, initialState ->
                val topPadding = initialState.top + statusBarHeight
                requireView().findViewById<FrameLayout>(R.id.streamContainer).run {
                    setPadding(
                        paddingLeft,
                        topPadding,
                        paddingRight,
                        paddingBottom
                    )
                }
            }
            addView(timerAnimationView)
        }

        // Mirror and beauty buttons are always shown here, while the camera-switch button depends
        // on the config flag.
        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<ImageView>(R.id.mirrorBtn)
            .isVisible = true

        if (ConfigManager.isCameraSwitchEnabled()) {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                .streamControlsLayout
                .findViewById<ImageView>(R.id.cameraSwitchBtn)
                .isVisible = true
        }

        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<ImageView>(R.id.beautyFilterBtn)
            .isVisible = true

        // Runs before rtmpCamera is created below.
        setup()

        // Counts consecutive failed connection attempts. It is reset to 0 on a successful
        // connection or a new bitrate report, and it lives in the closure shared by the callback
        // object.
        var currentRetry = 0
        rtmpCamera = RtmpCamera2(streamSourceView, object : ConnectCheckerRtmp {
            override fun onAuthSuccessRtmp() {
                logd(TAG, "onAuthSuccessRtmp")
            }

            override fun onNewBitrateRtmp(bitrate: Long) {
                currentRetry = 0
                logd(TAG, "onNewBitrateRtmp: $bitrate")
            }

            override fun onConnectionSuccessRtmp() {
                logd(TAG, "onConnectionSuccessRtmp")
                currentRetry = 0
                viewModel.onConnectionSuccess()
            }

            override fun onConnectionFailedRtmp(reason: String) {
                logd(TAG, "onConnectionFailedRtmp. Reason: $reason")

                // The view model hears about a failure only on the second consecutive one, when
                // currentRetry is 1. Retries continue after that.
                if (currentRetry == 1) {
                    viewModel.onConnectionFailed()
                }

                // Retry with a delay growing with each failed attempt
                try {
                    // Integer math gives 500*n*2/3 ms. n=0 retries at once, then n=1 gives 333 ms,
                    // n=2 gives 666 ms and n=3 gives 1000 ms.
                    rtmpCamera.reTry(500 * currentRetry.toLong() * 2 / 3)
                    currentRetry += 1
                } catch (e: Exception) {
                }
            }

            override fun onAuthErrorRtmp() {
                logd(TAG, "onAuthErrorRtmp")
            }

            // A disconnect while the view model holds no stream id closes the screen. With an id,
            // handling is left to the view model.
            override fun onDisconnectRtmp() {
                logd(TAG, "onDisconnectRtmp")
                viewModel.onDisconnect()

                if (viewModel.stream.value?.id == null) {
                    finish()
                }
            }
        })

        streamSourceView.holder.addCallback(object : SurfaceHolder.Callback2 {
            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {}

            // Preview starts here because the surface has a size by now: front camera, 1280x720,
            // rotation 90. Publishing starts here only if the stream URL has already arrived.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                if(!rtmpCamera.isOnPreview()) {
                    rtmpCamera.startPreview(CameraHelper.Facing.FRONT, 1280, 720, 90)
                }
                if (!rtmpCamera.isStreaming()) {
                    val streamUrl = viewModel.streamUrl.value ?: return
                    startPublishing(streamUrl)
                }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {}

            // Stops the stream before the preview when the surface goes away. The next
            // surfaceChanged restarts both.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (rtmpCamera.isStreaming()) {
                    rtmpCamera.stopStream()
                }
                rtmpCamera.stopPreview()
            }
        })

        lifecycleScope.launchWhenResumed {
            // Network state changes are collected but not acted upon
            connectionLifecycle.isNetworkOnlineChanges().collect {
            }
        }

        // Covers the URL arriving after preview is running, while the surface callback covers the
        // opposite order. Whichever event comes second starts publishing.
        viewModel.streamUrl.observe(this) {
            if (rtmpCamera.isOnPreview) {
                startPublishing(it)
            }
        }

        // banUntil times 1000 is formatted as the ban end in milliseconds. The message is shown
        // through the activity's notification before the fragment finishes.
        viewModel.closeStreamAndShowException.observe(this) {
            context.activity()?.let { mainActivity ->
                val danger = getString(
                    cool.blaster.R.string.streams_err_not_allowed,
                    TimeUtil.getParsedBanDate(it.banUntil * 1000L)
                )
                mainActivity.showSuccessNotification(danger)
            }
            finish()
        }

        viewModel.closeStreamAndShowToast.observe(this) {
            toast(cool.blaster.R.string.toast_error_internal)
            it?.sendThrowable()
            finish()
        }

        viewModel.stopPublishing.observe(this) {
            stopPublishing()
        }

        viewModel.openStreamFinishScreen.observe(this) {
            finish()
            addFragment(StreamFinishFragment.newInstance(it))
        }

        // Captures the last frame first. The finish screen opens only if the view model still
        // holds stream data when the photo callback runs, and nothing happens if rtmpCamera was
        // never built.
        viewModel.streamFinishData.observe(this) { streamFinish ->
            takePhoto {
                viewModel.stream.value?.let { streamData ->
                    finish()
                    addFragment(
                        StreamFinishFragment.newInstance(
                            data = streamData,
                            finish = streamFinish
                        )
                    )
                }
            }
        }

        viewModel.switchCamera.observe(this) {
            rtmpCamera.switchCamera()
        }

        // The first argument flips the preview horizontally, and the second leaves the vertical
        // flip off.
        viewModel.mirrorFrontCamera.observe(this) { shouldMirror ->
            streamSourceView.setCameraFlip(shouldMirror, false)
        }

        // Turning beauty on installs the shared filter and shows the level bar, which hides after
        // 3 s. Turning it off installs NoFilterRender and hides the bar at once. Any pending hide
        // is removed first, so an older one cannot cut the new delay short.
        viewModel.toggleBeautyFilter.observe(this) { shouldEnableBeauty ->
            if (shouldEnableBeauty) {
                requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                    .streamControlsLayout
                    .findViewById<ImageView>(R.id.beautyFilterBtn)
                    .setImageResource(cool.blaster.R.drawable.ic_camera_beauty_on)

                streamSourceView.setFilter(beautyFiler)
                requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                    ?.streamControlsLayout
                    ?.removeCallbacks(hideBeautyFilterRunnable)

                requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                    ?.streamControlsLayout
                    ?.postDelayed(hideBeautyFilterRunnable, 3000)

                requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                    .streamControlsLayout
                    .findViewById<View>(R.id.beautyFilterSeekBar)
                    .isVisible = true
            } else {
                requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                    .streamControlsLayout
                    .findViewById<ImageView>(R.id.beautyFilterBtn)
                    .setImageResource(cool.blaster.R.drawable.ic_camera_beauty_off)

                streamSourceView.setFilter(NoFilterRender())
                requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                    ?.streamControlsLayout
                    ?.removeCallbacks(hideBeautyFilterRunnable)

                requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                    .streamControlsLayout
                    .findViewById<View>(R.id.beautyFilterSeekBar)
                    .isVisible = false
            }
        }

        // Progress is divided by 100 to get the filter level, so progress 40 sets 0.4. The bar
        // starts at the filter's current level times 100.
        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<AppCompatSeekBar>(R.id.beautyFilterSeekBar).run {
                isVisible = false
                this.progress = (beautyFiler.getBeautyLevel() * 100).toInt()
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
                        beautyFiler.setBeautyLevel(value / 100f)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                    }

                    // The bar stays visible for 2 s after the user lets go.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                            ?.streamControlsLayout
                            ?.removeCallbacks(hideBeautyFilterRunnable)

                        requireView().findViewById<StreamControlsView?>(R.id.streamControlsView)
                            ?.streamControlsLayout
                            ?.postDelayed(hideBeautyFilterRunnable, 2000)
                    }
                })
            }

        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<ImageView>(R.id.cameraSwitchBtn)
            .setOnClickListenerWithLock { viewModel.switchCamera() }

        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<ImageView>(R.id.mirrorBtn)
            .setOnClickListenerWithLock { if (rtmpCamera.isFrontCamera) viewModel.mirrorFrontCamera() }

        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .streamControlsLayout
            .findViewById<ImageView>(R.id.beautyFilterBtn)
            .setOnClickListenerWithLock { viewModel.toggleBeautyFilter() }

        // Controls start hidden. startRecordTimerRunnable is the only code in this class that
        // shows them again.
        hideContent(withAnimation = false)
    }

    /**
     * With animation, fades to transparent over 150 ms and then hides the view, or does nothing if
     * it is not visible. Without animation, hides it at once.
     */
    private fun hideContent(withAnimation: Boolean) {
        if (withAnimation) {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView).apply {
                if (visibility == View.VISIBLE) {
                    AnimationController.newInstance()
                        .alpha(this, alpha = 0f)
                        .setDuration(150)
                        .start { isVisible = false }
                }
            }
        } else {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView).apply {
                isVisible = false
            }
        }
    }

    /**
     * With animation, resets alpha to 0 before showing, so the 150 ms fade actually runs, and does
     * nothing if already visible.
     */
    private fun showContent(withAnimation: Boolean) {
        if (withAnimation) {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView).apply {
                if (visibility != View.VISIBLE) {
                    alpha = 0f
                    isVisible = true
                    AnimationController.newInstance()
                        .alpha(this, alpha = 1f).setDuration(150)
                        .start()
                }
            }
        } else {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView).apply {
                isVisible = true
            }
        }
    }

    override fun onBindViewModel() {
        super.onBindViewModel()

        // The pair's first value is the stream id and its second is passed as selectGiftId.
        // onToggleVisibleFragment gets false before the sheet is shown and true from its dismiss
        // listener.
        viewModel.openGiftsStore.observe(this) {
            val streamId = it.first
            val streamHostId = it.second
            val fragment = GiftsStoreBottomSheetDialogFragment.newInstance(
                streamId = streamId,
                isOpenedByCaster = true,
                selectGiftId = streamHostId,
                dismissListener = { onToggleVisibleFragment(visible = true) },
                findMyGiftComboCountView = {
                    requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                        .findMyNewGiftBasicComboCountView(it)
                }
            )

            // Sets the chat/gifts bottom guideline's bottom margin to the sheet's current slide
            // offset. The other margins are kept.
            fragment.doOnSlideOffsetChanges { offset ->
                requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                    .streamControlsLayout
                    .findViewById<View>(R.id.chatGiftsBottomGuideline)
                    .apply {
                        val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                        layoutParams.setMargins(
                            layoutParams.leftMargin,
                            layoutParams.topMargin,
                            layoutParams.rightMargin,
                            offset
                        )
                        // Reassigning layoutParams makes the view apply the changed margin.
                        this.layoutParams = layoutParams
                    }
            }
            onToggleVisibleFragment(visible = false)
            fragment.show(childFragmentManager)
        }
    }

    /**
     * Stops the RTMP stream and then the camera preview.
     */
    private fun stopPublishing() {
        rtmpCamera.stopStream()
        rtmpCamera.stopPreview()
    }

    private fun startPublishing(streamUrl: String) {
        // The countdown runs only when no stream is live and it has not completed before.
        // Publishing itself starts right away, not after the countdown.
        if (!rtmpCamera.isStreaming && !isTimerShowed) {
            startRecordingTimer()
        }

        // Uses the device's native output sample rate. It falls back to 48000 Hz when the property
        // is missing, unparsable or non-positive, or when the lookup throws.
        val sampleRateSupported = try {
            val audioManager = ContextCompat.getSystemService(requireContext(), AudioManager::class.java)
            audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull()?.let {
                if (it > 0) {
                    it
                } else {
                    48_000
                }
            } ?: 48_000
        } catch (e: Throwable) {
            48_000
        }

        logd(TAG, "sampleRateSupported: $sampleRateSupported")

        // Audio is prepared at 64 * 1024 = 65536 bit/s, mono, at the chosen sample rate. If this
        // fails, no stream is started.
        if (!rtmpCamera.prepareAudio(64 * 1024, sampleRateSupported, false)) {
            // No audio.
            return
        }
        // Video is 1280x720 at 60 fps, 3,072,000 bit/s (3000 * 1024), keyframe interval 2,
        // rotation 90. If this fails, no stream is started.
        if (!rtmpCamera.prepareVideo(1280, 720, 60, 3_072_000, 2, 90)) {
            // Video encoder could not be prepared.
            return
        }

        rtmpCamera.startStream(streamUrl)
    }

    /**
     * The positive button cancels the countdown and its animation first, so the runnable cannot
     * bring the controls back afterwards. It then stops publishing through the view model and
     * opens the finish screen when a stream exists, or simply finishes otherwise.
     */
    private fun showFinishStreamDialog() {
        try {
            AlertDialog.Builder(requireContext(), cool.blaster.R.style.AppAlertDialog).run {
                setMessage(cool.blaster.R.string.alert_stream_end_title)
                setCancelable(true)
                setNeutralButton(cool.blaster.R.string.general_cancel, null)
                setPositiveButton(cool.blaster.R.string.alert_stream_end_btn) { _, _ ->
                    cancelTimerAndAnimation()

                    viewModel.apply {
                        stopPublishing()
                        if (stream.value != null) {
                            openStreamFinishScreen()
                        } else {
                            this@StreamCastingFragment.finish()
                        }
                    }
                }
                show()
            }
        } catch (e: Throwable) {

        }
    }

    /**
     * Returns false right after scheduling the capture. The dialog appears only once the frame is
     * taken, and never if rtmpCamera was not initialized.
     */
    override fun onBackPressed(): Boolean {
        takePhoto { showFinishStreamDialog() }
        return false
    }

    /**
     * cancelTimer runs first so a restart never leaves two runnables pending. Then the flag is
     * set, the runnable is posted for delayMs, and the sound and animation start.
     */
    private fun startRecordingTimer() {
        cancelTimer()

        startRecordTimer.isInProgress.compareAndSet(false, true)
        view?.postDelayed(startRecordTimerRunnable, startRecordTimer.delayMs)
        SoundPlay.playCameraTimerSound(startRecordTimer)

        timerAnimationView.setAnimation(startRecordTimer.lottieAnimationName)
        timerAnimationView.isVisible = true
        timerAnimationView.playAnimation()

        hideContent(withAnimation = false)
    }

    private fun cancelTimerAndAnimation() {
        cancelTimer()
        timerAnimationView.cancelAnimation()
        timerAnimationView.isVisible = false
    }

    /**
     * Returns true only if a countdown was in progress. The same result is stored in
     * wasInterrupted, so a cancel with no countdown running sets it back to false.
     */
    private fun cancelTimer(): Boolean {
        SoundPlay.stopCameraTimerSound()
        view?.removeCallbacks(startRecordTimerRunnable)
        startRecordTimer.isInProgress.compareAndSet(true, false).let {
            startRecordTimer.wasInterrupted = it
            return it
        }
    }

    override fun onShowGift(giftInfo: StreamNewGiftInfo) {
        super.onShowGift(giftInfo)
        playGiftSound(giftInfo)
    }

    override fun onComboGift(giftInfo: StreamNewGiftInfo) {
        super.onComboGift(giftInfo)
        playGiftSound(giftInfo)
    }

    /**
     * Price 1 is checked before style, so a one-coin BASIC gift plays the one-coin sound. Other
     * BASIC gifts play the small sound, and all remaining gifts play the big one.
     */
    private fun playGiftSound(giftInfo: StreamNewGiftInfo) {
        val gift = giftInfo.gift
        if (gift.price == 1) {
            SoundPlay.playGiftOneCoin()
        } else if (gift.style == GiftStyle.BASIC) {
            SoundPlay.playGiftSmall()
        } else {
            SoundPlay.playGiftBig()
        }
    }

    /**
     * Grabs the current GL frame, hands the bitmap to the view model, then runs finishAction
     * through postUI. If rtmpCamera is not initialized, nothing happens, including finishAction.
     */
    fun takePhoto(finishAction: () -> Unit) {
        if (::rtmpCamera.isInitialized) {
            rtmpCamera.glInterface.takePhoto(TakePhotoCallback { bitmap ->
                Log.d(TAG, "onBitmap taken. $bitmap")
                viewModel.saveLastFrame(bitmap)
                postUI({ finishAction() })
            })
        }
    }
}
