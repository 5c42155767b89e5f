/*
 * Shows one tab label per pager page and draws a translucent rounded pill behind the selected
 * label, sliding and resizing it between the first and second label. setupPager builds the labels
 * from the adapter's page titles and registers this view as the page-change listener. Label clicks
 * and setCurrentItem move the pager. Scroll offsets and a short animation on page selection feed
 * updateProgress, which stores the pill's width and offset in fields that onDraw reads. Only the
 * first two labels are ever measured, so at least two pages are expected.
 */
package cool.blaster.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager

import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.enableHardwareAcceleration
import cool.blaster.util.getColor
import cool.blaster.util.postUI
import cool.blaster.util.setShadow

import java.util.Locale

class CameraTypes @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener, View.OnClickListener {

    companion object {
        /**
         * Corner radius of the pill; it and the paint below are shared by every instance.
         */
        private val radius = dpF(14)
        private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#99000000")
        }
    }

    private val body: LinearLayout = LinearLayout(context)
    private var mainPager: ViewPager? = null
    /**
     * Running selection animation, cancelled before a new one starts or a direct jump so that two
     * writers never update lastProgress at once.
     */
    private var lastAnimatorSet: AnimatorSet? = null
    /**
     * Pill position, where 0 is on the first label and 1 is on the second; it is the starting
     * point of the selection animation.
     */
    private var lastProgress: Float = 0f
    /**
     * Pill width and its offset from the body's left edge in pixels, written by updateProgress and
     * read by onDraw.
     */
    private var currentWidth: Float = 0f
    private var leftMargin: Float = 0f

    init {
        enableHardwareAcceleration(this)
        // A view group skips onDraw unless this is cleared, and the pill would never appear.
        setWillNotDraw(false)
        body.orientation = android.widget.LinearLayout.HORIZONTAL
        // The body is centered at wrap-content width, which is why onDraw finds its left edge from
        // half the spare width.
        addView(body, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    override fun onClick(v: View) {
        mainPager?.let {
            val tag = v.tag
            // The tag holds the page index assigned in addItem.
            it.setCurrentItem(tag as Int, true)
        }
    }

    fun setupPager(pager: ViewPager) {
        // Without an adapter there are no titles, so nothing changes and any earlier pager stays
        // attached.
        if (pager.adapter == null) return
        mainPager = pager
        // Drops labels from an earlier setup so titles are not duplicated.
        body.removeAllViews()
        pager.addOnPageChangeListener(this)
        (0 until pager.adapter!!.count).forEach { i ->
            addItem(pager.adapter!!.getPageTitle(i).toString(), i)
        }
        // Labels may not be laid out yet, giving widths of 0; onAttachedToWindow repeats the
        // update later.
        updateProgress(0f)
    }

    fun setCurrentItem(i: Int) {
        lastAnimatorSet?.cancel()
        mainPager?.setCurrentItem(i)
        // Index 0 puts the pill on the first label, and any other index puts it on the second.
        if (i == 0) {
            updateProgress(0f)
        } else {
            updateProgress(1f)
        }
    }

    private fun addItem(s: String, id: Int) {
        val textView = TextView(context).apply {
            tag = id
            setOnClickListener(this@CameraTypes)
            gravity = Gravity.CENTER
            setShadow(1f, 0f, dpF(1f), getColor(R.color.black50))
            text = s.uppercase(Locale.getDefault())
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            // Skips font loading in the layout editor preview.
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }
            setTextColor(getColor(R.color.white))
            setPadding(dp(12), 0, dp(12), 0)
        }
        body.addView(textView, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Rounded background behind the selected item, positioned relative to the centered body
        val measuredWidthF: Float = body.measuredWidth.toFloat()
        // For example, a 300 px view with a 200 px body and a leftMargin of 40 gives 150 - 100 +
        // 40 = 90.
        val left: Float = measuredWidth/2f - measuredWidthF/2f + leftMargin
        canvas.drawRoundRect(left, 0f, left + currentWidth, measuredHeight.toFloat(), radius, radius, backgroundPaint)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Only fractional offsets between pages are applied, and the page index is ignored; an
        // offset of 0 at rest is dropped, and onPageSelected's animation settles the pill.
        if (positionOffset > 0) {
            lastProgress = positionOffset
            updateProgress(positionOffset)
            postInvalidate()
        }
    }

    // Interpolates the background between the first and the second item
    private fun updateProgress(f: Float) {
        // Before setupPager there are no labels to measure.
        if (mainPager == null) return
        val childAt: View = body.getChildAt(0)
        val firstWidthPx: Int = childAt.width
        val width = firstWidthPx.toFloat()
        val childAt2 = body.getChildAt(1)
        val width2 = childAt2.width.toFloat()
        // With labels of 80 and 120 px and f = 0.5, the width is 100 and the offset is 40.
        currentWidth = (width2 - width) * f + width
        leftMargin = width * f
        postInvalidate()
    }

    override fun onPageSelected(position: Int) {
        lastAnimatorSet?.cancel()
        // The animator is kept so that a later selection or jump can cancel it.
        lastAnimatorSet = AnimationController.newInstance()
            .progress(
                object : AnimationController.ProgressAnimation {
                    private var localeProgress: Float = 0f
                    override var animationProgress: Float
                        get() = localeProgress
                        set(localeProgress) {
                        this.localeProgress = localeProgress
                        // Each frame moves lastProgress toward the selected page (0 or 1) by the
                        // reported fraction. For example, 0.4 toward 1 with a report of 0.5 becomes
                        // 0.7, and a report of 1 sets it to exactly the target.
                        lastProgress += ((if (position == 0) 0f else 1f) - lastProgress) * localeProgress
                        updateProgress(lastProgress)
                    }
                }
            )
            .setDuration(160L)
            .start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs later through postUI and picks 0 or 1 from the pager's current item, with 0 when
        // there is no pager.
        postUI({
            updateProgress(if ((mainPager?.currentItem ?: 0) == 0) 0f else 1f)
        })
    }
}
