/*
 * Builds the stream overlay from one inflated ConstraintLayout with a follow prompt stacked above
 * it. Every tap, hold and text entry goes to a replaceable callback, which keeps its default
 * object until the matching setOn… call swaps it. Data comes in through bindStreamerUser and the
 * on…Changed and onNew… methods, which turn domain entities into list items for four adapters:
 * broadcast chat, inline chat, small gifts and viewers. The hit-test helpers compare raw screen
 * coordinates with getLocationOnScreen, writing into a caller-supplied IntArray. Screens call
 * setup and resume when a stream is shown, and pause, reset or animateHide when it goes.
 */
package cool.blaster.ui.stream.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.app.AccountManager
import cool.blaster.domain.entity.StreamMessage
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.list.RecyclerViewFadingEdge
import cool.blaster.ui.stream.base.gifts.BasicGiftViewHolder
import cool.blaster.ui.stream.base.gifts.StreamNewGiftInfoAdapter
import cool.blaster.ui.stream.base.likes.LikesView
import cool.blaster.ui.stream.base.message.StreamBroadcastMessageAdapter
import cool.blaster.ui.stream.base.message.StreamInlineMessageAdapter
import cool.blaster.ui.stream.base.message.StreamNewMessageListItem
import cool.blaster.ui.stream.base.viewers.StreamViewerListItem
import cool.blaster.ui.stream.base.viewers.StreamViewersSmallAdapter
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.StreamFollowPromptView
import cool.blaster.util.Formatter
import cool.blaster.util.hideKeyboard
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.showKeyboard
import java.util.UUID

/**
 * Everything drawn over a stream: the streamer and counters on top, the camera buttons of the
 * caster, and at the bottom the chat, the small gifts, the message field and the like button.
 * The fragments wire its callbacks to the view model.
 */
class StreamControlsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Every findViewById lookup below goes through this layout, not through the view itself; init
     * adds it at full size.
     */
    val streamControlsLayout = context.inflate(R.layout.view_stream_controls, this, false) as ConstraintLayout

    /**
     * Built once and added in init above the controls; showFollowPrompt makes it visible, and
     * reset or a finished hide takes it away.
     */
    val followPromptView: StreamFollowPromptView = FollowPromptView(context)()

    /**
     * Each callback starts as a default object, and the matching setOn… method replaces it. Click
     * listeners and adapter lambdas read these vars only when an event arrives, so a listener set
     * after construction still takes effect without registering anything again.
     */
    private var onStreamerUserClicked: () -> Unit = StreamerUserClicked
    private var onStreamerFollowClicked: () -> Unit = StreamerFollowClicked
    private var onUserClicked: (UserData) -> Unit = UserClicked
    private var onGiftItemClicked: (StreamNewGiftInfo) -> Unit = GiftItemClicked
    private var onStarsCountClicked: () -> Unit = StarsCountClicked
    private var onTopStreamersClicked: () -> Unit = TopStreamersClicked
    private var onViewersCountClicked: () -> Unit = ViewersCountClicked
    private var onShareClicked: () -> Unit = ShareClicked
    private var onGiftStoreClicked: () -> Unit = GiftStoreClicked
    private var onTouchLikeButtonHoldDown: () -> Unit = TouchLikeButtonHoldDown
    private var onTouchHoldDown: () -> Unit = TouchHoldDown
    private var onTouchHoldUp: () -> Unit = TouchHoldUp
    private var onMessagePlaceholderClicked: () -> Unit = MessagePlaceholderClicked
    private var onMessageEntered: (String) -> Unit = MessageEntered

    /**
     * toListItem reads this when it converts a gift message, so a change affects only messages
     * converted afterwards.
     */
    private var isNewGiftMessageWithPrice = false
    /**
     * showFollowPrompt needs this user to bind the prompt; it stays null until bindStreamerUser is
     * given one.
     */
    private var streamerUser: UserData? = null

    /**
     * Each lambda calls onUserClicked when a row is tapped, not when the adapter is built, so
     * setOnUserClicked works at any time.
     */
    private val broadcastAdapter = StreamBroadcastMessageAdapter { onUserClicked(it) }
    private val inlineAdapter = StreamInlineMessageAdapter { onUserClicked(it) }
    private val giftsAdapter = StreamNewGiftInfoAdapter({ onUserClicked(it) }, { onGiftItemClicked(it) })
    private val viewersAdapter = StreamViewersSmallAdapter { onUserClicked(it) }

    /**
     * These getters search the layout on every access rather than caching the views.
     */
    private val likesView get() = streamControlsLayout.findViewById<LikesView>(R.id.likesView)
    private val messageInput get() = streamControlsLayout.findViewById<EditText>(R.id.messageInput)
    private val newGiftsRecyclerView get() = streamControlsLayout.findViewById<RecyclerView>(R.id.newGiftsRecyclerView)

    // Likes are sent while the button is held.
    @SuppressLint("ClickableViewAccessibility")
    private val likeButtonTouchListener = OnTouchListener { _, event ->
        when (event.action) {
            // Only DOWN, UP and CANCEL matter here. The hold ends through onTouchHoldUp, the same
            // callback that chat holds and pause use, so one handler ends either kind of hold.
            MotionEvent.ACTION_DOWN -> onTouchLikeButtonHoldDown()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchHoldUp()
        }
        // Returning true for DOWN keeps the rest of the gesture on the button, so moves and the
        // final UP or CANCEL reach this listener.
        true
    }

    init {
        // The controls are added first and the prompt second, so the prompt draws over them.
        addView(streamControlsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(followPromptView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // The bottom block sits on the guideline, and the guideline's bottom margin lifts it above
        // a sheet opened over the stream.
        ConstraintSet().apply {
            // clone copies the inflated constraints first, so applyTo changes only the two
            // connections below and keeps every other constraint.
            clone(streamControlsLayout)
            connect(R.id.chatGiftsBottomGuideline, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            connect(R.id.bottomLayout, ConstraintSet.BOTTOM, R.id.chatGiftsBottomGuideline, ConstraintSet.TOP)
        }.applyTo(streamControlsLayout)

        // Each list gets a new layout manager. The broadcast, viewers and new-gifts managers
        // report layout exceptions through sendThrowable instead of crashing, and they turn off
        // predictive animations.
        with(streamControlsLayout) {
            findViewById<RecyclerView>(R.id.broadcastMessageRecyclerView).apply {
                layoutManager = StreamControlsBroadcastMessagesLayoutManager(this, context, LinearLayoutManager.VERTICAL, false)
                adapter = broadcastAdapter
            }
            findViewById<RecyclerView>(R.id.viewersRecyclerView).apply {
                layoutManager = StreamControlsViewersLayoutManager(this, context, LinearLayoutManager.HORIZONTAL, false)
                adapter = viewersAdapter
            }
            findViewById<RecyclerView>(R.id.newGiftsRecyclerView).apply {
                layoutManager = StreamControlsNewGiftsLayoutManager(this, context, LinearLayoutManager.VERTICAL, false)
                adapter = giftsAdapter
            }
            // The newest message is at the bottom; touches on the chat reach the gifts under it,
            // and a hold on empty chat sends likes.
            findViewById<RecyclerViewFadingEdge>(R.id.inlineMessageRecyclerView).apply {
                layoutManager = StreamControlsFadingEdgeLayoutManager(this, context, LinearLayoutManager.VERTICAL, true)
                adapter = inlineAdapter
                // IntArray(2) has the size that getLocationOnScreen fills with an x and a y. The
                // listener also gets this view and the layout.
                setOnTouchListener(ControlsRecyclerTouchListener(IntArray(2), this@StreamControlsView, streamControlsLayout))
            }

            findViewById<FrameLayout>(R.id.messageInputLayout).let {
                // A global layout listener on the view tree runs after layout passes, so the input
                // area is checked again each time it is laid out.
                it.viewTreeObserver.addOnGlobalLayoutListener(StreamControlsViewMeasuredWidthListener(it))
            }
            findViewById<TextView>(R.id.messagePlaceholder).apply {
                setText(R.string.chat_field_placeholder)
                setOnClickListenerWithLock { onMessagePlaceholderClicked() }
            }
            // Only the Send action is handled. Returning false for any other action leaves it to
            // the editor's default handling.
            messageInput.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // The text is passed exactly as typed, without trimming.
                    onMessageEntered(messageInput.text.toString())
                    // This must come after onMessageEntered, because hideMessageInput clears the
                    // text that was just read.
                    hideMessageInput()
                    true
                } else false
            }

            // The avatar and the name share one callback, so a tap on either opens the streamer.
            findViewById<SimpleDraweeView>(R.id.streamerAvatar).setOnClickListenerWithLock { onStreamerUserClicked() }
            findViewById<TextView>(R.id.streamerName).setOnClickListenerWithLock { onStreamerUserClicked() }
            findViewById<TextView>(R.id.streamerFollowBtn).apply {
                setText(R.string.profile_follow_btn)
                setOnClickListenerWithLock { onStreamerFollowClicked() }
            }
            findViewById<TextView>(R.id.starsCountText).setOnClickListenerWithLock { onStarsCountClicked() }
            findViewById<ImageView>(R.id.topStreamersBtn).setOnClickListenerWithLock { onTopStreamersClicked() }
            findViewById<TextView>(R.id.viewersCountText).setOnClickListenerWithLock { onViewersCountClicked() }
            findViewById<ImageView>(R.id.shareBtn).setOnClickListenerWithLock { onShareClicked() }
            findViewById<ImageView>(R.id.giftStoreBtn).setOnClickListenerWithLock { onGiftStoreClicked() }
            // A touch listener rather than a click listener, because a hold has to be tracked from
            // DOWN to UP.
            findViewById<ImageView>(R.id.likeBtn).setOnTouchListener(likeButtonTouchListener)
        }
    }

    fun setOnStreamerUserClicked(listener: () -> Unit) { onStreamerUserClicked = listener }
    fun setOnStreamerFollowClicked(listener: () -> Unit) { onStreamerFollowClicked = listener }
    fun setOnUserClicked(listener: (UserData) -> Unit) { onUserClicked = listener }
    fun setOnGiftItemClicked(listener: (StreamNewGiftInfo) -> Unit) { onGiftItemClicked = listener }
    fun setOnStarsCountClicked(listener: () -> Unit) { onStarsCountClicked = listener }
    fun setOnTopStreamersClicked(listener: () -> Unit) { onTopStreamersClicked = listener }
    fun setOnViewersCountClicked(listener: () -> Unit) { onViewersCountClicked = listener }
    fun setOnShareClicked(listener: () -> Unit) { onShareClicked = listener }
    fun setOnGiftStoreClicked(listener: () -> Unit) { onGiftStoreClicked = listener }
    fun setOnTouchLikeButtonHoldDown(listener: () -> Unit) { onTouchLikeButtonHoldDown = listener }
    fun setOnTouchHoldDown(listener: () -> Unit) { onTouchHoldDown = listener }
    fun setOnTouchHoldUp(listener: () -> Unit) { onTouchHoldUp = listener }
    fun setOnMessagePlaceholderClicked(listener: () -> Unit) { onMessagePlaceholderClicked = listener }
    fun setOnMessageEntered(listener: (String) -> Unit) { onMessageEntered = listener }

    fun setNewGiftMessageWithPrice(withPrice: Boolean) {
        isNewGiftMessageWithPrice = withPrice
    }

    /**
     * Both calls go straight to the gifts adapter, which decides when to run each action.
     */
    fun doOnGiftSmallShowed(action: (StreamNewGiftInfo) -> Unit) = giftsAdapter.doOnGiftShowed(action)

    fun doOnGiftSmallCombo(action: (StreamNewGiftInfo) -> Unit) = giftsAdapter.doOnGiftCombo(action)

    fun bindStreamerUser(user: UserData?) {
        // The user is stored before the views are updated, so a later showFollowPrompt binds this
        // same user. A null user is passed on to the avatar and the name as null.
        streamerUser = user
        streamControlsLayout.findViewById<SimpleDraweeView>(R.id.streamerAvatar).setImageURI(user?.avatarUrl)
        streamControlsLayout.findViewById<TextView>(R.id.streamerName).text = user?.name
        // Nobody follows themselves, and a followed streamer needs no button.
        streamControlsLayout.findViewById<TextView>(R.id.streamerFollowBtn).isVisible =
            user != null && !user.isSubscribed && user.id != AccountManager.user.id
    }

    /**
     * The three counters all use Formatter.formatNumber, so they share one display format.
     */
    fun onLikesCountChanged(count: Int) {
        streamControlsLayout.findViewById<TextView>(R.id.likesCountText).text = Formatter.formatNumber(count)
    }

    fun onStarsCountChanged(count: Int) {
        streamControlsLayout.findViewById<TextView>(R.id.starsCountText).text = Formatter.formatNumber(count)
    }

    fun onViewersCountChanged(count: Int) {
        streamControlsLayout.findViewById<TextView>(R.id.viewersCountText).text = Formatter.formatNumber(count)
    }

    // Viewers come ordered by their gifts, so the list position is the place.
    fun onViewersChanged(viewers: StreamViewersData) {
        // index + 1 makes places start at 1. For example, three users become places 1, 2 and 3.
        viewersAdapter.setItems(viewers.users.mapIndexed { index, user -> StreamViewerListItem.UserItem(index + 1, user) })
    }

    fun onNewBroadcastMessage(message: StreamMessage) {
        // The broadcast and inline chats use the same conversion, so a message looks the same in
        // either list.
        broadcastAdapter.onNewMessage(toListItem(message))
    }

    fun onNewInlineMessage(message: StreamMessage) {
        inlineAdapter.onNewMessage(toListItem(message))
        // This runs after the insert, so the scroll already sees the new item. A new scroller is
        // built for each message.
        InlineMessageScrollToTop(streamControlsLayout)(this)
    }

    /**
     * This looks only in the inline adapter.
     */
    fun removeUserMessageItemByUuid(uuid: UUID) = inlineAdapter.removeById(uuid)

    /**
     * Gifts are queued rather than added straight away, so the adapter controls when each one
     * appears.
     */
    fun onNewBasicGift(giftInfo: StreamNewGiftInfo) = giftsAdapter.addToQueue(giftInfo)

    fun onNewLike(emoji: String) = likesView.addEmoji(emoji)

    /**
     * The placeholder and the real field swap places. hideMessageInput does the reverse, so after
     * either call exactly one of them is visible.
     */
    fun focusMessageInput() {
        streamControlsLayout.findViewById<TextView>(R.id.messagePlaceholder).isVisible = false
        messageInput.isVisible = true
        messageInput.requestFocus()
        showKeyboard(messageInput)
    }

    private fun hideMessageInput() {
        // Clearing first drops any unsent text, so the field is empty when it opens again.
        messageInput.setText("")
        messageInput.isVisible = false
        streamControlsLayout.findViewById<TextView>(R.id.messagePlaceholder).isVisible = true
        hideKeyboard(messageInput)
    }

    fun setContentVisible(visible: Boolean) {
        streamControlsLayout.isVisible = visible
    }

    fun onToggleVisibleForUser(visible: Boolean) {
        // Only hiding acts: an open input is closed and its text is lost. Showing again does not
        // reopen it.
        if (!visible && messageInput.isVisible) hideMessageInput()
    }

    fun setup() {
        // Cancelling first stops a running animateHide. Its end action does not run on cancel, so
        // it cannot set the view invisible after setup.
        animate().cancel()
        alpha = 1f
        isVisible = true
    }

    // Clears what the last stream left on screen.
    fun reset() {
        broadcastAdapter.clear()
        inlineAdapter.clear()
        giftsAdapter.clear()
        viewersAdapter.clear()
        likesView.clear()
        // clearAnimation stops a show or hide animation of the prompt before the prompt is hidden.
        followPromptView.clearAnimation()
        followPromptView.isVisible = false
    }

    // The likes animation runs only while the stream is shown.
    fun resume() = likesView.setup()

    fun pause() {
        likesView.clear()
        // This ends any hold in progress, because the UP event may never arrive once the stream is
        // paused.
        onTouchHoldUp()
    }

    fun animateHide() {
        // The fade takes 150 ms, and the view becomes invisible only at the end. setup cancels the
        // fade and puts alpha back to 1.
        animate().alpha(0f).setDuration(150).withEndAction { isVisible = false }.start()
    }

    fun hideFollowButtons() {
        streamControlsLayout.findViewById<TextView>(R.id.streamerFollowBtn).isVisible = false
        // The hide animation runs only if the prompt is showing. A new animation is built each
        // time.
        if (followPromptView.isVisible) followPromptView.startAnimation(FollowPromptHideAnim(this, context)())
    }

    /**
     * Shows the prompt to follow the streamer; false when it was not shown. A request not to show
     * it is met, so it answers true.
     */
    fun showFollowPrompt(show: Boolean): Boolean {
        // The checks run in order. Not asked gives true; no streamer or a prompt already showing
        // gives false; otherwise the prompt is bound, shown and animated. For example, two calls
        // to showFollowPrompt(true) in a row return true, then false.
        val user = streamerUser
        if (!show) return true
        if (user == null || followPromptView.isVisible) return false
        // The follow action calls onStreamerFollowClicked when tapped, and the close action hides
        // both the button and the prompt.
        followPromptView.bind(user, { onStreamerFollowClicked() }, { hideFollowButtons() })
        followPromptView.isVisible = true
        followPromptView.startAnimation(FollowPromptShowAnim(context)())
        return true
    }

    /**
     * The combo counter of the small gift with this id, while it is on screen.
     */
    fun findMyNewGiftBasicComboCountView(giftId: String): View? {
        // Gifts are matched by id among the adapter's items, and the first match wins when ids
        // repeat.
        val position = giftsAdapter.items.indexOfFirst { it.gift.id == giftId }
        if (position == -1) return null
        // Only rows that are laid out have a holder, so a gift that is off screen also gives null.
        // So does a holder of another type.
        return (newGiftsRecyclerView.findViewHolderForAdapterPosition(position) as? BasicGiftViewHolder)?.getComboCountView()
    }

    // A touch on the chat that misses the gifts is a hold on the stream.
    fun onRecyclerTouched(touched: Boolean) {
        if (touched) onTouchHoldDown() else onTouchHoldUp()
    }

    /**
     * The direct child of recyclerView under the screen point, or null.
     */
    fun findViewUnderGlobalCoordinates(recyclerView: RecyclerView, x: Float, y: Float, outLocation: IntArray): View? {
        // Children are checked from the first index to the last, and the first hit is returned.
        // outLocation is left holding the position of the last child checked.
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            if (isUnder(child, x, y, outLocation)) return child
        }
        return null
    }

    /**
     * Gives the event, moved into the child's coordinates, to the child of group under it.
     */
    fun deliverEventToChildren(group: ViewGroup, event: MotionEvent, outLocation: IntArray): Boolean {
        // Children are walked from the last to the first, which under the default drawing order
        // means the topmost first. The walk stops at the first child that handles the event.
        for (i in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(i)
            // Hidden children are skipped, even when they lie under the point.
            if (!child.isVisible || !isUnder(child, event.rawX, event.rawY, outLocation)) continue
            val childEvent = MotionEvent.obtain(event)
            // The copy is moved into the child's frame by subtracting the child's screen origin.
            // For example, raw (500, 900) over a child at (100, 800) becomes (400, 100). The
            // original event is left unchanged.
            childEvent.setLocation(event.rawX - outLocation[0], event.rawY - outLocation[1])
            val handled = child.dispatchTouchEvent(childEvent)
            // The copy taken with obtain is given back here and must not be used afterwards.
            childEvent.recycle()
            if (handled) return true
        }
        return false
    }

    private fun isUnder(view: View, x: Float, y: Float, outLocation: IntArray): Boolean {
        view.getLocationOnScreen(outLocation)
        // The left and top edges count as inside, and the right and bottom edges as outside. For a
        // view at x 100 with width 50, x 100 is inside and x 150 is outside.
        return x >= outLocation[0] && x < outLocation[0] + view.width && y >= outLocation[1] && y < outLocation[1] + view.height
    }

    // System messages bring their own colours; chat and gift lines are white on a dark bubble.
    private fun toListItem(message: StreamMessage): StreamNewMessageListItem = when (message) {
        is StreamMessage.UserMessage -> StreamNewMessageListItem.UserMessage(
            message.id, MESSAGE_BACKGROUND, Color.WHITE, message.message.text, message.user
        )
        is StreamMessage.SystemMessage -> StreamNewMessageListItem.SystemMessage(
            message.id,
            message.message.backgroundColor ?: MESSAGE_BACKGROUND,
            message.message.textColor?.let { Color.parseColor("#$it") } ?: Color.WHITE,
            message.message.text,
            message.message.iconUrl,
            message.message.user,
            message.message.type.orEmpty()
        )
        is StreamMessage.NewGiftMessage -> StreamNewMessageListItem.NewGiftMessage(
            MESSAGE_BACKGROUND, Color.WHITE, isNewGiftMessageWithPrice, message.giftInfo
        )
    }

    companion object {
        /**
         * User and gift lines use this colour, and so do system messages that bring no background
         * colour.
         */
        private val MESSAGE_BACKGROUND = Color.parseColor("#66000000")
    }
}
