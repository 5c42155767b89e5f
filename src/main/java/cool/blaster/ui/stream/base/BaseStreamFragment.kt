package cool.blaster.ui.stream.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.Observer
import cool.blaster.api.data.GiftStyle
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.ShareController
import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.ui.stream.base.gifts.StreamNewGiftInfoView
import cool.blaster.ui.stream.base.leaderboard.LeaderboardBottomSheet
import cool.blaster.ui.stream.base.share.StreamShareFragment
import cool.blaster.ui.stream.base.viewers.ViewersListBottomSheet
import cool.blaster.util.dpF
import cool.blaster.util.hideKeyboard
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.fragment_stream.*

/**
 * Base class for stream-based fragments.
 *
 * Encapsulates:
 * - Lifecycle setup
 * - Common UI bindings for stream controls and gifts
 * - LiveData subscription for chat, likes, gifts
 * - Delegation to abstract hooks for subclass-specific logic
 */
abstract class BaseStreamFragment : Fragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Observers for:
     * - New broadcast/global messages
     * - New in-chat messages
     * - New gift
     * - Likes, stars, viewers counts
     * - Viewers list
     */

    private val newBroadcastMessageObserver = Observer<StreamMessage> { onNewBroadcastMessage(it) }
    private val newInlineMessageObserver = Observer<StreamMessage> { onNewInlineMessage(it) }
    private val newGiftsObserver = Observer<StreamNewGiftInfo> { onNewGift(it) }
    private val newLikesObserver = Observer<String> { onNewLike(it) }
    private val likesCountObserver =
        Observer<Int> { count ->
            submitJobAfterInflate { streamControlsView.onLikesCountChanged(count) }
        }
    private val starsCountObserver =
        Observer<Int> { count ->
            submitJobAfterInflate { streamControlsView.onStarsCountChanged(count) }
        }
    private val viewersCountObserver =
        Observer<Int> { count ->
            submitJobAfterInflate { streamControlsView.onViewersCountChanged(count) }
        }
    private val viewersObserver =
        Observer<StreamViewersData> { viewers ->
            submitJobAfterInflate { streamControlsView.onViewersChanged(viewers) }
        }

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.NONE

    // With async inflation the views may not exist when callbacks arrive, so any work on views
    // from observers or lifecycle hooks goes through submitJobAfterInflate.
    override val useAsyncInflate: Boolean
        get() = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewAvailable(view: View, bundle: Bundle?) {

        closeView.setOnClickListenerWithLock {
            onBackPressed()
        }

        streamSourceView.radius(dpF(10))

        // Index 0 puts the source view first among the container's children, so it is drawn
        // beneath everything else in the container.
        streamContainer.addView(streamSourceView, 0)

        streamControlsView.setNewGiftMessageWithPrice(isNewGiftMessageWithPrice)
        // Click wiring for common stream controls UI. These map directly to ViewModel actions.
        streamControlsView.setOnStreamerUserClicked(viewModel::onStreamerAvatarClicked)
        streamControlsView.setOnUserClicked(viewModel::onUserClicked)
        streamControlsView.setOnGiftItemClicked(viewModel::onGiftItemClicked)
        streamControlsView.setOnStarsCountClicked(viewModel::onStarsCountClicked)
        streamControlsView.setOnTopStreamersClicked(viewModel::onTopStreamersClicked)
        streamControlsView.setOnViewersCountClicked(viewModel::onViewersCountClicked)
        streamControlsView.setOnShareClicked(viewModel::onShareClicked)

        streamControlsView.setOnGiftStoreClicked(viewModel::onGiftStoreClicked)
        streamControlsView.setOnTouchLikeButtonHoldDown(viewModel::onTouchLikeButtonDown)
        streamControlsView.setOnTouchHoldDown(viewModel::onTouchHoldDown)
        streamControlsView.setOnTouchHoldUp(viewModel::onTouchHoldUp)
        streamControlsView.setOnMessagePlaceholderClicked(viewModel::onMessagePlaceholderClicked)
        streamControlsView.setOnMessageEntered(viewModel::onMessageEntered)
        // Small gifts in the controls view and large gifts in giftView feed the same onShowGift
        // and onComboGift hooks. Overrides therefore see both kinds.
        streamControlsView.doOnGiftSmallShowed(::onShowGift)
        streamControlsView.doOnGiftSmallCombo(::onComboGift)

        // Taps on the user in the large gift view go to the same handler as taps on users in the
        // controls.
        giftView.findViewById<StreamNewGiftInfoView>(R.id.giftInfoView)
            .onUserClicked = viewModel::onUserClicked
        giftView.onShowGift = ::onShowGift
        giftView.onGiftChanged = ::onComboGift
        giftView.onHideGift = ::onHideGift

        onBindViewModel()
        // Registered for notification `hideLeaderboardAndShowStorePopup` here and removed in
        // onDestroyView, so the pair tracks the view's lifetime rather than the fragment's.
        NotificationCenter.addObserver(
            this,
            NotificationCenter.hideLeaderboardAndShowStorePopup
        )
    }

    /**
     * Observe high-level ViewModel state:
     * - Login screen
     * - Profile info sheet
     * - Message input focus
     * - Share popup and share dialog
     * - Leaderboards
     * - Navigation back
     * - Viewers list
     * - Streamer user
     */

    open fun onBindViewModel() {
        viewModel.openLoginScreen.observe(this) {
            addFragment(
                LoginFragment.newInstance()
            )
        }
        viewModel.openProfileInfo.observe(this) {
            addFragment(
                MiniProfileBottomSheetFragment.newInstance(
                    user = it,
                    data = viewModel.stream.value!!
                ).apply {
                    fragmentVisibilityChangedListener = {
                        onProfileFragmenVisibilityChanged(it)
                    }
                }
            )
        }

        viewModel.focusMessageInput.observe(this) {
            streamControlsView.focusMessageInput()
        }
        viewModel.showSharePopup.observe(this) { url ->
            context.let { ShareController.shareStream(it, url) }
        }

        viewModel.openShareDialog.observe(this) { stream ->
            addFragment(
                StreamShareFragment.newInstance(stream)
            )
        }

        viewModel.openViewersLeaderBoard.observe(this) {
            addFragment(
                LeaderboardBottomSheet.newInstanceViewer(
                    userId = it.user.id,
                    stream = it
                )
            )
        }

        viewModel.openStreamersLeaderBoard.observe(this) {
            addFragment(
                LeaderboardBottomSheet.newInstanceStreamer(
                    userId = it.user.id,
                    stream = it
                )
            )
        }

        viewModel.navigationBack.observe(this) {
            finish()
        }

        viewModel.openViewersList.observe(this) {
            addFragment(
                ViewersListBottomSheet.newInstance(it)
            )
        }

        // The bound reference is taken here in onViewAvailable, where streamControlsView is
        // already inflated.
        viewModel.streamUser
            .observe(this, streamControlsView::bindStreamerUser)

    }


    /** Chat updates: displaying new broadcast/global messages. */
    open fun onNewBroadcastMessage(newMessage: StreamMessage) {
        // The safe call drops the message if the controls view is not present.
        streamControlsView?.onNewBroadcastMessage(newMessage)
    }
    /** Chat updates: displaying new inline chat messages. */
    open fun onNewInlineMessage(newMessage: StreamMessage) {
        streamControlsView?.onNewInlineMessage(newMessage)
    }
    /** Non-basic gifts go to the gift view queue, basic gifts to the stream controls. */
    open fun onNewGift(giftInfo: StreamNewGiftInfo) {
        // Every style other than BASIC, not just one specific style, takes the full gift view
        // queue.
        submitJobAfterInflate {
            if(giftInfo.gift.style != GiftStyle.BASIC) {
                giftView.addToQueue(giftInfo, 3000)
            } else {
                streamControlsView.onNewBasicGift(giftInfo)
            }
        }
    }

    /** Shows a new like once the layout is inflated. */
    open fun onNewLike(emoji: String) {
        submitJobAfterInflate {
            streamControlsView.onNewLike(emoji)
        }
    }
    // Only prepares the ViewModel. setup() also keeps the screen on and sets up the controls view.
    fun prepare() {
        viewModel.prepare()
    }

    /**
     * Entry point to start the stream:
     * - Keeps the screen on and prepares the ViewModel.
     * - Sets up controls view (`setup`) once the layout is inflated.
     */
    open fun setup() {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        viewModel.prepare()
        submitJobAfterInflate {
            streamControlsView?.setup()
        }
    }

    /** Reset stream-related UI state and ViewModel state between streams. */
    open fun reset() {
        viewModel.clearStates()
        submitJobAfterInflate {
            streamControlsView?.reset()
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
        // Marks the page visible on every onResume. The controls view is told after inflation,
        // through onToggleVisibleFragment.
        onToggleVisibleFragment(true)
    }

    /** Activate chat, gifts, likes, counters when page becomes visible. */
    open fun resume() {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The same observer instances are reused on every resume(). pause() detaches them with
        // removeObservers(this), which drops every observer this owner holds on each LiveData.
        viewModel.newBroadcastMessage.observe(this, newBroadcastMessageObserver)
        viewModel.newInlineMessage.observe(this, newInlineMessageObserver)
        viewModel.newGift.observe(this, newGiftsObserver)
        viewModel.newLike.observe(this, newLikesObserver)

        // Re-observing in resume() delivers each LiveData's current value, so the counters refresh
        // right away after a pause.
        viewModel.likesCount.observe(this, likesCountObserver)
        viewModel.starsCount.observe(this, starsCountObserver)
        viewModel.viewersCount.observe(this, viewersCountObserver)
        viewModel.viewers.observe(this, viewersObserver)
        submitJobAfterInflate {
            // These are observed after inflation because the bound references capture the
            // streamControlsView instance when they are evaluated. pause() removes them.
            viewModel.isContentVisible
                .observe(this, streamControlsView::setContentVisible)
            viewModel.removeUserMessageItem
                .observe(this, streamControlsView::removeUserMessageItemByUuid)
        }
        giftView?.resume()
        streamControlsView?.resume()
    }

    override fun onPause() {
        // The keyboard is hidden only while the page is visible to the user.
        if (isVisibleFragmentForUser) {
            streamControlsView?.let { view -> hideKeyboard(view) }
        }
        // The ViewModel is paused before super.onPause(), while the fragment still counts as
        // resumed.
        viewModel.onPause()
        super.onPause()
    }

    /** Deactivate interactions and detach observers when page is hidden. */
    open fun pause() {
        // Stop observing live stream data while the page is hidden.
        viewModel.newBroadcastMessage.removeObservers(this)
        viewModel.newInlineMessage.removeObservers(this)
        viewModel.newGift.removeObservers(this)
        viewModel.newLike.removeObservers(this)
        viewModel.likesCount.removeObservers(this)
        viewModel.starsCount.removeObservers(this)
        viewModel.viewersCount.removeObservers(this)
        viewModel.viewers.removeObservers(this)
        viewModel.isContentVisible.removeObservers(this)
        viewModel.removeUserMessageItem.removeObservers(this)

        giftView?.pause()
        streamControlsView?.pause()
    }

    /** Called while the page is scrolling: pauses the gift view and stream controls. */
    open fun onPageScrolling() {
        // Unlike pause(), this only pauses the views and leaves the LiveData observers attached.
        giftView?.pause()
        streamControlsView?.pause()
    }

    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)
        submitJobAfterInflate {
            streamControlsView?.onToggleVisibleForUser(visible)
        }
    }

    /**
     * Notification hook: opens the gift store when notification `hideLeaderboardAndShowStorePopup`
     * targets the current stream.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.hideLeaderboardAndShowStorePopup) {
            // Notification `hideLeaderboardAndShowStorePopup` must carry the stream id as a Long in
            // its first argument. An empty argument list or another type makes this line throw.
            val streamId = args[0] as Long
            val stream = viewModel.stream.value
            if (stream != null && streamId == stream.id) {
                viewModel.onGiftStoreClicked()
            }
        }

    }


    /** ViewModel cleanup: call onDestroy on the ViewModel and unregister notification observers. */
    override fun onDestroyView() {
        // ViewModel cleanup and unregistering run before super.onDestroyView(), while the views
        // still exist.
        viewModel.onDestroy()
        NotificationCenter.removeObserver(
            this,
            NotificationCenter.hideLeaderboardAndShowStorePopup
        )
        super.onDestroyView()
    }

    /** Returns true by default. */
    override fun onBackPressed(): Boolean = true

    /** Layout resource for stream fragment container. */
    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_stream
    }

    /** View that renders the stream source; added to the stream container. */
    abstract val streamSourceView: View

    /** ViewModel providing stream state, sending messages, viewer stats. */
    abstract val viewModel: BaseStreamViewModel

    /** Whether gift messages show prices. */
    abstract val isNewGiftMessageWithPrice: Boolean

    /** Called when a gift is shown; no-op by default. */
    open fun onShowGift(giftInfo: StreamNewGiftInfo) = Unit

    /** Called when a gift combo changes; no-op by default. */
    open fun onComboGift(giftInfo: StreamNewGiftInfo) = Unit

    /** Called when the gift is hidden; no-op by default. */
    open fun onHideGift() = Unit
    open fun onProfileFragmenVisibilityChanged(visible: Boolean) = Unit
}
