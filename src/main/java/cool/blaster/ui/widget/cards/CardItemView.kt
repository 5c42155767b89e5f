/*
 * Shows one user's cards as a full-screen item in a RecyclerView. It stacks gradients, a segmented
 * progress bar, a question label, the optional inflated info, statistics and footer, an
 * empty-state layout and a loading indicator over the media layer that CardMediaView provides.
 * bindUser stores the user and start index and renders user-level info. initCard runs from
 * onCreate and after each index change: it clears the media, prefetches neighbouring cards,
 * renders per-card info and starts video or image playback. Progress completion, video end and
 * taps change indexCard and run initCard again, while SeenCardRunnable debounces the seen report
 * for the card being left. Touch down and up fade the controls through a progress callback and
 * pause or resume playback.
 */
package cool.blaster.ui.widget.cards

import android.animation.AnimatorSet
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.facebook.drawee.generic.RoundingParams

import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.data.UserData
import cool.blaster.api.method.SeenCardRequest
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Application
import cool.blaster.app.IdeasController
import cool.blaster.app.NotificationCenter
import cool.blaster.preload.PreloadManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.helpers.OnTouchDownListener
import cool.blaster.ui.ideas.idea_details.IdeaDetailsFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.CardEmotionsDrawable
import cool.blaster.ui.widget.CardGradient
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.MyPlayerView
import cool.blaster.ui.widget.OnlineStatusDrawable
import cool.blaster.ui.widget.ProgressCardView
import cool.blaster.ui.widget.ScaledDrawable
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.CardEventProvider
import cool.blaster.util.TimeUtil
import cool.blaster.util.UserChangesListener
import cool.blaster.util.activity
import cool.blaster.util.addFragment
import cool.blaster.util.copyToClipboard
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setShadow
import cool.blaster.util.setTextWithEmoji
import cool.blaster.util.shareText
import cool.blaster.util.toast
import cool.blaster.util.ts
import cool.player.BlasterPlayerView
import kotlinx.android.synthetic.main.item_feed_card.view.*
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Subclasses supply showedAt. The view is both the media host and the DownUpListener for touches
 * on the media, so onDown, onUp and onClick drive hiding controls and switching cards.
 */
abstract class CardItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CardMediaView(context, attrs, defStyleAttr), OnTouchDownListener.DownUpListener {

    companion object {
        /**
         * Both durations are 3000 ms. onResume and the image or Instagram load callbacks pass them
         * to the progress bar, and when the bar finishes, animationFinal advances to the next
         * card.
         */
        private const val INSTAGRAM_CARD_DURATION = 3 * 1000L
        private const val IMAGE_CARD_DURATION = 3 * 1000L
        /**
         * Only the view's direct parent is checked. A view nested deeper inside a CardItemView, or
         * one not attached, yields null.
         */
        fun from(view: View?): CardItemView? {
            if (view == null) return null
            val parentView = view.parent
            if (parentView != null && parentView is CardItemView) return parentView
            return null
        }
    }

    var cardListener: CardListener? = null
    var indexCard = 0
        set(value) {
            field = value
            post { cardListener?.onNewCard(value) }
        }
    var user: UserData? = null
    /**
     * A single ChangeBounds is reused for every teaser text change in initCard. It is created
     * without synchronization on first use.
     */
    private val transition by lazy(LazyThreadSafetyMode.NONE) {
        ChangeBounds()
    }
    /**
     * Holds the most recent seen report. SeenCardRunnable checks isInitialized before reading it,
     * because no request exists until the first card is reported.
     */
    lateinit var seenCardRequest: SeenCardRequest
    private var controlAlphaAnimation: AnimatorSet? = null
    /**
     * The progress is clamped to 0..1 before use, so an overshoot of 1.3 becomes 1. The clamped
     * value sets the alpha of the overlay children and is broadcast as hideTabAnimation, so other
     * UI can fade in step.
     */
    private val hideControlsCallback = object : AnimationController.ProgressAnimation {
        override var animationProgress: Float
            get() = alphaControlProgress
            set(progress) {
            alphaControlProgress = max(0F, min(1F, progress))
            setAlphaAll(alphaControlProgress)
            NotificationCenter.postNotificationUI(
                NotificationCenter.hideTabAnimation,
                alphaControlProgress
            )
        }
    }
    /**
     * Supplied by the owner to report the list's scroll state. The touch handlers ignore input
     * unless it returns SCROLL_STATE_IDLE, so a scroll gesture does not switch cards. The default
     * always reports idle.
     */
    var scrollState: () -> Int = { RecyclerView.SCROLL_STATE_IDLE }
    /**
     * 1 means the controls are fully shown and 0 means fully hidden. Only hideControlsCallback
     * writes it. toggleVisibleControls and onResume read it to skip an animation that has nothing
     * to do.
     */
    private var alphaControlProgress = 1F
    /**
     * The three flags are overwritten in init from the CardItemView styleable attributes, with
     * true as the default. They decide which parts are built, so setting them later does not add
     * or remove views.
     */
    var withContentBody = true
    var withStatistic = true
    var withFooter = true
    val seenCardRunnable = SeenCardRunnable()
    /**
     * Every listener here is called by onUserUpdated. initCard keeps exactly one of its own in the
     * list through cardUserUpdatesListener.
     */
    private val userUpdatesListeners = ArrayList<UserChangesListener>(2)
    private var cardUserUpdatesListener: UserChangesListener? = null
    /**
     * In init this column holds the inflated item_feed_card layout with weight 1, so the inflated
     * content fills the column's height.
     */
    val dataCard = LinearLayout(context).apply { vertical() }
    private val emptyTextView: TextView
    private val emptyAvatarView: SimpleDraweeView
    private val emptyLayout: LinearLayout
    /**
     * z = 999 draws the bar above siblings whose elevation is lower. When a timed segment
     * finishes, the current card is reported as seen with duration 0, and then nextCard advances
     * or returns without change.
     */
    val cardProgressView = ProgressCardView(context).apply {
        z = 999F
        animationFinal = {
            getCurrentCard()?.currentCard?.let {
                seenCardRunnable.start(it, 0, "animationFinal")
            }
            this@CardItemView.nextCard()
        }
    }
    /**
     * Hidden by clear. initCard shows it only for cards with timelines, and updateQuestion fills
     * its text from the playback position.
     */
    val interviewQuestion = AppCompatTextView(context).apply {
        id = R.id.question
        if (!isInEditMode) typeface =
            ResourcesCompat.getFont(context, R.font.google_sans_medium)
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        minLines = 2
        setPadding(0, dp(10), 0, dp(10))
        setShadow(20F, 0F, 0F, this.getColor(R.color.black30))
        setTextColor(this.getColor(R.color.white))
        textSize = 25F
    }
    val loadingView: LoadingAnimationView = LoadingAnimationView(context)

