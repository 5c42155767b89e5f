/*
 * Shows the end-of-stream screen to a viewer, then starts a countdown that can request the next
 * stream. The layout is inflated off the main thread, and a deferred holds binding back until its
 * children exist. bindController observes LiveData on a StreamViewingFinishController and fills in
 * the streamer's info, the follow state and the finish reason. Becoming visible starts a lazily
 * built six-second timer. When it finishes, the timer asks shouldOpenNextStream and may post
 * NotificationCenter.nextStream. reset cancels that countdown.
 */
package cool.blaster.ui.stream.viewing.finish

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.constraintlayout.helper.widget.Flow
import androidx.lifecycle.Observer
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import cool.blaster.ui.widget.AvatarView
import cool.blaster.util.Formatter
import cool.blaster.util.activity
import cool.blaster.util.addFragment
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.hideKeyboard
import cool.blaster.util.setDrawableStart
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.tint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred

/**
 * The context is wrapped in AppTheme_Dark, so views inflated from getContext() take the dark theme
 * whatever the host's theme is.
 */
class StreamViewingFinishView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    ContextThemeWrapper(context, R.style.AppTheme_Dark),
    attrs,
    defStyleAttr
) {
    /**
     * Built from getContext(), which is the themed wrapper rather than the raw constructor
     * argument, so the inflated layout uses the dark styles.
     */
    private val asyncLayoutInflater: AsyncLayoutInflater = AsyncLayoutInflater(getContext())
    /**
     * Completed once the async inflation callback has added the layout. bindController suspends on
     * it, because its findViewById lookups fail before that point.
     */
    private val onInflateFinishedDeferred = CompletableDeferred<Unit>()
    /**
     * Decides, when the countdown ends, whether the next stream is requested. If it is null or
     * returns false, nothing is posted.
     */
    var shouldOpenNextStream: (() -> Boolean)? = null

    /**
     * Built lazily on first read and rebuilt only when the field is null. reset cancels the timer
     * but keeps it, so the same instance is restarted on the next show.
     */
    private var countdownTimer: CountDownTimer? = null
        get() {
            if (field == null) {
                // Runs for 6000 ms and ticks every 1000 ms. The label therefore counts down
                // through whole seconds before onFinish hides it.
                field = object : CountDownTimer(6 * 1000L, 1000L) {
                    override fun onFinish() {
                        nextCountdown?.visibility = View.GONE
                        // The countdown label is hidden whatever the answer. The notification is
                        // posted only on an explicit true.
                        if (shouldOpenNextStream?.invoke() == true) {
                            NotificationCenter.postNotificationUI(NotificationCenter.nextStream)
                        }
                    }

                    override fun onTick(millisUntilFinished: Long) {
                        // Ticks with under a second left are skipped. This stops the label from
                        // showing 0 just before onFinish hides it.
                        if (millisUntilFinished < 1000L) {
                            return
                        }
                        nextCountdown?.text = context.getString(
                            R.string.streams_end_next_action_next,
                            getFormattedCountdown(millisUntilFinished)
                        )
                    }

                    // seconds field of the remaining time
                    private fun getFormattedCountdown(millisUntilFinished: Long): String {
                        return try {
                            // The remaining millis are formatted as a date, and only its seconds
                            // field is kept. For example, 5400 ms gives "5" and 2999 ms gives "2".
                            // Any failure falls back to "1".
                            SimpleDateFormat("s", Locale.getDefault()).format(millisUntilFinished)
                        } catch (e: Throwable) {
                            "1"
                        }
                    }
                }
            }
            return field
        }
        set(value) {
            // Cancels any running timer before replacing it, so two countdowns never post
            // nextStream.
            field?.cancel()
            field = value
        }

    init {
        // The callback runs on the main thread. It attaches the inflated root and then releases
        // anyone waiting in bindController.
        asyncLayoutInflater.inflate(R.layout.layout_stream_finish_viewer, this) { view, _, _ ->
            addView(view)
            onInflateFinishedDeferred.complete(Unit)
        }
        setBackgroundResource(R.drawable.bg_finish)
        // Starts hidden outside the layout editor. Showing it through setVisibility is what starts
        // the countdown.
        if (!isInEditMode) visibility = View.GONE
    }

    /**
     * Each getter calls findViewById on every access. Nothing is cached, so the lookups only
     * succeed after inflation has completed.
     */
    private val avatarDraweeView: AvatarView get() = findViewById(cool.blaster.app.R.id.avatarDraweeView)
    private val nameAndAge: TextView get() = findViewById(cool.blaster.app.R.id.nameAndAge)
    private val streamName: TextView get() = findViewById(cool.blaster.app.R.id.streamName)
    private val description: TextView get() = findViewById(cool.blaster.app.R.id.description)
    private val followBtn: Button get() = findViewById(cool.blaster.app.R.id.followBtn)
    /**
     * finishReason and nextCountdown are nullable because the timer and setVisibility may use them
     * before the async layout is attached.
     */
    private val finishReason: TextView? get() = findViewById(cool.blaster.app.R.id.finishReason)
    private val reasonsTitle: TextView get() = findViewById(cool.blaster.app.R.id.reasonsTitle)
    private val reasonsFlow: Flow get() = findViewById(cool.blaster.app.R.id.reasonsFlow)

    private val nextCountdown: TextView? get() = findViewById(cool.blaster.app.R.id.nextCountdown)

    /**
     * Each call with VISIBLE hides the keyboard and starts the countdown. It then schedules a
     * deferred fade-in of the root, the finish reason and the countdown label.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (getVisibility() == View.VISIBLE) {
            hideKeyboard(this)
            countdownTimer?.start()
            // After 500 ms, each listed view that is not yet visible fades in. This includes the
            // root if it was hidden during the delay. Views that are already visible are left
            // untouched.
            postDelayed({
                if (getVisibility() != View.VISIBLE) {
                    alpha = 0f
                    this.visibility = View.VISIBLE
                    AnimationController
                        .newInstance()
                        .alpha(this, 1f)
                        .setDuration(150L)
                        .start()
                }

                finishReason?.let {
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }

                nextCountdown?.let {
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }

            }, 500L)
        }
    }

    suspend fun bindController(lifecycleOwner: Fragment, controller: StreamViewingFinishController) {
        // Suspends until the layout has been inflated, so the non-null child getters below find
        // their views.
        onInflateFinishedDeferred.await()
        followBtn.setOnClickListenerWithLock { controller.onFollowClicked() }
        controller.stream.observe(lifecycleOwner, Observer { stream ->
            avatarDraweeView.bind(stream.user)
            // The listener is replaced on every stream emission. It captures that emission's user
            // and stream for the mini-profile sheet.
            avatarDraweeView.setOnClickListenerWithLock {
                val profile =
                    MiniProfileBottomSheetFragment.newInstance(stream.user, stream)
                lifecycleOwner.addFragment(profile)
            }
            nameAndAge.text = Formatter.profileTitle(stream.user.name, stream.user.age)

            // A null or empty name hides the label. Any other name is shown, fading in only when
            // the label was not already visible.
            if (stream.name.isNullOrEmpty()) {
                streamName.visibility = View.GONE
            } else {
                streamName.let { streamNameTV ->
                    streamNameTV.text = stream.name

                    // should be visible
                    if (streamNameTV.visibility != View.VISIBLE) {
                        // Every fade-in in this file follows the same steps: set alpha to 0, make
                        // the view visible, then animate to 1 over 150 ms. Repeated emissions to a
                        // visible view skip it, so it does not flicker.
                        streamNameTV.alpha = 0f
                        streamNameTV.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(streamNameTV, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }

            }
        })
        controller.isFollowVisible.observe(lifecycleOwner, Observer { isVisible ->
            if (isVisible) {
                description.let {
                    // The tip text depends on whether the current stream's user reports as male. A
                    // missing stream or user falls through to the female string.
                    it.setText(
                        if (controller.stream.value?.user?.isMale() == true) R.string.streams_end_tip_follow_male
                        else R.string.streams_end_tip_follow_female
                    )

                    // should be visible
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }

                followBtn.let {
                    // should be visible
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }

            } else {
                description.visibility = View.GONE
                followBtn.visibility = View.GONE
            }
        })

        // Swaps the button's text, colours, icon and background to match the follow state.
        controller.isFollowed.observe(lifecycleOwner, Observer { toggleFollowBtn(it) })
        // Only "banned" and "kicked" get their own message. Any other value, including null, shows
        // the generic viewer message.
        controller.finishReason.observe(lifecycleOwner, Observer { reason ->
            finishReason!!.setText(
                when (reason) {
                    "banned" -> R.string.streams_end_banned
                    "kicked" -> R.string.streams_end_kicked_out
                    else -> R.string.streams_end_for_viewer
                }
            )

            // A ban shows the reasons title and flow, and hides the follow UI. A later
            // isFollowVisible emission of true would show description and followBtn again.
            if (reason == "banned") {
                reasonsTitle.let {
                    // should be visible
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }

                }

                reasonsFlow.let {
                    // should be visible
                    if (it.visibility != View.VISIBLE) {
                        it.alpha = 0f
                        it.visibility = View.VISIBLE
                        AnimationController
                            .newInstance()
                            .alpha(it, 1f)
                            .setDuration(150L)
                            .start()
                    }

                }

                description.visibility = View.GONE
                followBtn.visibility = View.GONE
            } else {
                reasonsTitle.visibility = View.GONE
                reasonsFlow.visibility = View.GONE
            }
        })
        // The popup gets the avatar URL from the emitted value. Only confirming it calls
        // onUnfollowConfirmClicked.
        controller.showUnfollowConfirmation.observe(lifecycleOwner, Observer {
            activity(lifecycleOwner.context)?.showUnfollowConfirmationPopup(it.avatarUrl) {
                controller.onUnfollowConfirmClicked()
            }
        })
        controller.openLoginScreen.observe(lifecycleOwner, Observer {
            // The login screen is added in response to the controller's openLoginScreen event.
            addFragment(this@StreamViewingFinishView, LoginFragment.newInstance())
        })
    }

    /**
     * Both branches set the same five properties, so the button fully reflects the latest value
     * whichever state came before.
     */
    private fun toggleFollowBtn(isFollowed: Boolean) {
        if (isFollowed) {
            followBtn.setText(R.string.profile_following_btn)
            followBtn.setTextColor(getColor(R.color.black))
            // Only the start padding changes: 20 dp when followed, which also shows the check
            // icon, and 32 dp otherwise. The top, right and bottom padding are kept.
            followBtn.let { it.setPadding(dp(20), it.paddingTop, it.paddingRight, it.paddingBottom) }
            followBtn.setDrawableStart(
                getDrawable(R.drawable.ic_checkmark_small).tint(
                    getColor(
                        R.color.black
                    )
                )
            )
            followBtn.setBackgroundResource(R.drawable.bg_follow_btn_ligh_gray)
        } else {
            followBtn.setText(R.string.profile_follow_btn)
            followBtn.setTextColor(getColor(R.color.white))
            followBtn.let { it.setPadding(dp(32), it.paddingTop, it.paddingRight, it.paddingBottom) }
            followBtn.setDrawableStart(null)
            followBtn.setBackgroundResource(R.drawable.bg_btn_circle_primary)
        }
    }

    /**
     * Stops the countdown so onFinish cannot post nextStream, and hides its label. The timer
     * instance stays for the next show.
     */
    fun reset() {
        countdownTimer?.cancel()
        nextCountdown?.visibility = View.GONE
    }

}
