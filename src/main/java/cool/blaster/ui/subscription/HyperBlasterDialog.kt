/*
 * Shows a subscription dialog with a two-page pager that advances by itself every few seconds,
 * blends the title color and the background gradient between pages while the user swipes, and
 * animates two indicator ovals. show(topicId) picks the page order, resets the shared state,
 * installs a fresh adapter and then shows the dialog; the dismiss listener stops the timer and
 * drops the adapter. The three pager callbacks share currentItem, prevOffset and the direction
 * detector, and use them to drive updateColor and the advance timer. The adapter calls onMeasure
 * back, which sizes the gradient and decides whether the title has room.
 */
package cool.blaster.ui.subscription

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.animation.ArgbEvaluatorCompat

import cool.blaster.R
import cool.blaster.api.data.HyperBlasterPageInfo
import cool.blaster.ui.widget.DynamicHeightViewPager
import cool.blaster.ui.widget.HyperBlasterSubsView
import cool.blaster.util.SwipeDirectionDetector
import cool.blaster.util.cancel
import cool.blaster.util.postUI
import cool.blaster.util.rangeFloat
import cool.blaster.util.screenHeight
import cool.blaster.util.screenWidth
import cool.blaster.util.statusBarHeight
import cool.blaster.util.logd
import cool.blaster.util.radius
import cool.blaster.util.dpF
import cool.blaster.util.dp
import cool.blaster.util.scale
import cool.blaster.util.getColor
import cool.blaster.util.setOnClickListenerWithLock

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Passing this to HyperBlasterInfoPagerAdapter in show lets the adapter report page measurements
 * through onMeasure.
 */
class HyperBlasterDialog(context: Context): Dialog(context, R.style.HyperBlasterDialog), HyperBlasterInfoPagerAdapter.OnMeasureListener {
    private val page1 = HyperBlasterPageInfo(
        R.string.subscription_rewinds,
        R.string.subscription_rewinds_desc,
        0xff9b00ce.toInt(),
        0xffc7b5ff.toInt()
    )

    private val page2 = HyperBlasterPageInfo(
        R.string.subscription_ads,
        R.string.subscription_ads_desc,
        0xfffa6400.toInt(),
        0xfffff2b5.toInt()
    )
    /**
     * Only the value 1 changes the page order, and it is set only through show.
     */
    private var openedFrom: Int = 0

    // Opened from source 1 shows the second page first
    fun getItems(): Array<HyperBlasterPageInfo> {
        // Builds a new array on each call, so the order always follows the current openedFrom.
        // Index 0 is the page shown first and supplies the initial colors.
        return if (openedFrom == 1) {
            arrayOf(page2, page1)
        } else {
            arrayOf(page1, page2)
        }
    }

    private fun setOpenedFrom(openedFrom: Int) {
        if (this.openedFrom != openedFrom) {
            this.openedFrom = openedFrom;
        }
    }

    /**
     * The page the color blend starts from. It is re-read when the scroll offset jumps across a
     * page boundary or when scrolling settles.
     */
    private var currentItem = 0
    /**
     * The last positionOffset, kept to detect the jump (for example 0.97 to 0.03) that means the
     * pager's position moved to the next page.
     */
    private var prevOffset = 0f
    private val directionDetector = SwipeDirectionDetector()

    /**
     * Advances one page and wraps from the last index to 0, so with two pages 1 goes to 0. It does
     * nothing unless the pager is idle, so it never interrupts a drag.
     */
    private val nextPageRunnable = object : Runnable {
        override fun run() {
            val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
            if (pager != null && directionDetector.getLastState() == ViewPager.SCROLL_STATE_IDLE) {
                pager.setCurrentItem(if (pager.currentItem < getItems().lastIndex) pager.currentItem + 1 else 0, true)
            }
        }
    }

    /**
     * Cancels the pending advance and posts it again after delay milliseconds, so each call
     * restarts the countdown.
     */
    private fun nextPage(delay: Long) {
        cancel(nextPageRunnable)
        postUI(nextPageRunnable, delay)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_subscription)

        val content = findViewById<ConstraintLayout>(R.id.content)
        content.radius(dpF(12))

        // set first title color
        val title = findViewById<TextView>(R.id.title)
        // Sets the same starting colors that show applies, so the first frame matches page 0
        // before any scroll.
        title.setTextColor(getItems()[0].titleColor)