    /**
     * Builds the view tree once. Views are added in stacking order: bottom gradient, top gradient,
     * progress bar, question, content column, empty layout, then the loading view, so later views
     * draw over earlier ones at equal elevation.
     */
    init {
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        emptyAvatarView = SimpleDraweeView(context).apply {
            hierarchy.setRoundingParams(RoundingParams.asCircle())
            hierarchy.setFadeDuration(0)
        }
        emptyTextView = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(35), 0, dp(25), 0)
            if (!isInEditMode) typeface =
                ResourcesCompat.getFont(context, R.font.google_sans_medium)
            setShadow(1F, 0F, dpF(1F), getColor(R.color.black30))
            setTextColor(this.getColor(R.color.white50))
            setText(R.string.profile_empty)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 25F)
        }
        emptyLayout = LinearLayout(context).apply {
            vertical()
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        val bottomBgView = View(context).apply {
            setBackgroundResource(R.drawable.black_gradient)
            alpha = 0.9F
        }
        addView(
            bottomBgView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(300),
                Gravity.BOTTOM
            )
        )
        val topBgView = View(context).apply {
            setBackgroundResource(R.drawable.tabs_gradient_black)
        }
        addView(
            topBgView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(78))
        )
        addView(
            cardProgressView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
                dp(10),
                dp(5),
                dp(10),
                0
            )
        )
        addView(
            interviewQuestion,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP,
                dp(50),
                dp(44),
                dp(50),
                0
            )
        )
        // The attributes are read after the field defaults. The typed array is recycled right
        // after the three booleans are taken.
        val a = context.theme.obtainStyledAttributes(
            attrs,
            cool.blaster.app.R.styleable.CardItemView,
            0,
            0
        )
        withContentBody = a.getBoolean(cool.blaster.app.R.styleable.CardItemView_withContentBody, true)
        withStatistic = a.getBoolean(cool.blaster.app.R.styleable.CardItemView_withStatistic, true)
        withFooter = a.getBoolean(cool.blaster.app.R.styleable.CardItemView_withFooter, true)
        a.recycle()
        // The inflated feed layout and every synthetic view used below exist only when
        // withContentBody is true. Without it, only the gradients, progress bar, question, empty
        // layout and loading view are added.
        if (withContentBody) {
            dataCard.addView(
                LayoutInflater.from(context).inflate(R.layout.item_feed_card, this, false),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F)
            )
            addView(
                dataCard,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.BOTTOM
                )
            )
            // These start hidden. bindUser and initCard show them according to moderator mode,
            // verification, emotions and teasers.
            viewsCountView.visibility = View.GONE
            reactionsCountView.visibility = View.GONE
            userReactionsInfo.visibility = View.GONE
            ctrView.visibility = View.GONE
            verifiedIcon.visibility = View.GONE
            pairReactionView.visibility = View.GONE
            teasersView.visibility = View.GONE

            // The user field is still null while init runs, so in moderator mode the view and
            // reaction counters always get these icons here.
            AccountManager.apply {
                if (isModerator && ToggleControl.isModeratorModeEnabled) {
                    if (this@CardItemView.user == null || this@CardItemView.user?.id != this.user.id) {
                        reactionsCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ScaledDrawable(R.drawable.ic_cards_views, dp(14)), null, null, null
                        )
                        viewsCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ScaledDrawable(
                                R.drawable.ic_cards_views,
                                dp(17)
                            ), null, null, null
                        )
                    }
                }
            }

            // Opens the idea details for the current card's ideaId. Nothing happens when the user
            // has no cards.
            hashtag.setOnClickListenerWithLock {
                getCurrentCard()?.currentCard?.let { currentCard ->
                    addFragment(context,
                        IdeaDetailsFragment.newInstance(currentCard.ideaId)
                    )
                }
            }
            // Challenge users get no popup. Otherwise the viewer sees the own-profile popup on
            // their own card and the generic verified popup on anyone else's.
            verifiedIcon.setOnClickListenerWithLock {
                if (user?.isChallenge() == true) return@setOnClickListenerWithLock
                if (user?.id == AccountManager.user.id) {
                    activity(context)?.showProfileOwnVerifiedPopup()
                } else {
                    activity(context)?.showProfileVerifiedPopup()
                }
            }
            // When ToggleControl.isGovnoDevice is set, the teaser switcher gets no in or out
            // animation, and initCard also skips its bounds transition.
            if (ToggleControl.isGovnoDevice) {
                teasersView.setInAnimation(null)
                teasersView.setOutAnimation(null)
            } else {
                teasersView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.teaser_in_anim))
                teasersView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.teaser_out_anim))
            }
            if (withStatistic) {
                profileStatistic.visibility = View.VISIBLE
            }
        }
        if (withContentBody && withFooter) {
            footer.visibility = View.VISIBLE
            // On the signed-in user's own cards this opens the actions menu through
            // MoreButtonClick. For anyone else it shares a link built from the user id.
            shareBtn.setOnClickListenerWithLock {
                if (AccountManager.isAuthorized() && AccountManager.user.id == user?.id) {
                    MoreButtonClick(this@CardItemView, context)(it)
                } else {
                    // The user's deep link, which opens their cards (MainActivity.openScreen).
                    user?.let { context.shareText("https://sparkwave.example/user/${it.id}") }
                }
            }
            // Ignored when the user has no cards, and unauthorized viewers are sent to login. The
            // like state and the local totalLikes change at once, before any server reply, and the
            // footer is redrawn from them.
            likeBtn.setOnClickListenerWithLock {
                if (user?.cards.isNullOrEmpty()) return@setOnClickListenerWithLock
                if (!AccountManager.isAuthorized()) {
                    addFragment(context, LoginFragment.newInstance())
                    return@setOnClickListenerWithLock
                }
                logEvent("feed_emotion")
                getCurrentCard()?.currentCard?.let { currentCard ->
                    if (!currentCard.isLiked) {
                        currentCard.isLiked = true
                        FeedManager.likeCard(currentCard)
                        currentCard.totalLikes++
                    } else {
                        currentCard.isLiked = false
                        FeedManager.cancelLikeCard(currentCard)
                        currentCard.totalLikes--
                    }
                    footer.toggleLike(currentCard.isLiked, currentCard.totalLikes)
                    AccountManager.apply {
                        // This is a post-increment, so the tutorial event fires only when
                        // likesCount was 0 before this like. For example, 0 logs and leaves 1,
                        // while 1 only becomes 2. Unliking does not change likesCount.
                        if (currentCard.isLiked && likesCount++ == 0) {
                            logEvent("tutorial_completion_emotion")
                        }
                    }
                }
            }
        }
        // The avatar is 140dp with a 10dp gap above the text. bindUser hides the avatar when the
        // user has no avatarUrl.
        emptyLayout.addView(
            emptyAvatarView,
            LinearLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER).apply { bottomMargin = dp(10) }
        )
        emptyLayout.addView(
            emptyTextView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        addView(
            emptyLayout,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
        addView(
            loadingView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        )
        // Touches on the media go to OnTouchDownListener, which calls back onDown, onUp and
        // onClick on this view.
        setOnMediaTouchListener(OnTouchDownListener(this))
        // The badge may be absent from the layout, hence the safe call. Tapping it opens the
        // stream pager for the bound user.
        findViewById<android.widget.FrameLayout>(R.id.streamStatusBadgeLayout)?.setOnClickListenerWithLock {
            user?.let { user ->
                activity(context)?.addFragment(StreamPagerFragment.newInstance(user.id))
            }
        }
    }

    /**
     * Builds the neighbour triple around indexCard. With 3 cards, index 0 gives (null, 0, 1) and
     * index 2 gives (1, 2, null). An index of 5 or -1 is first reset to 0, which also fires the
     * indexCard setter. It returns null when there is no user or the card list is null or empty.
     */
    fun getCurrentCard(): Cards? {
        val cards = user?.cards ?: return null
        if (cards.isEmpty()) return null
        if (indexCard < 0 || indexCard >= cards.size) {
            indexCard = 0
        }
        val prevIndex = indexCard - 1
        val nextIndex = indexCard + 1
        val current = cards[indexCard]
        val prev = if (prevIndex >= 0) cards[prevIndex] else null
        val next = if (nextIndex < cards.size) cards[nextIndex] else null
        return Cards(prev, current, next)
    }

    /**
     * Uses the home tabs height unless showedAt is "reactions_to_me", where the null branch falls
     * through the elvis operator to 16dp.
     */
    open val bottomInset: Int
        get() = if (showedAt != "reactions_to_me") {
            resources.getDimension(R.dimen.home_tabs_height).toInt()
        } else {
            null
        } ?: dp(16)

    /**
     * getCurrentCard returns null when user is null, so the non-null assertion is reached only
     * with a bound user.
     */
    fun unLike() {
        getCurrentCard()?.currentCard?.let { currentCard ->
            val user = user!!
            logd(msg = "unLike() Username: ${user.name}")
            FeedManager.dislike(user.id, currentCard)
        }
    }

    /**
     * Sent with each seen report and compared in bottomInset.
     */
    abstract override var showedAt: String

    /**
     * Called without arguments from bindUser, which renders the user's name, icon and stream
     * badge. Called with the card from initCard, where Instagram cards replace the name with the
     * Instagram nickname. It returns at once without the content body, because every view it
     * touches lives in the inflated layout.
     */
    private fun renderInfo(cardData: CardData? = null) {
        if (!withContentBody) return
        // Staff roles get the user id and card id as a toast and on the clipboard. The listener
        // returns true for everyone, so the long press is always consumed.
        nameView.setOnLongClickListener {
            if (AccountManager.run {
                    isModerator || isBroadcaster || isBlockStreams || isExaminator ||
                            isSupervisor
                }) {
                val s = "Скопированно в буффер обмена\n" +
                        "userId: ${user?.id} | cardId: ${cardData?.id}"
                toast(s)
                copyToClipboard(s)
            }
            true
        }
        // The nickname, icon and link appear only when the card's meta allows it and the nickname
        // is non-empty. Every other path clears the name click listener, so a handler set for an
        // earlier card does not stay attached.
        if (cardData != null && cardData.isInstagram()) {
            if (cardData.meta?.showInstagramNickname == true) {
                if (!cardData.instagramNickname.isNullOrEmpty()) {
                    // The icon is loaded from a fixed resource URI, not from the user's iconUrl.
                    icon.setImageURI("res:///2131231290")
                    icon.visibility = View.VISIBLE
                    nameView.text = cardData.instagramNickname
                    nameView.visibility = View.VISIBLE
                    nameView.setOnClickListenerWithLock { view ->
                        try {
                            view.context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://www.instagram.com/${cardData.instagramNickname}")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            // no app can open the profile link
                        }
                    }
                } else {
                    nameView.setOnClickListener(null)
                }
            } else {
                nameView.setOnClickListener(null)
            }
            // The reauthentication warning and its popup are shown only when the card's meta asks
            // for it. Otherwise the warning is hidden.
            if (cardData.meta?.shouldInstagramReauthenticate == true) {
                instagramWarningView.visibility = View.VISIBLE
                instagramWarningView.setOnClickListenerWithLock {
                    activity(context)?.showProfileInstagramShouldReauthPopup()
                }
            } else {
                instagramWarningView.visibility = View.GONE
            }
        } else {
            // For user rendering the name is formatted with getFullNameFormated(16). An empty
            // result hides nameView, and a missing iconUrl hides the icon.
            nameView.setOnClickListener(null)
            instagramWarningView?.visibility = View.GONE
            user?.let { user ->
                streamStatusBadgeLayout?.isVisible = user.isStreamOnline
                streamAvatarView.bind(user)
                val fullName = user.getFullNameFormated(16)
                if (fullName.isEmpty()) {
                    nameView.visibility = View.GONE
                } else {
                    nameView.setTextWithEmoji(fullName, dp(25))
                    nameView.visibility = View.VISIBLE
                }
                if (!user.iconUrl.isNullOrEmpty()) {
                    icon.setImageURI(user.iconUrl)
                    icon.visibility = View.VISIBLE
                } else {
                    icon.visibility = View.GONE
                }
            }
        }
    }

    /**
     * onDestroy runs first so the previous user's playback, loading view and transitions stop
     * before the new data is set. Setting indexCard posts onNewCard. Nothing is rendered when no
     * account user is loaded, and media does not start here: it starts when onCreate or initCard
     * runs.
     */
    open fun bindUser(user: UserData, index: Int, withEmpty: Boolean = true) {
        onDestroy("CardItemView.bindUser")
        indexCard = index
        this.user = user

        if (AccountManager.userOrNull != null) {
            if (withContentBody && withFooter) {
                updateShareButtonImage()
            }

            // With withEmpty, a user with no cards sees the empty layout, with the avatar only
            // when one exists. Without withEmpty, the empty layout is always hidden.
            if (withEmpty) {
                val cards = user.cards
                if (cards.isNullOrEmpty()) {
                    if (user.avatarUrl.isNullOrEmpty()) {
                        emptyAvatarView.visibility = View.GONE
                    } else {
                        emptyAvatarView.visibility = View.VISIBLE
                        emptyAvatarView.setImageURI(user.avatarUrl)
                    }
                    emptyLayout.visibility = View.VISIBLE
                } else {
                    emptyLayout.visibility = View.GONE
                }
            } else {
                emptyLayout.visibility = View.GONE
            }

            // Warms the image cache for the current card and the one after it, and queues video
            // preloading for either when it is a video, so the first switch does not wait on the
            // network.
            user.getCards(index)?.let {
                Application.prefetchImages(it.currentCard.allImagesUri)
                if (it.currentCard.isVideo()) {
                    PreloadManager.addPreloadTask(it.currentCard.mainUri)
                }
                it.nextCard?.let { nextCard ->
                    Application.prefetchImages(nextCard.allImagesUri)
                    if (nextCard.isVideo()) {
                        PreloadManager.addPreloadTask(nextCard.mainUri)
                    }
                }
            }

            // The progress bar gets one segment per card. When cards is null, the previous count
            // stays.
            user.cards?.let { cards ->
                cardProgressView.setCount(cards.size)
            }
            if (withContentBody) {
                AccountManager.apply {
                    // Moderator mode on someone else's profile shows received and sent likes, the
                    // CTR and an online line. A lastOnline later than ts() minus 600000 counts as
                    // online: with ts() at 1000000, a lastOnline of 500000 is shown as online.
                    // Older values are shown as a parsed date.
                    if (isModerator && ToggleControl.isModeratorModeEnabled && user.id != this.user.id) {
                        userReactionsInfo.visibility = View.VISIBLE
                        userReactionsInfo.text = "${user.totalLikesReceived} GOT - ${user.totalLikesSent} SENT"
                        ctrView.visibility = View.VISIBLE
                        val formatedNumber = " - CTR ${user.ctr}%"
                        if (user.lastOnline > ts() - 600000) {
                            ctrView.text = "${this@CardItemView.getString(R.string.online)}$formatedNumber"
                        } else {
                            ctrView.text = TimeUtil.getMessagesParsedDate(user.lastOnline) + formatedNumber
                        }
                        ctrView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            OnlineStatusDrawable(user.lastOnline), null, null, null
                        )
                    } else {
                        userReactionsInfo.visibility = View.GONE
                        ctrView.visibility = View.GONE
                    }
                }
                // The top three reactions are drawn as 16dp icons. The text uses the male or
                // female plural set chosen by isMale, with the emotion count picking the quantity.
                // Without emotions the line is hidden.
                user.emotions?.let { emotions ->
                    pairReactionView.visibility = View.VISIBLE
                    val drawables = emotions.getSortedReactions(3, false)
                    pairReactionView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        CardEmotionsDrawable(
                            drawables,
                            dp(16),
                            dpF(2F)
                        ), null, null, null
                    )
                    pairReactionView.text = resources.getQuantityString(
                        if (user.isMale()) R.plurals.profile_reaction_male_plurals else
                            R.plurals.profile_reaction_female_plurals, emotions.count
                    )
                } ?: run {
                    pairReactionView.visibility = View.GONE
                }
                renderInfo()

                if (user.verified) {
                    verifiedIcon.visibility = View.VISIBLE
                } else {
                    verifiedIcon.visibility = View.GONE
                }
                // With no cards there is no card id, so teasers are looked up with -1L and set
                // without animation, and the hashtag is hidden. With cards, initCard manages both.
                if (user.cards.isNullOrEmpty()) {
                    if (user.hasTeasers()) {
                        teasersView.visibility = View.VISIBLE
                        teasersView.setCurrentText(user.getTeasersForCard(-1L))
                    } else {
                        teasersView.visibility = View.GONE
                    }
                    hashtag.visibility = View.GONE
                }

                if (withStatistic) {
                    profileStatistic.bind(user)
                }

                // The footer keeps a reference to this view and the user. Share and like are
                // hidden without cards. On the viewer's own profile, follow and message are
                // hidden; otherwise they reflect the follow state and the user's message button
                // state.
                if (withFooter) {
                    footer.let {
                        it.cardItemView = this
                        footer.user = user
                        if (user.cards.isNullOrEmpty()) {
                            shareBtn.visibility = View.GONE
                            likeBtn.visibility = View.GONE
                        } else {
                            shareBtn.visibility = View.VISIBLE
                            likeBtn.visibility = View.VISIBLE
                        }
                        if (AccountManager.isAuthorized() && AccountManager.user.id == user.id) {
                            footer.followBtn.visibility = View.GONE
                            footer.sendMsgBtn.visibility = View.GONE
                        } else {
                            footer.followBtn.visibility = View.VISIBLE
                            footer.sendMsgBtn.visibility = View.VISIBLE
                            footer.toggleFollowBtn(user.isFollowedByYou, false)
                            footer.toggleMsgButton(user)
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides the media reset in super.clear, this hides the question, stops the spinner and
     * cancels the progress animation, so nothing from the previous card keeps running.
     */
    override fun clear() {
        super.clear()
        interviewQuestion.visibility = View.GONE
        loadingView.stop()
        cardProgressView.cancelAnimation()
    }

    /**
     * Calls clear first, then renders the card at indexCard. It prefetches the next card, or the
     * previous one when the current card is the last: with 3 cards at index 2, card 1 is
     * prefetched. Nothing happens when getCurrentCard returns null.
     */
    open fun initCard() {
        clear()
        getCurrentCard()?.let { cards ->
            val card = cards.currentCard
            Application.prefetchImages(card.allImagesUri)
            if (card.isVideo()) {
                PreloadManager.addPreloadTask(card.mainUri)
            }
            cards.nextCard?.let { nextCard ->
                Application.prefetchImages(nextCard.allImagesUri)
                if (nextCard.isVideo()) {
                    PreloadManager.addPreloadTask(nextCard.mainUri)
                }
            } ?: cards.prevCard?.let { prevCard ->
                Application.prefetchImages(prevCard.allImagesUri)
                if (prevCard.isVideo()) {
                    PreloadManager.addPreloadTask(prevCard.mainUri)
                }
            }
            if (card.timelines.isNullOrEmpty()) {
                interviewQuestion.visibility = View.GONE
            } else {
                interviewQuestion.visibility = View.VISIBLE
            }
            // Moves the progress bar to the segment for indexCard, given as a float.
            cardProgressView.updateCardPosition(indexCard.toFloat())
            if (withContentBody) {
                AccountManager.apply {
                    // Counters are shown only to moderators in moderator mode on someone else's
                    // cards. The reactions text is the count plus "OK" when quality is set, for
                    // example "12 OK", otherwise "12 -".
                    if (isModerator && ToggleControl.isModeratorModeEnabled && this@CardItemView.user!!.id != user.id) {
                        viewsCountView.visibility = View.VISIBLE
                        reactionsCountView.visibility = View.VISIBLE
                        viewsCountView.text = "${card.totalViews}"
                        reactionsCountView.text = String.format(
                            "%d %s",
                            card.totalReactions,
                            if (card.quality != null) "OK" else "-"
                        )
                    } else {
                        viewsCountView.visibility = View.GONE
                        reactionsCountView.visibility = View.GONE
                    }
                }
                if (card.hasTag()) {
                    hashtag.visibility = View.VISIBLE
                    hashtag.text = card.tag?.parsedTitle
                } else {
                    hashtag.visibility = View.GONE
                }

                // When the user has no cards the text is set without animation. Otherwise the
                // displayed text is compared first: identical text does nothing, empty text is
                // replaced without animation, and different text animates through the switcher and
                // a ChangeBounds on the content layout, unless isGovnoDevice is set. A null or
                // empty teaser hides the view.
                user!!.getTeasersForCard(card.id).let { newText ->
                    if (!newText.isNullOrEmpty()) {
                        teasersView.visibility = View.VISIBLE
                        if (user!!.cards.isNullOrEmpty()) {
                            teasersView.setCurrentText(newText)
                        } else {
                            (teasersView.currentView as TextView).text.let {
                                if (it != newText) {
                                    if (it.isNullOrEmpty()) {
                                        teasersView.setCurrentText(newText)
                                    } else {
                                        teasersView.setText(newText)
                                        if (!ToggleControl.isGovnoDevice) {
                                            TransitionManager.beginDelayedTransition(
                                                content,
                                                transition
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        teasersView.visibility = View.GONE
                    }
                }

                // Moves the statistics block to its next page each time a card is shown.
                if (withStatistic) {
                    profileStatistic.nextPage()
                }
                if (withFooter) {
                    footer.toggleLike(card.isLiked, card.totalLikes)

                    // Only the owner of the cards sees the card's view count in the footer.
                    if (AccountManager.isAuthorized() && AccountManager.user.id == user?.id) {
                        viewsCount.text = "${card.totalViews}"
                        viewsCount.visibility = View.VISIBLE
                    } else {
                        viewsCount.visibility = View.GONE
                    }
                }
            }
            renderInfo(card)
            // Video cards do not use the timed progress animation; onDurationChanged drives the
            // bar. The spinner runs until onRenderedFirstFrame or onLoadingChange stops it.
            // Playback repeats only when the user has exactly one card.
            if (card.isVideo()) {
                cardProgressView.cancelAnimation()
                loadingView.start()

                val video = card.video!!
                setVideoSize(video.width, video.height, video.rotate)
                var repeatPlayer = false
                user?.let { user ->
                    user.cards?.let { cards ->
                        if (cards.size == 1) {
                            repeatPlayer = true
                        }
                    }
                }

                setVideo(video, card.id, user != null && repeatPlayer)
            } else {
                // For Instagram and photo cards, the timed progress starts in the load callback,
                // so the timer does not start before the content is shown. It starts only if the
                // view is still resumed when the load finishes. The spinner is stopped either way.
                if (card.isInstagram()) {
                    setInstagramCard(cards) {
                        if (this@CardItemView.isResumed) {
                            this@CardItemView.cardProgressView.startProgressAnimation(
                                INSTAGRAM_CARD_DURATION
                            )
                        }
                        this@CardItemView.loadingView.stop()
                    }
                } else {
                    // A photo card must carry photo data, or the non-null assertion throws. The
                    // preview URL is shown with the card's text and color.
                    val photo = card.photo!!
                    setImage(
                        Uri.parse(photo.previewUrl), card.text, card.color, 0
                    ) {
                        if (this@CardItemView.isResumed) {
                            this@CardItemView.cardProgressView.startProgressAnimation(
                                IMAGE_CARD_DURATION
                            )
                        }
                        this@CardItemView.loadingView.stop()
                    }
                }
            }
            // The old listener is removed before the new one is created, so repeated initCard
            // calls leave exactly one card listener in the list. It reacts only to updates for the
            // bound user's id.
            removeUserUpdatesListener(cardUserUpdatesListener)
            cardUserUpdatesListener = object : UserChangesListener {
                override fun onUserChanged(user: UserData) {
                    if (this@CardItemView.user?.id == user.id) {
                        if (withStatistic) {
                            profileStatistic?.updateCounters()
                        }

                        if (withFooter) {
                            footer?.toggleMsgButton(user)
                        }
                    }
                }
            }
            addUserUpdatesListener(cardUserUpdatesListener)
        }
    }

    /**
     * The position is in milliseconds, while timeline bounds are in seconds. A position of 4500
     * matches a 3..6 timeline because 3000 ≤ 4500 < 6000. The first match wins. When nothing
     * matches, the previous question text and visibility stay.
     */
    private fun updateQuestion(card: CardData, duration: Long) {
        for (timeline in card.timelines!!) {
            if (duration >= timeline.start * 1000 && duration < timeline.finish * 1000) {
                interviewQuestion.setText(IdeasController.getIdeaById(timeline.id.toInt()))
                interviewQuestion.visibility = View.VISIBLE
                break
            }
        }
    }

    /**
     * Null listeners are ignored, so initCard can pass its nullable field directly.
     */
    fun addUserUpdatesListener(listener: UserChangesListener?) {
        if (listener != null) {
            userUpdatesListeners.add(listener)
        }
    }

    fun removeUserUpdatesListener(listener: UserChangesListener?) {
        if (listener != null) {
            userUpdatesListeners.remove(listener)
        }
    }

    /**
     * Gives the updated user to every registered listener in registration order. Each listener
     * checks the id itself.
     */
    fun onUserUpdated(user: UserData) {
        for (listener in userUpdatesListeners) {
            listener.onUserChanged(user)
        }
    }

    /**
     * The state is set before initCard, so callbacks fired while the card starts see CREATE.
     */
    override fun onCreate(from: String) {
        super.onCreate(from)
        currentState = CardEventProvider.Type.CREATE
        initCard()
    }

    /**
     * The state is set before super.onPause runs. A seen report, with the current player position,
     * is sent only when the caller string contains "onToggleVisibleFragment". Pauses from touch or
     * controls do not report.
     */
    override fun onPause(from: String) {
        currentState = CardEventProvider.Type.PAUSE
        super.onPause(from)
        cardProgressView.cancelAnimation()
        pause()
        if (from.contains("onToggleVisibleFragment")) {
            getCurrentCard()?.currentCard?.let {
                seenCardRunnable.start(
                    it,
                    playerPosition.toInt(),
                    "pause"
                )
            }
        }
    }

    /**
     * Repeat mode is set before super.onResume starts playback. For a photo or Instagram card, the
     * timed progress is started again with its duration.
     */
    override fun onResume(from: String) {
        var repeatPlayer = false
        user?.let { user ->
            user.cards?.let { cards ->
                if (cards.size == 1) {
                    repeatPlayer = true
                }
            }
        }
        isRepeat = user != null && repeatPlayer
        currentState = CardEventProvider.Type.RESUME
        super.onResume(from)
        getCurrentCard()?.currentCard?.let { card ->
            if (card.isPhoto() || card.isInstagram()) {
                cardProgressView.startProgressAnimation(
                    if (card.isInstagram()) {
                        INSTAGRAM_CARD_DURATION
                    } else {
                        IMAGE_CARD_DURATION
                    }
                )
            }

            // The check on from is needed because toggleVisibleControls(true) itself calls
            // onResume with that string. Without it, controls left hidden would call back into
            // toggleVisibleControls. The controls are restored only when they are fully hidden and
            // no fade is running.
            if (alphaControlProgress == 0F && controlAlphaAnimation == null &&
                from != "CardItemView.toggleVisibleControls"
            ) {
                toggleVisibleControls(true)
            }
        }
    }

    /**
     * Ends pending transitions on the content layout, so a teaser bounds animation does not keep
     * running after playback stops.
     */
    override fun onDestroy(from: String) {
        super.onDestroy(from)
        currentState = CardEventProvider.Type.DESTROY
        loadingView.stop()
        togglePlay(false)
        findViewById<ConstraintLayout>(R.id.content)?.let { TransitionManager.endTransitions(it) }
    }

    /**
     * Taps during a scroll are ignored. Otherwise the card switches by tap position, and the
     * controls are faded back in and playback resumed.
     */
    override fun onClick(event: MotionEvent) {
        if (scrollState() != RecyclerView.SCROLL_STATE_IDLE) return
        click(event)
        toggleVisibleControls(true)
    }

    /**
     * Pressing hides the controls and pauses playback. onUp shows and resumes them, so a press and
     * hold works as a pause.
     */
    override fun onDown() {
        if (scrollState() != RecyclerView.SCROLL_STATE_IDLE) return
        toggleVisibleControls(false)
    }

    override fun onUp() {
        if (scrollState() != RecyclerView.SCROLL_STATE_IDLE) return
        toggleVisibleControls(true)
    }

    /**
     * When there is no content body, the view is dropped and not added.
     */
    fun addContentView(view: View, layoutParams: ViewGroup.LayoutParams) {
        if (withContentBody) {
            addView(view, layoutParams)
        }
    }

    /**
     * Throws if the layout has no bottomGuideline, so this needs a view built with the content
     * body.
     */
    fun setMarginBottom(marginBottom: Int) {
        findViewById<Guideline>(R.id.bottomGuideline).setGuidelineEnd(marginBottom)
    }

    /**
     * Maps a card id to its index. For ids [10, 20, 30], cardId 20 binds index 1. A cardId of 0 or
     * less, an id not in the list, or a null card list binds index 0.
     */
    fun bindUser(user: UserData, cardId: Long, withEmpty: Boolean = true) {
        if (cardId <= 0) {
            bindUser(user, 0, withEmpty)
            return
        }
        user.cards?.forEachIndexed { index, card ->
            if (cardId == card.id) {
                bindUser(user, index, withEmpty)
                return
            }
        }
        bindUser(user, 0, withEmpty)
    }

    /**
     * A single instance per view holds the card, player position and source of the latest report
     * request. start debounces it and run decides whether to send.
     */
    inner class SeenCardRunnable : Runnable {
        private var card: CardData? = null
        private var duration: Int = 0
        private var source: String = "onVideoStateChanged"

        override fun run() {
            val card = card ?: return
            // Only videos report a percentage. A duration of 4500 ms on a 9 s video gives 50.
            // Results are clamped to 0..100, and photos always report 0.
            val percent = if (card.isVideo()) {
                val percentRaw = (duration / (card.video!!.duration * 1000F) * 100).roundToInt()
                max(0, min(percentRaw, 100))
            } else {
                0
            }
            if (this@CardItemView::seenCardRequest.isInitialized) {
                val request = seenCardRequest
                // When an active request for the same card exists, an identical duration is not
                // resent, and a new one is sent only if its percent differs by more than 10. From
                // 40, a percent of 45 or 50 is skipped and 55 is sent.
                if (request.isActive() && request.cardId == card.id) {
                    if (request.duration != duration) {
                        if (request.percent - 10 > percent || request.percent + 10 < percent) {
                            // percent changed significantly
                        } else {
                            logd(
                                msg = "Don't need to send seen card id: " + card.id + "; " +
                                        "duration: $duration; percent: $percent; source: $source"
                            )
                            return
                        }
                    } else {
                        logd(
                            msg = "Don't need to send seen card id: " + card.id + "; " +
                                    "duration: $duration; percent: $percent; source: $source"
                        )
                        return
                    }
                }
            }
            logd(
                msg = "Card seen. id: " + card.id + "; " +
                        "duration: $duration; percent: $percent; source: $source"
            )
            // On the response, for any source but "pause", the local totalViews goes up by one
            // after 500 ms. That happens only if the card is still current and this runnable is
            // still the view's seenCardRunnable.
            seenCardRequest = SeenCardRequest(card.id, duration, percent, showedAt)
            seenCardRequest.executeUI { _, _ ->
                if (source != "pause") {
                    postDelayed({
                        getCurrentCard()?.currentCard?.let { curCard ->
                            if (card.id == curCard.id && this == seenCardRunnable) {
                                card.totalViews += 1
                            }
                        }
                    }, 500L)
                }
            }
        }

        /**
         * Nothing is reported when no user is bound or the user is the signed-in account. A repeat
         * of the same card and duration is dropped. Any pending run is removed before posting a
         * new one 50 ms later, so rapid calls end in a single report for the latest card.
         */
        fun start(card: CardData, duration: Int, source: String) {
            val user = user
            if (user != null) {
                val userId = user.id
                if (userId != AccountManager.userOrNull?.id) {
                    if (this.card == card && this.duration == duration) return
                    this.card = card
                    this.duration = duration
                    this.source = source
                    removeCallbacks(this)
                    postDelayed(this, 50)
                }
            }
        }
    }

    /**
     * Told the new indexCard value, posted after each assignment.
     */
    interface CardListener {
        fun onNewCard(index: Int)
    }

    /**
     * The previous and next cards are null at the start and end of the list. The current card is
     * never null.
     */
    class Cards(val prevCard: CardData?, val currentCard: CardData, val nextCard: CardData?)

    /**
     * The first rendered frame ends the loading state for video.
     */
    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        loadingView.stop()
    }

    /**
     * The spinner is shown only while a video card is loading. Any other combination hides it.
     */
    override fun onLoadingChange(isLoading: Boolean) {
        super.onLoadingChange(isLoading)
        if (getCurrentCard()?.currentCard?.isVideo() == true && isLoading) {
            loadingView.start()
        } else {
            loadingView.stop()
        }
    }

    override fun onPlayerStateChanged(state: Int) {
        super.onPlayerStateChanged(state)
        // 4: playback ended
        if (state == 4) {
            getCurrentCard()?.currentCard?.let {
                if (it.isVideo()) {
                    getCurrentCard()?.currentCard?.let { currentCard ->
                        seenCardRunnable.start(
                            currentCard,
                            playerPosition.toInt(),
                            "onVideoStateChanged"
                        )
                    }
                    nextCard()
                }
            }
        }
    }

    /**
     * For video cards the reported value goes straight to the progress bar, and a redraw is
     * forced. Image cards keep their timed animation.
     */
    override fun onDurationChanged(duration: Float) {
        super.onDurationChanged(duration)
        getCurrentCard()?.currentCard?.let {
            if (it.isVideo()) {
                cardProgressView.progress = duration
                cardProgressView.invalidate()
            }
        }
    }

    /**
     * The question label follows the playback position only for videos with timelines.
     */
    override fun onPositionChanged(position: Long) {
        super.onPositionChanged(position)
        getCurrentCard()?.currentCard?.let { card ->
            if (card.isVideo() && !card.timelines.isNullOrEmpty()) {
                updateQuestion(card, position)
            }
        }
    }

    /**
     * While a dialog is showing, the current card is started again and not advanced. Otherwise it
     * advances only with more than one card while resumed, wrapping from the last card to the
     * first: with 3 cards, index 2 becomes 0.
     */
    fun nextCard() {
        if (activity(context)?.isDialogShowing() == true) {
            this@CardItemView.initCard()
            return
        }
        val cards = this@CardItemView.user?.cards
        if (cards.isNullOrEmpty() || cards.size <= 1 || !isResumed) return
        this@CardItemView.indexCard++
        if (this@CardItemView.indexCard >= cards.size) {
            this@CardItemView.indexCard = 0
        }
        this@CardItemView.initCard()
    }

    /**
     * Needs more than one card. The card being left is reported first. A tap on the right half
     * moves forward and wraps to 0. A tap on the left half moves back only when the index is above
     * 0, so the first card does not wrap. A tap exactly on the centre does nothing.
     */
    private fun click(event: MotionEvent) {
        val cards = this.user?.cards
        if (cards.isNullOrEmpty() || cards.size <= 1) return
        getCurrentCard()?.currentCard?.let { card ->
            seenCardRunnable.start(card, playerPosition.toInt(), "click")
        }
        val width = this.measuredWidth / 2F
        if (event.x > width) {
            if (this.indexCard < cards.lastIndex) {
                this.indexCard++
            } else {
                this.indexCard = 0
            }
            this.initCard()
        } else if (event.x < width) {
            val index = this.indexCard
            if (index > 0) {
                this.indexCard--
                this.initCard()
            }
        }
    }

    /**
     * true resumes playback and fades the controls toward alpha 1; false pauses and fades toward
     * 0. The resume or pause happens even when alpha is already at its target. A running fade is
     * cancelled before a new 140 ms one starts, and the reference is cleared when it finishes,
     * which onResume checks.
     */
    private fun toggleVisibleControls(hidden: Boolean) {
        if (hidden) {
            onResume("CardItemView.toggleVisibleControls")
        } else {
            onPause("CardItemView.toggleVisibleControls")
        }
        if ((hidden && alphaControlProgress == 1F) || (!hidden && alphaControlProgress == 0F)) return
        controlAlphaAnimation?.cancel()
        controlAlphaAnimation = AnimationController.newInstance().apply {
            if (hidden) {
                progress(hideControlsCallback)
            } else {
                progressReverse(hideControlsCallback)
            }
            setDuration(140)
        }.start { controlAlphaAnimation = null }
    }

    /**
     * Only direct children are faded, plus the loading view. The close button, the media
     * container, the player views, SimpleDraweeView children and the gradient keep full alpha, so
     * the content stays visible while the overlay fades.
     */
    private fun setAlphaAll(alpha: Float) {
        loadingView.alpha = alpha
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.id != R.id.close && child.id != R.id.media_content &&
                child !is MyPlayerView && child !is BlasterPlayerView &&
                child !is SimpleDraweeView && child !is CardGradient
            ) {
                child.alpha = alpha
            }
        }
    }

    /**
     * The signed-in owner of the cards gets the actions icon, matching the menu that shareBtn
     * opens for them. Everyone else gets the share icon.
     */
    private fun updateShareButtonImage() {
        val view = shareBtn
        val imageRes = if (AccountManager.isAuthorized() && AccountManager.user.id == user?.id) {
            R.drawable.ic_cards_actions
        } else {
            R.drawable.ic_profile_btn_share
        }
        view.setImageResource(imageRes)
    }
}
