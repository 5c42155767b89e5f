/*
 * Shows a user's four profile counters as a single row of equal-width teaser buttons and opens
 * related screens or popups when one is tapped. The constructor adds the buttons and hides them
 * until bind supplies a user. bind then sets gender-specific labels, fills the counters and picks
 * which buttons are visible. When the user has more than one card and some coin or star total,
 * only one pair is shown at a time, and nextPage switches between the pairs. onMeasure,
 * measureChild and onLayout split the width into one share per child and place the visible ones
 * left to right.
 */
package cool.blaster.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.followers.FollowersFragment
import cool.blaster.util.activity
import cool.blaster.util.addFragment
import cool.blaster.util.getString
import cool.blaster.util.setOnClickListenerWithLock

open class ProfileStatisticLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * 0 means the coins/stars pair is showing and 1 means following/followers. Only nextPage
     * changes it; bind does not reset it.
     */
    var currentPage: Int = 0
    var user: UserData? = null
    /**
     * onLayout reads this on every pass. The buttons copy it once, when they are built, and at
     * that point it still holds its initial value.
     */
    var layoutGravity: Int = Gravity.START

    private val sentCoinsBtn = ProfileBtnTeaserView(context).apply {
        id = R.id.sentCoinsBtn
        gravity = layoutGravity
        icon = ContextCompat.getDrawable(context, R.drawable.ic_coin)
        // Edit mode fills in sample counters and labels for the layout preview.
        if (isInEditMode) {
            counter = 109f
            description = resources.getString(R.string.profile_sent_coins_male)
        }
    }
    private val gotBtn = ProfileBtnTeaserView(context).apply {
        id = R.id.gotBtn
        gravity = layoutGravity
        icon = ContextCompat.getDrawable(context, R.drawable.ic_star_27dp)
        if (isInEditMode) {
            counter = 32f
            description = resources.getString(R.string.profile_got_stars_male)
        }
    }
    private val followingBtn = ProfileBtnTeaserView(context).apply {
        id = R.id.followingBtn
        gravity = layoutGravity
        description = resources.getString(R.string.profile_following)
        if (isInEditMode) {
            counter = 94f
        }
    }
    private val followersBtn = ProfileBtnTeaserView(context).apply {
        id = R.id.followersBtn
        gravity = layoutGravity
        description = resources.getString(R.string.profile_followers)
        if (isInEditMode) {
            counter = 11f
        }
    }

    init {
        addView(sentCoinsBtn, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(gotBtn, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(followingBtn, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(followersBtn, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        // The order of the addView calls sets each button's left-to-right position in onLayout.
        for (childIdx in 0 until childCount) {
            val child = getChildAt(childIdx)
            child.setOnClickListenerWithLock(this)
        }

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        if (isInEditMode) {
            setBackgroundResource(R.drawable.ic_camera_interview_male_3)
            requestLayout()
        } else {
            // INVISIBLE, not GONE, so all four still count in measuring and layout until bind
            // decides.
            sentCoinsBtn.visibility = View.INVISIBLE
            gotBtn.visibility = View.INVISIBLE
            followingBtn.visibility = View.INVISIBLE
            followersBtn.visibility = View.INVISIBLE
        }
    }

    /**
     * Stores the user so that updateCounters, nextPage and onClick can read it later. forceShowAll
     * skips the paging rules and shows every button.
     */
    fun bind(user: UserData, forceShowAll: Boolean = false) {
        this.user = user

        if (user.isMale()) {
            sentCoinsBtn.description = getString(R.string.profile_sent_coins_male)
            gotBtn.description = getString(R.string.profile_got_stars_male)
        } else {
            sentCoinsBtn.description = getString(R.string.profile_sent_coins_female)
            gotBtn.description = getString(R.string.profile_got_stars_female)
        }

        updateCounters()

        // Missing statistics count as 0, so a user without spendStatistics is treated like one
        // with no coins or stars.
        val gotAllTime = user.spendStatistics?.gifted?.value ?: 0
        val sentToAllTime = user.spendStatistics?.received?.value ?: 0

        if (forceShowAll) {
            sentCoinsBtn.visibility = View.VISIBLE
            gotBtn.visibility = View.VISIBLE
            followingBtn.visibility = View.VISIBLE
            followersBtn.visibility = View.VISIBLE
        } else {
            // The elvis operator binds tighter than >, so this reads (cards size or 0) > 1.
            // Example: three cards and a received total of 5 take the paging branch.
            if (user.cards?.size ?: 0 > 1 && (gotAllTime != 0 || sentToAllTime != 0)) {
                // With currentPage 0 this shows following/followers and sets page 1. If an earlier
                // bind already left it at 1, it flips back to the coins/stars pair.
                nextPage()
            } else {
                // With both totals zero, the coin and star buttons are removed from the row, and
                // measureChild then gives the two remaining buttons a quarter of the width each.
                if (gotAllTime == 0 && sentToAllTime == 0) {
                    sentCoinsBtn.visibility = View.GONE
                    gotBtn.visibility = View.GONE
                } else {
                    sentCoinsBtn.visibility = View.VISIBLE
                    gotBtn.visibility = View.VISIBLE
                }
                followingBtn.visibility = View.VISIBLE
                followersBtn.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Does nothing before the first bind. It can be called again on its own to refresh the numbers
     * after the user object's fields change.
     */
    fun updateCounters() {
        user?.let { user ->
            val gotAllTime = user.spendStatistics?.gifted?.value ?: 0
            val sentToAllTime = user.spendStatistics?.received?.value ?: 0

            // sentCoinsBtn shows the gifted total and gotBtn shows the received total, matching
            // the popups each opens in onClick.
            sentCoinsBtn.counter = gotAllTime.toFloat()
            gotBtn.counter = sentToAllTime.toFloat()
            followingBtn.counter = user.subscribedCount.toFloat()
            followersBtn.counter = user.subscribersCount.toFloat()
        }
    }

    /**
     * Does nothing unless the same condition as in bind holds (more than one card and a nonzero
     * total). Otherwise each call toggles between the two button pairs.
     */
    fun nextPage() {
        user?.let { user ->
            val gotAllTime = user.spendStatistics?.gifted?.value ?: 0
            val sentToAllTime = user.spendStatistics?.received?.value ?: 0

            if ((user.cards?.size ?: 0) > 1 && (gotAllTime != 0 || sentToAllTime != 0)) {
                currentPage = if (currentPage == 0) {
                    sentCoinsBtn.visibility = View.GONE
                    gotBtn.visibility = View.GONE
                    followingBtn.visibility = View.VISIBLE
                    followersBtn.visibility = View.VISIBLE
                    1
                } else {
                    sentCoinsBtn.visibility = View.VISIBLE
                    gotBtn.visibility = View.VISIBLE
                    followingBtn.visibility = View.GONE
                    followersBtn.visibility = View.GONE
                    0
                }
            }

        }

    }

    @SuppressLint("RtlHardcoded")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val childCount = childCount
        // measureChildren skips GONE children and routes every other child through the
        // measureChild override below.
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        var maxWidth = 0
        var maxHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                val childWidth = child.measuredWidth
                val childHeight = child.measuredHeight

                maxWidth = Math.max(maxWidth, childWidth)
                maxHeight = Math.max(maxHeight, childHeight)
            }
        }

        // The width is the widest single child plus padding, not a sum. Under an EXACTLY spec,
        // such as a MATCH_PARENT width, resolveSizeAndState returns the spec's size instead.
        val w = maxWidth + paddingLeft + paddingRight
        val h = maxHeight + paddingTop + paddingBottom

        setMeasuredDimension(resolveSizeAndState(Math.max(w, suggestedMinimumWidth),
            widthMeasureSpec, 0),
            resolveSizeAndState(Math.max(h, suggestedMinimumHeight), heightMeasureSpec, 0))
    }

    override fun onLayout(changed: Boolean, cL: Int, ctop: Int, cr: Int, cb: Int) {
        val childCount = childCount
        // CENTER assumes every child is as wide as the first visible child, which holds because measureChild gives
        // all of them the same exact width. Example: width 1080, no padding, two visible children
        // of 270 give a start of (1080 - 540) / 2 = 270.
        val startLeft = when (layoutGravity) {
            Gravity.CENTER -> {
                var visibleChildCount = 0
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (child.visibility != View.GONE) {
                        visibleChildCount++
                    }
                }
                val childWidth = (0 until childCount).map { getChildAt(it) }
                    .firstOrNull { it.visibility != View.GONE }?.measuredWidth ?: 0
                val fullWidth = childWidth * visibleChildCount
                val w = measuredWidth - paddingLeft - paddingEnd - fullWidth
                (w / 2f).toInt()
            }
            else -> paddingLeft
        }
        // Counts only visible children, so GONE buttons leave no gap. Example: startLeft 0 and
        // children 270 wide put the first two visible buttons at 0 and 270.
        var usedChildCountWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                val left = startLeft + usedChildCountWidth * child.measuredWidth
                // Every child is aligned to the top padding, whatever its height.
                val top = paddingTop
                child.layout(left, top, left + child.measuredWidth,
                    top + child.measuredHeight)
                usedChildCountWidth++
            }
        }
    }

    /**
     * Gives each child an equal share of the parent's width, dividing by all children, GONE ones
     * included. Example: 1080 / 4 = 270. super.measureChild then combines that share with the
     * child's WRAP_CONTENT params and this view's padding.
     */
    override fun measureChild(child: View, parentWidthMeasureSpec: Int,
                              parentHeightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(parentWidthMeasureSpec)
        val newSpec = MeasureSpec.makeMeasureSpec((width/childCount.toFloat()).toInt(),
            MeasureSpec.EXACTLY)
        super.measureChild(child, newSpec,
            parentHeightMeasureSpec)
    }

    /**
     * Following and followers open the login screen for unauthorized users. Otherwise they open
     * FollowersFragment on tab 0 or 1 with both counts. Nothing happens while user is null.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.followingBtn -> {
                if (!AccountManager.isAuthorized()) {
                    addFragment(this, LoginFragment.newInstance())
                } else {
                    user?.also { user ->
                        addFragment(this, FollowersFragment.newInstance(
                            openedFrom = 0,
                            userId = user.id,
                            followersCount = user.subscribersCount,
                            followingCount = user.subscribedCount
                        ))
                    }
                }
            }
            R.id.followersBtn -> {
                if (!AccountManager.isAuthorized()) {
                    addFragment(this, LoginFragment.newInstance())
                } else {
                    user?.also { user ->
                        addFragment(this, FollowersFragment.newInstance(
                            openedFrom = 1,
                            userId = user.id,
                            followersCount = user.subscribersCount,
                            followingCount = user.subscribedCount
                        ))
                    }
                }
            }
            // The coin and star buttons show a popup only when the matching statistic is non-null;
            // a missing value means the tap does nothing.
            R.id.sentCoinsBtn -> {
                user?.also { user ->
                    user.spendStatistics?.gifted?.value?.let { gotAllTime ->
                        activity(context)?.showCoinsGotAllTimePopup(gotAllTime)
                    }
                }
            }
            R.id.gotBtn -> {
                user?.also { user ->
                    user.spendStatistics?.received?.value?.let { sentToAllTime ->
                        activity(context)?.showStarsGotAllTimePopup(sentToAllTime)
                    }
                }
            }
        }
    }
}
