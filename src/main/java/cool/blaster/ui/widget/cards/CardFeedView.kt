/*
 * Presents a feed card that can overlay a swipe hint on the first card for users with no likes or
 * dislikes yet. The trigger is the player reporting state 1, 2 or 3 while this card matches the
 * first card in FeedManager.cards. showIntroRunnable is then posted after 3000 ms. It fades the
 * hint in, dims the name, pair reaction, teasers and question views, and posts hideIntroRunnable
 * 5000 ms later. Touching the hint, the timer, or an onCreate after the user has reactions
 * restores those views. Setting withIntro to false skips all of this.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.CardEventProvider
import cool.blaster.util.cancel
import cool.blaster.util.getColor
import cool.blaster.util.inflate
import cool.blaster.util.sendThrowable
import cool.blaster.util.setShadow
import cool.blaster.util.ts

open class CardFeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : CardItemView(context, attrs, defStyleAttr) {

    /**
     * Evaluated once when the view is constructed, so a later tab change does not update it.
     */
    override var showedAt: String = if (FeedManager.isFeedCurrentTab()) "feed_recommended" else "feed_filtered"

    /**
     * Zero means the intro timer has not yet been armed for this view. Once it is set to a
     * timestamp, the intro is never scheduled again by this instance.
     */
    private var firstVideoStartTime = 0L

    override var currentState: CardEventProvider.Type = CardEventProvider.Type.DEFAULT
    var withIntro = true

    /**
     * Inflated only on first access and starts hidden. Every touch on it is consumed and hides the
     * hint.
     */
    private val feedIntro by lazy(LazyThreadSafetyMode.NONE) {
        inflate(R.layout.layout_feed_showcase_swipe).apply {
            isGone = true
            findViewById<TextView>(R.id.titleText).setShadow(
                23.0f, 0.0f, 0.0f,
                getColor(R.color.black60)
            )
            setOnTouchListener { _, _ ->
                hideIntro()
                true
            }
        }
    }

    init {
        with(context.theme.obtainStyledAttributes(attrs, R.styleable.CardFeedView, 0, 0)) {
            // Reads the attribute at index 1 of the CardFeedView styleable, defaulting to true
            // when the layout does not set it.
            withIntro = getBoolean(1, true)
        }

        setMarginBottom(bottomInset)
    }

    private fun showIntro() {
        if (!withIntro) return
        try {
            // A view with id multipartIntroTitle is treated as the marker that the intro is
            // already attached, so it is added only once.
            if (findViewById<View?>(R.id.multipartIntroTitle) == null) {
                // The intro is inserted at one less than the container's index. This places it
                // beneath the container in drawing order. It fills the card.
                addView(
                    feedIntro, indexOfChild(findViewById<FrameLayout>(
                        R.id.container
                    )
                    ) - 1, LayoutParams(-1, -1, Gravity.CENTER)
                )
            }
            // If the intro is already visible, returning here avoids restarting the fade and
            // re-dimming.
            if (feedIntro.isVisible) return
            feedIntro.apply {
                isVisible = true
                alpha = 0.0f
                AnimationController.newInstance().alpha(this, 1.0f).setDuration(300).start()
            }
            findViewById<TextView>(R.id.nameView).alpha = 0.2f
            findViewById<TextView>(R.id.pairReactionView).alpha = 0.2f
            findViewById<TextSwitcher>(R.id.teasersView).alpha = 0.2f
            interviewQuestion.alpha = 0.2f
        } catch (t: Throwable) {
            t.sendThrowable()
        }
    }

    /**
     * The intro shows 3000 ms after the trigger and hides 5000 ms after that. A hint triggered at
     * t=0 is therefore visible from about 3 s to 8 s.
     */
    private val showIntroRunnable: Runnable = Runnable {
        showIntro()
        postDelayed(hideIntroRunnable, 5000)
    }

    fun hideIntro() {
        if (!withIntro) return
        try {
            val introView = findViewById<View>(R.id.multipartIntroTitle)
            // The fade-out runs only if the intro is attached and visible. The labels are reset to
            // full opacity in either case.
            if (introView != null && feedIntro.isVisible) {
                AnimationController.newInstance().alpha(feedIntro, 0.0f)
                    .setDuration(150).start { feedIntro.isGone = true }
            }

            findViewById<TextView>(R.id.nameView).alpha = 1.0f
            findViewById<TextView>(R.id.pairReactionView).alpha = 1.0f
            findViewById<TextSwitcher>(R.id.teasersView).alpha = 1.0f
            interviewQuestion.alpha = 1.0f
        } catch (t: Throwable) {
            t.sendThrowable()
        }
    }

    private val hideIntroRunnable: Runnable = Runnable {
        hideIntro()
    }

    /**
     * A user who has liked or disliked anything cancels any pending intro and hides one that is
     * showing.
     */
    override fun onCreate(from: String) {
        super.onCreate(from)
        user?.also {
            getCurrentCard()
            if (!withIntro) return@also

            if (AccountManager.likesCount > 0 || AccountManager.dislikesCount > 0) {
                showIntroRunnable.cancel()
                hideIntro()
            }
        }
    }

    fun scrollProgress(offset: Float, extraPadding: Float) = Unit

    override fun onPlayerStateChanged(playerState: Int) {
        super.onPlayerStateChanged(playerState)

        // Only player states 1, 2 and 3 can arm the intro, and only when the filters showcase is
        // not due.
        if (playerState == 3 || playerState == 2 || playerState == 1) {
            if (!FeedManager.isNeedShowFiltersShowcase()) {
                // All of these must hold: no likes, no dislikes, the timer not yet armed, a bound
                // user, and that user matching the first card in FeedManager.cards.
                if (AccountManager.likesCount == 0 && AccountManager.dislikesCount == 0 && firstVideoStartTime == 0L && user != null && !FeedManager.cards
                        .isNullOrEmpty() && user!!.id == FeedManager.cards!![0].id
                ) {
                    firstVideoStartTime = ts()
                    if (withIntro) {
                        // Cancelling before posting keeps a single pending show, even if this
                        // branch runs again before the delay ends.
                        showIntroRunnable.cancel()
                        postDelayed(showIntroRunnable,3000)
                    }
                }
            }
        }
    }
}