        val bgGradient = findViewById<View>(R.id.bgGradient)
        bgGradient.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(getItems()[0].color, 0x00000000)
        )

        val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
        // A limit equal to the page count keeps every page attached instead of recreating pages as
        // they scroll off.
        pager.offscreenPageLimit = getItems().size

        val gotIt = findViewById<AppCompatButton>(R.id.gotItBtn)
        gotIt.setOnClickListenerWithLock {
            findViewById<HyperBlasterSubsView>(R.id.subscriptions).buySubscription()
        }
        val cancel = findViewById<AppCompatButton>(R.id.cancelBtn)
        cancel.setOnClickListenerWithLock {
            dismiss()
        }

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Any scroll movement stops the pending auto-advance. The idle branch of
                // onPageScrollStateChanged schedules it again.
                cancel(nextPageRunnable)

                directionDetector.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // A change of more than half a page means position has rolled over, so the blend
                // must restart from the pager's new current item.
                if (abs(prevOffset - positionOffset) > 0.5) {
                    val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
                    currentItem = pager.currentItem
                }
                prevOffset = positionOffset

                // At an offset of exactly 0 the blend is skipped. The idle handler resets the
                // colors with updateColor(0f).
                if (prevOffset > 0) {
                    updateColor(positionOffset)
                }

                // next oval
                val nextOval = getOval(position + 1)!!
                // The next oval moves from the unselected endpoints of ovalState (0.3 alpha, 0.7
                // scale, gray_old) toward the selected ones (1, 1, azure) as the offset grows.
                nextOval.alpha = rangeFloat(0.3f, 1f, positionOffset)
                nextOval.scale(rangeFloat(0.7f, 1f, positionOffset))
                nextOval.setBackgroundColor(ArgbEvaluatorCompat.getInstance().evaluate(
                    positionOffset,
                    nextOval.getColor(R.color.gray_old),
                    nextOval.getColor(R.color.azure),
                ))

                // current oval
                val currentOval = getOval(position)!!
                // The current oval runs the same ramp in reverse, driven by 1 - positionOffset.
                currentOval.alpha = rangeFloat(0.3f, 1f, 1 - positionOffset)
                currentOval.scale(rangeFloat(0.7f, 1f, 1 - positionOffset))
                currentOval.setBackgroundColor(ArgbEvaluatorCompat.getInstance().evaluate(
                    1 - positionOffset,
                    currentOval.getColor(R.color.gray_old),
                    currentOval.getColor(R.color.azure),
                ))
            }
            override fun onPageScrollStateChanged(state: Int) {
                directionDetector.onPageScrollStateChanged(state)

                // When scrolling settles, currentItem snaps to the pager, the colors return to
                // that page's own values, and a 5-second advance is scheduled.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
                    currentItem = pager.currentItem
                    updateColor(0f)
                    nextPage(5000L)
                }
            }
            // Applies the final selected or unselected look to every oval and restarts the
            // 5-second timer.
            override fun onPageSelected(position: Int) {
                directionDetector.onPageSelected(position)
                for (i in 0..getItems().lastIndex) {
                    ovalState(i = i, selected = position == i)
                }
                nextPage(5000L)
            }
        })
        // Dropping the adapter on dismiss matches show, which installs a new adapter on every
        // show.
        setOnDismissListener {
            cancel(nextPageRunnable)
            val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
            pager?.adapter = null
        }
        setOnShowListener {
            // The first automatic advance waits 7 seconds, longer than the 5 seconds used between
            // later pages.
            nextPage(7000L)
        }
    }

    /**
     * Rounds each oval with a 50dp radius and marks only the oval at currentItem as selected.
     */
    private fun updateDots() {
        for (i in 0..getItems().lastIndex) {
            val oval = getOval(i)
            oval?.radius(dpF(50))
            ovalState(i, i == currentItem)
        }
    }

    /**
     * Blends from currentItem toward its neighbour in the swipe direction. RIGHT targets
     * currentItem + 1 with the offset as given. LEFT targets currentItem - 1 with 1 - offset,
     * because the offset is measured from the left page. For example, with currentItem 1, a LEFT
     * swipe and offset 0.3, the blend runs from page 1 toward page 0 at a fraction of 0.7.
     */
    private fun updateColor(offset: Float) {
        var off = offset
        val fromTitleColor = getItems()[currentItem].titleColor
        val fromColor = getItems()[currentItem].color

        val pos = if (directionDetector.getDirection() == SwipeDirectionDetector.Direction.RIGHT) {
            currentItem + 1
        } else if (directionDetector.getDirection() == SwipeDirectionDetector.Direction.LEFT) {
            off = 1 - off
            currentItem - 1
        } else {
            currentItem
        }
        // Clamping keeps the target inside 0..lastIndex. Swiping LEFT from page 0 or RIGHT from
        // the last page therefore blends a page's colors with themselves, which leaves them
        // unchanged.
        val to = max(0, pos)
        val p = min(getItems().lastIndex, to)
        val toTitleColor = getItems()[p].titleColor
        val toColor = getItems()[p].color

        val titleColor = ArgbEvaluatorCompat.getInstance().evaluate(
            off,
            fromTitleColor,
            toTitleColor,
        )
        findViewById<TextView>(R.id.title).setTextColor(titleColor)

        val color = ArgbEvaluatorCompat.getInstance().evaluate(
            off,
            fromColor,
            toColor,
        )

        val bgGradient = findViewById<View>(R.id.bgGradient)
        bgGradient.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(color, -0x1)
        )
    }

    /**
     * Gives the gradient view the height the adapter reports.
     */
    override fun onMeasure(position: Int, height: Int, gradientHeight: Int) {
        val bgGradient = findViewById<View>(R.id.bgGradient)
        if (bgGradient != null) {
            val params = findViewById<View>(R.id.bgGradient)?.layoutParams
            params?.height = height
            bgGradient.layoutParams = params
        }

        val screenHeight = screenHeight
        val screenWidth = screenWidth

        val statusBar = dpF(5) + statusBarHeight
        val navBar = dpF(76)

        val bodyHeight = findViewById<ConstraintLayout>(R.id.content).measuredHeight
        val titleHeight = findViewById<TextView>(R.id.title).measuredHeight + dpF(21)

        // f is the vertical space left over by the content. The two branches that show the title
        // together require f >= titleHeight + 76dp + min(76dp, statusBar). For example, a 40dp
        // title (61dp with the 21dp margin) and a 24dp status bar (29dp with the 5dp) need 166dp.
        // Otherwise the title is hidden but keeps its layout space, and the pager loses its top
        // padding.
        val f = screenHeight - bodyHeight
        if (f >= titleHeight + 2 * navBar) {
            findViewById<DynamicHeightViewPager>(R.id.pager).setPadding(0, titleHeight.toInt(), 0, dp(57))
            findViewById<TextView>(R.id.title).visibility = ViewGroup.VISIBLE
        } else if (f >= navBar + statusBar + titleHeight) {
            findViewById<DynamicHeightViewPager>(R.id.pager).setPadding(0, titleHeight.toInt(), 0, dp(57))
            findViewById<TextView>(R.id.title).visibility = ViewGroup.VISIBLE
        } else {
            findViewById<DynamicHeightViewPager>(R.id.pager).setPadding(0, 0, 0, dp(57))
            findViewById<TextView>(R.id.title).visibility = ViewGroup.INVISIBLE
        }

        // Logs only the sizes that the branch above was based on.
        logd(msg = "Screen height: $screenHeight")
        logd(msg = "Screen width: $screenWidth")
        logd(msg = "Content height: ${findViewById<ConstraintLayout>(R.id.content).measuredHeight}")
        logd(msg = "Pager height: ${findViewById<DynamicHeightViewPager>(R.id.pager).measuredHeight}")
        logd(msg = "Bottom height: ${findViewById<View>(R.id.bgBottom).measuredHeight}")
    }

    fun show(topicId: Int) {
        setOpenedFrom(topicId)

        // Resets the scroll state so a reopened dialog starts on page 0 with no leftover offset.
        currentItem = 0
        prevOffset = 0f

        // The null checks guard each view before it is used.
        val pager = findViewById<DynamicHeightViewPager>(R.id.pager)
        if (pager != null) {
            pager.setAdapter(HyperBlasterInfoPagerAdapter(this))
        }
        val title = findViewById<TextView>(R.id.title)
        if (title != null) {
            title.setTextColor(getItems()[0].titleColor)
        }
        val bgGradient = findViewById<View>(R.id.bgGradient)
        if (bgGradient != null) {
            bgGradient.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(getItems()[0].color, 0x00000000)
            )
        }
        // Clears the detector so the first swipe of a new showing is not judged by the previous
        // one's direction.
        directionDetector.clear()
        val subs = findViewById<HyperBlasterSubsView>(R.id.subscriptions)
        if (subs != null) {
            // Resets the subscription view's selected option to position 1 on each show.
            subs.selectedPosition = 1
        }
        updateDots()
        super.show()
    }

    /**
     * Index 1 maps to the second oval and every other index maps to the first, which is how
     * position + 1 wraps on the last page.
     */
    private fun getOval(i: Int): View? {
        return when (i) {
            1 -> findViewById(R.id.pagerOval2)
            else -> findViewById(R.id.pagerOval1)
        }
    }

    /**
     * The fixed endpoints here match those used by the scroll animation, so a settled page looks
     * the same as the end of a swipe.
     */
    private fun ovalState(i: Int, selected: Boolean) {
        val oval = getOval(i) ?: return
        if (selected) {
            oval.alpha = 1f
            oval.scale(1f)
            oval.setBackgroundColor(oval.getColor(R.color.azure))
        } else {
            oval.alpha = 0.3f
            oval.scale(0.7f)
            oval.setBackgroundColor(oval.getColor(R.color.gray_old))
        }
    }
}
