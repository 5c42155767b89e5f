/*
 * Footer bar for a feed card, showing follow, message and like controls for one user. The host
 * sets user and cardItemView. The follow tap updates the button at once and runs
 * changeUserFollowed on an IO coroutine. That method sends the subscribe or unsubscribe request,
 * rolls user back if it fails, and reports success to cardItemView on the main thread. Like state
 * reaches the view through toggleLike and updateLikesCounter, and toggleMsgButton dims the message
 * button when messaging is not allowed.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.util.*
import kotlinx.android.synthetic.main.item_feed_footer.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

class FeedFooterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        inflate(R.layout.item_feed_footer, true)

        // Guests are sent to login instead. Unfollowing asks for confirmation first, while
        // following happens on the first tap. In both branches the request runs on a detached IO
        // coroutine, and the button is flipped and animated on the UI thread without waiting for
        // it.
        followBtn.setOnClickListenerWithLock {
            if (!AccountManager.isAuthorized()) {
                addFragment(context, LoginFragment.newInstance())
                return@setOnClickListenerWithLock
            }
            user?.let {
                if (it.isFollowedByYou) context.activity?.showUnfollowConfirmationPopup(it.avatarUrl) {
                    GlobalScope.launch(Dispatchers.IO) {
                        changeUserFollowed(false)
                    }
                    it.isFollowedByYou = !it.isFollowedByYou
                    toggleFollowBtn(it.isFollowedByYou, true)
                } else {
                    GlobalScope.launch(Dispatchers.IO) {
                        changeUserFollowed(true)
                    }
                    it.isFollowedByYou = !it.isFollowedByYou
                    toggleFollowBtn(it.isFollowedByYou, true)
                }
            }
        }
        // The rule here matches toggleMsgButton: chat opens only if the user accepts messages or
        // both follow each other. Otherwise a popup explains the restriction.
        sendMsgBtn.setOnClickListenerWithLock {
            if (!AccountManager.isAuthorized()) {
                addFragment(context, LoginFragment.newInstance())
                return@setOnClickListenerWithLock
            }
            user?.let {
                if (it.messaging || (it.isFollowedByYou && it.isFollowingYou)) {
                    addFragment(context, ChatFragment.newInstance(it.id, it))
                } else {
                    context.activity?.showMessagingRestrictedPopup(it.avatarUrl)
                }
            }
        }
        // The corner radius needs the measured height, so it is set once before the first draw; a
        // 40px-tall counter gets radius 20, a pill shape.
        OneShotPreDrawListener.add(likesCounter) {
            likesCounter.radius(likesCounter.measuredHeight / 2.0f)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this is assigned after the init block. It
     * is read only when toggleFollowBtn animates.
     */
    private val footerTransition = ChangeBounds().apply {
        duration = 150L
        setResizeClip(false)
    }

    var user: UserData? = null
    var cardItemView: CardItemView? = null

    /**
     * The copy keeps the old subscriber count for the rollback; a count of 10 becomes 11 on follow
     * and returns to 10 on failure.
     */
    suspend fun changeUserFollowed(isFollowedByYou: Boolean) {
        user?.let {
            val changedUser = it.copy()
            val changedSubscribersCount = if (isFollowedByYou) 1 else -1
            val flow = if (isFollowedByYou) {
                AccountManager.subscribeUserById(changedUser.id)
            } else {
                AccountManager.unsubscribeUserById(changedUser.id)
            }
            // Optimistic update before the request completes; the failure branch restores the
            // follow state and changedUser's old count (the tap flips the state before the copy).
            flow.onStart {
                user?.isFollowedByYou = isFollowedByYou
                user?.subscribersCount =
                    changedUser.subscribersCount + changedSubscribersCount
            }.map {
                // Wrapping values in Result and emitting a failure from catch lets collect handle
                // errors in one place, so the exception never escapes the coroutine.
                Result.success(it)
            }.catch {
                emit(Result.failure(it))
            }.collect {
                when {
                    it.isFailure -> {
                        toast(R.string.toast_error_internal)
                        user?.isFollowedByYou = !isFollowedByYou
                        user?.subscribersCount = changedUser.subscribersCount
                    }
                    else -> user?.let { changed ->
                        withContext(Dispatchers.Main) {
                            // cardItemView is a view callback, so it must be called on the main
                            // thread, not on the IO dispatcher this runs on.
                            cardItemView?.onUserUpdated(changed)
                        }
                    }
                }
            }
        }
    }

    /**
     * With true, the button gets the filled style with a checkmark; with false, the plain follow
     * style.
     */
    fun toggleFollowBtn(isFollowingEveryone: Boolean, animate: Boolean) {
        if (isFollowingEveryone) {
            followBtn.setText(R.string.profile_following_btn)
            followBtn.setTextColor(getColor(R.color.black))
            followBtn.setDrawableStart(getDrawable(R.drawable.ic_checkmark_small).tint(getColor(R.color.black)))
            followBtn.setBackgroundResource(R.drawable.bg_follow_btn_enabled)
        } else {
            followBtn.setText(R.string.profile_follow_btn)
            followBtn.setTextColor(getColor(R.color.white))
            followBtn.setDrawableStart(null)
            followBtn.setBackgroundResource(R.drawable.bg_follow_btn)
        }
        // This runs after the setters, but the new size is only laid out on the next pass.
        // ChangeBounds therefore still captures the old bounds and animates the width change.
        if (animate) TransitionManager.beginDelayedTransition(this, footerTransition)
    }

    fun toggleMsgButton(user: UserData) {
        val canSendMessage =
            AccountManager.isAuthorized() && (user.messaging || (user.isFollowedByYou && user.isFollowingYou))
        // The button stays clickable when dimmed; its click handler applies the same rule and
        // shows the restriction popup.
        sendMsgBtn.setImageAlpha(if (canSendMessage) 255 else 128)
    }

    fun updateLikesCounter(isLiked: Boolean, likesCount: Int) {
        // A count of zero or less hides the badge rather than showing 0.
        if (likesCount > 0) {
            likesCounter.text = likesCount.toString()
            if (isLiked) {
                likesCounter.setTextColor(getColor(R.color.black))
                likesCounter.setBackgroundColor(getColor(R.color.rose))
            } else {
                likesCounter.setTextColor(getColor(R.color.white))
                likesCounter.setBackgroundColor(getColor(R.color.black50))
            }
            likesCounter.visibility = View.VISIBLE
        } else {
            likesCounter.visibility = View.GONE
        }
    }

    /**
     * Only the background changes here; the counter badge follows the same liked state through
     * updateLikesCounter.
     */
    fun toggleLike(isLiked: Boolean, likesCount: Int) {
        if (isLiked)
            likeBtn.setBackgroundResource(R.drawable.bg_profile_like_btn)
        else likeBtn.setBackgroundResource(R.drawable.bg_profile_btn)
        updateLikesCounter(isLiked, likesCount)
    }
}
