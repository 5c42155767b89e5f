/*
 * Plays one streamer's live stream for a viewer and mirrors the view model's state onto the stream
 * screen. The view model is built from the argument bundle written by buildParams. onViewAvailable
 * adds the loading and finish overlays and forwards player events to the view model.
 * onBindViewModel routes view model LiveData to the controls, gift animations, gifts store and
 * finish overlay. setup and reset are a pair that start and stop playback by attaching and
 * detaching the stream URL observer, while resume and pause do the same for the follow prompt
 * observer.
 */
package cool.blaster.ui.stream.viewing

import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.stream.base.BaseStreamFragment
import cool.blaster.ui.stream.base.StreamControlsView
import cool.blaster.ui.stream.base.gifts.StreamGiftView
import cool.blaster.ui.stream.base.gifts.StreamNewGiftInfoView
import cool.blaster.ui.stream.base.gifts.combo.GiftComboButton
import cool.blaster.ui.stream.base.gifts.combo.GiftFlyingView
import cool.blaster.ui.stream.base.gifts.store.GiftsStoreBottomSheetDialogFragment
import cool.blaster.ui.stream.base.loading.StreamLoadingView
import cool.blaster.ui.stream.viewing.finish.StreamViewingFinishView
import cool.blaster.ui.widget.cards.StreamView
import cool.blaster.util.animateHide
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.layout_gift_info.view.comboCountView
import kotlinx.coroutines.launch

open class StreamViewingFragment : BaseStreamFragment() {
    /**
     * Arguments are read when the view model is first created. A missing preview falls back to an
     * all-null Preview, and a missing user id reads as 0 because that is Bundle.getLong's default.
     */
    override val viewModel: StreamViewingViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                with(requireArguments()) {
                    val streamPreview = getParcelable<StreamData.Preview>(
                        STREAM_PREVIEW_ARG
                    ) ?: StreamData.Preview(null, null, null)

                    return StreamViewingViewModel(
                        getLong(USER_ID_ARG),
                        streamPreview,
                    ) as T
                }
            }
        }
    }

    /**
     * Created lazily without synchronization, so it must only be touched from a single thread.
     */
    override val streamSourceView by lazy(LazyThreadSafetyMode.NONE) { StreamView(context) }

    internal val loadingView by lazy(LazyThreadSafetyMode.NONE) { StreamLoadingView(context) }

    /**
     * The 20dp translationZ draws this overlay above its siblings in streamContainer, including
     * the loading view.
     */
    private val streamFinishView: StreamViewingFinishView by lazy(LazyThreadSafetyMode.NONE) {
        StreamViewingFinishView(context).apply {
            translationZ = dpF(20)
        }
    }

    /**
     * Each emitted URL restarts the player with " live=1" appended before parsing, so "x" becomes
     * the Uri "x live=1". shouldOpenNextStream is true only when the parent is an app Fragment
     * that reports isLastFragment; otherwise it is false.
     */
    private val streamUrlObserver = Observer<String> {
        val shouldOpenNextStream = (parentFragment as? Fragment)?.isLastFragment() ?: false
        Log.d(
            "StreamViewingFragment",
            "startPlayer streamId: ${arguments?.getLong(USER_ID_ARG)} url: $it"
        )
        streamSourceView.startPlayer(
            "$it live=1".toUri(),
            requireArguments().getLong(USER_ID_ARG),
            shouldOpenNextStream
        )
    }

    /**
     * The prompt is requested only when the emitted value is true, the player is playing, the
     * lifecycle is RESUMED and the fragment is visible to the user. When showFollowPrompt returns
     * false, or the controls view is missing, the view model's timer is restarted so the prompt is
     * attempted again. A false emission also takes this path.
     */
    private val followUserPromptObserver = Observer<Boolean> {
        val isPlaying = streamSourceView.isPlaying()
        val isResumed = lifecycle.currentState == Lifecycle.State.RESUMED

        val success =
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                ?.showFollowPrompt(it && isPlaying && isResumed && this@StreamViewingFragment.isVisibleFragmentForUser) == true

        if (success.not()) {
            viewModel.restartTimerForShowFollowUserPrompt()
        }
    }

    override val isNewGiftMessageWithPrice = false

    /**
     * Read each time the finish view calls its shouldOpenNextStream lambda, so an override is seen
     * at call time rather than at setup.
     */
    open val isPageSelected = false

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)
        // The loading view spans the full width at 130dp tall, and the finish view fills the whole
        // container.
        requireView().findViewById<FrameLayout>(R.id.streamContainer)
            .addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, dp(130))
        requireView().findViewById<FrameLayout>(R.id.streamContainer)
            .addView(
                streamFinishView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        streamFinishView.shouldOpenNextStream = {
            isPageSelected
        }

        requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
            .setOnStreamerFollowClicked {
                viewModel.onStreamerFollowClicked()
            }

        // Registers the player view for the fragment's lifecycle events.
        lifecycle.addObserver(streamSourceView)

        // The lock wrapper guards against repeated taps. Close has an effect only when the parent
        // is a StreamPagerFragment.
        requireView().findViewById<ImageView>(R.id.closeView).setOnClickListenerWithLock {
            (parentFragment as? StreamPagerFragment)?.finish()
        }

        streamSourceView.doOnLoadingChanges {
            viewModel.onPlayerLoadingChanges(it)
        }

        streamSourceView.doOnOpenConnectStreamError {
            viewModel.onOpenConnectStreamError()
        }
    }

    override fun onBindViewModel() {
        super.onBindViewModel()
        // Runs in lifecycleScope, so this coroutine is cancelled when the fragment is destroyed.
        lifecycleScope.launch {
            streamFinishView.bindController(
                this@StreamViewingFragment,
                viewModel.viewingFinishViewController
            )
        }

        requireView().findViewById<GiftComboButton>(R.id.giftComboButton)
            .bindController(
                this@StreamViewingFragment,
                viewModel.giftComboViewController
            )

        // The color arrives without a leading '#', so "FF0000" is parsed as "#FF0000". The blurred
        // preview image is set only when its URL is non-null.
        viewModel.preview.observe(this) { streamPreview ->
            val color = streamPreview.color?.let { Color.parseColor("#$it") }

            streamPreview.bluredFrameUrl?.let { previewUrl ->
                streamSourceView.setImage(previewUrl.toUri(), color)
            }
        }

        viewModel.isLoading.observe(this) {
            // Cancelling first stops an earlier hide from firing its end action and setting GONE
            // after a later show, because a cancelled ViewPropertyAnimator skips withEndAction.
            loadingView.animate().cancel()

            if (it) {
                loadingView.visibility = View.VISIBLE
                loadingView.animate().alpha(1f).start()
            } else {
                loadingView.animate()
                    .alpha(0f)
                    .withEndAction { loadingView.visibility = View.GONE }
                    .start()
            }
        }

        requireView().findViewById<GiftComboButton>(R.id.giftComboButton).let { custom ->
            viewModel.isComboButtonVisible.observe(this) { visible ->
                custom.show(visible)
            }
        }

        // The fragment UI is hidden before the sheet is shown, and the first callback passed in
        // restores it with true. Each slide offset becomes the bottom margin of
        // chatGiftsBottomGuideline, so an offset of 300 sets a 300px margin and lifts the chat and
        // gifts area along with the sheet.
        viewModel.openGiftsStore.observe(this) {
            GiftsStoreBottomSheetDialogFragment.newInstance(
                it.first,
                false,
                it.second,
                { onToggleVisibleFragment(true) },
                {
                    requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                        .findMyNewGiftBasicComboCountView(it)
                },
            ).apply {
                doOnSlideOffsetChanges { offset ->
                    with(
                        this@StreamViewingFragment.requireView()
                            .findViewById<StreamControlsView>(R.id.streamControlsView)
                            .streamControlsLayout
                            .findViewById<View>(R.id.chatGiftsBottomGuideline)
                    ) {
                        val params = layoutParams as ConstraintLayout.LayoutParams
                        params.setMargins(
                            params.leftMargin,
                            params.topMargin,
                            params.rightMargin,
                            offset
                        )
                        layoutParams = params
                    }
                }
            }.also {
                onToggleVisibleFragment(false)
            }.show(childFragmentManager)
        }

        // Builds a flying-gift path from the combo button to a combo counter. Both rectangles are
        // converted into streamContainer coordinates, so both views must be its descendants, or
        // offsetDescendantRectToMyCoords throws.
        viewModel.giftComboViewController.onComboSent.observe(this@StreamViewingFragment) {
            val sourceFrame = Rect()
            val destFrame = Rect()
            val container =
                requireView().findViewById<FrameLayout>(R.id.streamContainer)

            // For BASIC gifts the target is this user's own new-gift counter in the controls. If
            // that counter is not found, no animation runs.
            if (it.style == GiftStyle.BASIC) {
                val comboCountView =
                    requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                        .findMyNewGiftBasicComboCountView(it.id)
                        ?: return@observe
                requireView().findViewById<GiftComboButton>(R.id.giftComboButton)
                    .getDrawingRect(sourceFrame)
                container.offsetDescendantRectToMyCoords(
                    requireView().findViewById<GiftComboButton>(R.id.giftComboButton),
                    sourceFrame
                )

                comboCountView.getDrawingRect(destFrame)
                container.offsetDescendantRectToMyCoords(comboCountView, destFrame)

                requireView().findViewById<GiftFlyingView>(R.id.giftFlyingView)
                    .sendGift(
                        it.iconUrl,
                        sourceFrame,
                        destFrame
                    )
            } else {
                // For every other style the target is the counter inside the gift info view.
                requireView().findViewById<GiftComboButton>(R.id.giftComboButton)
                    .getDrawingRect(sourceFrame)
                container.offsetDescendantRectToMyCoords(
                    requireView().findViewById<GiftComboButton>(R.id.giftComboButton),
                    sourceFrame
                )

                requireView().findViewById<StreamGiftView>(R.id.giftView)
                    .findViewById<StreamNewGiftInfoView>(R.id.giftInfoView)
                    .comboCountView.getDrawingRect(destFrame)
                container.offsetDescendantRectToMyCoords(
                    requireView().findViewById<StreamGiftView>(R.id.giftView)
                        .findViewById<StreamNewGiftInfoView>(R.id.giftInfoView).comboCountView,
                    destFrame
                )
                requireView().findViewById<GiftFlyingView>(R.id.giftFlyingView)
                    .sendGift(
                        it.iconUrl,
                        sourceFrame,
                        destFrame
                    )
            }
        }

        // reset() stops the player and detaches the URL observer before the controls hide. The
        // fade-in runs only when the overlay is not already visible, so repeated true values do
        // not restart it, and false values do nothing.
        viewModel.isStreamFinish.observe(this) {
            if (it) {
                reset()

                val controlsView =
                    requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                controlsView.animateHide()

                val finishView = streamFinishView

                if (finishView.visibility != View.VISIBLE) {
                    finishView.alpha = 0f
                    finishView.visibility = View.VISIBLE

                    AnimationController.newInstance()
                        .alpha(finishView, 1f)
                        .setDuration(150)
                        .start()
                }
            }
        }

        // Observing the same observer with the same owner again is ignored by LiveData, so the
        // call in resume adds no duplicate.
        viewModel.showFollowUserPrompt.observe(this, followUserPromptObserver)

        viewModel.hideFollowBtns.observe(this) {
            requireView().findViewById<StreamControlsView>(R.id.streamControlsView)
                .hideFollowButtons()
        }

        viewModel.reconnect.observe(this) {
            streamSourceView.reconnect()
        }
    }

    override fun setup() {
        super.setup()
        // LiveData replays its latest value once the owner is active, so an already known URL
        // starts the player right away.
        viewModel.streamUrl.observe(this, streamUrlObserver)
    }

    /**
     * Undoes setup: the URL observer is removed first so that no new emission can restart the
     * player being stopped here.
     */
    override fun reset() {
        super.reset()
        viewModel.streamUrl.removeObserver(streamUrlObserver)
        streamFinishView.reset()
        Log.d("StreamViewingFragment", "stopPlayer streamId: ${arguments?.getLong(USER_ID_ARG)}")
        streamSourceView.stopPlayer(requireArguments().getLong(USER_ID_ARG))
    }

    override fun resume() {
        super.resume()
        // Re-attaches the prompt observer that pause removed.
        viewModel.showFollowUserPrompt.observe(this, followUserPromptObserver)
    }

    override fun pause() {
        super.pause()
        // removeObservers drops every showFollowUserPrompt observer owned by this fragment,
        // including the one added in onBindViewModel.
        viewModel.showFollowUserPrompt.removeObservers(this@StreamViewingFragment)
    }

    /**
     * Runs before super so the arguments and views are still available. Clearing the lambda stops
     * the finish view from holding a reference to this fragment, and the player is stopped even if
     * reset already did so.
     */
    override fun onDestroyView() {
        streamFinishView.reset()
        streamFinishView.shouldOpenNextStream = null
        streamSourceView.stopPlayer(requireArguments().getLong(USER_ID_ARG))
        super.onDestroyView()
    }

    companion object {
        private const val USER_ID_ARG = "user_id"
        private const val STREAM_PREVIEW_ARG = "stream_preview_url"

        /**
         * Arguments are set before the fragment is attached, so requireArguments in the factory
         * and observers always finds them.
         */
        fun newInstance(
            streamerId: Long,
            streamPreview: StreamData.Preview,
        ): StreamViewingFragment {
            return StreamViewingFragment().apply {
                arguments = buildParams(streamerId, streamPreview)
            }
        }

        /**
         * Exposed separately so callers can build the bundle without creating the fragment. The
         * preview is stored as a Parcelable under the key the factory reads back.
         */
        fun buildParams(
            streamerId: Long,
            streamPreview: StreamData.Preview,
        ): Bundle {
            return bundleOf(
                USER_ID_ARG to streamerId,
                STREAM_PREVIEW_ARG to streamPreview,
            )
        }
    }
}
