/*
 * Shows three subscription tabs side by side and lets the user pick one and buy it. A white
 * rounded box with a primary-colored border is drawn behind the selected tab. Setting
 * selectedPosition ends any running slide, remembers the old index and animates a float progress
 * between the two tab indexes; onDraw turns that progress into the box's x range, while
 * updateTextColors cross-fades the old and new tabs. Prices come from the billing manager's loaded
 * SkuDetails, or placeholders with a spinner are shown when fewer than three are loaded, and
 * tapping the selected tab again starts the purchase for the SUBS_LIST entry at its index.
 */
package cool.blaster.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.android.billingclient.api.SkuDetails
import com.google.android.material.animation.ArgbEvaluatorCompat

import cool.blaster.R
import cool.blaster.system.SystemModule
import cool.blaster.system.billing.BillingManager
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.util.Text
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.logd
import cool.blaster.util.runOnDraw

import kotlinx.coroutines.launch

class HyperBlasterSubsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr),
    View.OnClickListener {

    /**
     * Tabs in display order; an index here is also the child index and the SUBS_LIST index used
     * when buying.
     */
    private val btnsList: Array<HyperBlasterTabView>

    /**
     * Width of one tab in pixels, set to a third of the measured width on the first draw and not
     * recomputed afterwards.
     */
    var itemWidth = 0f
    /**
     * Reused box for the highlight; top and bottom are set only while it is empty, left and right
     * on every draw.
     */
    val rect: RectF
    val bgPaint: Paint
    val bgBorderPaint: Paint

    /**
     * Index of the highlighted tab, 0 to 2. A new value first ends the running slide, which snaps
     * it to its end and recolors its tabs, and only then records the old index and starts a slide
     * from it; assigning the current value does nothing.
     */
    var selectedPosition = 1
        set(value) {
            if (field != value) {
                progressAnimator?.end()
                previousPosition = field
                field = value
                startProgressAnimation()
            }
        }
    /**
     * Tab the last slide started from; equal to selectedPosition until the first change, so the
     * first color update only touches tab 1.
     */
    var previousPosition = 1
    /**
     * Highlight position in tab units, e.g. 1.5 is halfway between tabs 1 and 2; it starts on tab
     * 1 to match selectedPosition.
     */
    private var progress = 1f
    /**
     * Running slide, or null once it has ended or been cancelled.
     */
    private var progressAnimator: ValueAnimator? = null
    private val billingManager: BillingManager by lazy {
        SystemModule.billingManager
    }

    init {
        btnsList = arrayOf(
            HyperBlasterTabView(context),
            HyperBlasterTabView(context),
            HyperBlasterTabView(context)
        )

        // One params object serves all three tabs; equal weights with zero width split the row
        // into thirds.
        val btnsParams = LayoutParams(0, LayoutParams.MATCH_PARENT)
        btnsParams.gravity = Gravity.CENTER_VERTICAL
        btnsParams.weight = 0.333f
        for (view in btnsList) {
            addView(view, btnsParams)
        }

        // With previous and selected both 1, the second update in updateTextColors wins, so tab 1
        // starts in the selected colors.
        bindDefaultItems()
        updateTextColors(1f)

        // Needed so onDraw runs and paints the highlight box.
        setWillNotDraw(false)

        rect = RectF()
        bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { paint ->
            paint.color = Color.WHITE
        }
        bgBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).also { paint ->
            paint.color = getColor(R.color.colorPrimary)
            paint.strokeWidth = paint.dpF(2)
            paint.style = Paint.Style.STROKE
        }
    }

    private fun bindDefaultItems() {
        // Keeps details only for SUBS_LIST ids that are already loaded, dropping missing ones.
        val skuList = BillingManager.SUBS_LIST.mapNotNull { billingManager.skuDetailsById[it] }
        // Prices are shown only when at least three details are found; otherwise each tab gets its
        // period text and a spinner and keeps whatever price text it had.
        if (skuList.size >= 3) {
            bindItems(skuList)
        } else {
            btnsList[0].bindDefault("6", getString(R.string.price_months_6))
            btnsList[1].bindDefault("1", getString(R.string.price_month_1))
            btnsList[2].bindDefault("1", getString(R.string.price_week_1))
        }
    }

    /**
     * Picks the tab by product id (half-year to 0, month to 1, week to 2) and ignores other ids.
     * In one-row style the price and a short period suffix at 16 sp share a line; if any such text
     * measures wider than tab 0's price view, the whole binding restarts in two-row style with the
     * long period text on its own line.
     */
    fun bindItems(skuList: List<SkuDetails>, isOneRawStyle: Boolean = true) {
        val item0TextView = btnsList[0].priceView
        // Width is 0 before the first layout, so the fit check cannot work yet.
        if (item0TextView.measuredWidth == 0) {
            item0TextView.runOnDraw {
                // re-invoke this fun when measured width will be known
                bindItems(skuList, isOneRawStyle)
            }
            return
        }

        skuList.forEach { sku ->
            val currencyCode = sku.priceCurrencyCode
            when (sku.sku) {
                "blaster.hyper.week.1" -> {
                    // Micros to currency units, e.g. 1990000 micros becomes 1.99.
                    val priceText = CurrencyFormat.getFormattedCurrency(currencyCode, sku.priceAmountMicros.toDouble() / 1000000)
                    val formattedPrice = if (isOneRawStyle) {
                        TextUtils.concat(priceText, Text(getString(R.string.price_week_short)).size(16))
                            .also {
                                val priceSize = item0TextView.paint.measureText(it, 0, it.length)
                                // The return leaves bindItems itself, because forEach and also are
                                // inline, so no later product is bound in one-row style; tabs
                                // already bound are bound again by the two-row call.
                                if (priceSize > item0TextView.measuredWidth) {
                                    bindItems(skuList, false)
                                    return
                                }
                            }
                    } else {
                        TextUtils.concat(priceText, "\n", getString(R.string.price_week_long))
                    }
                    // Week price goes to the last tab.
                    btnsList[2].bind("1", getString(R.string.price_week_1), formattedPrice, isOneRawStyle)
                }
                "blaster.hyper.month.1" -> {
                    val priceText = CurrencyFormat.getFormattedCurrency(currencyCode, sku.priceAmountMicros.toDouble() / 1000000)
                    val formattedPrice = if (isOneRawStyle) {
                        TextUtils.concat(priceText, Text(getString(R.string.price_month_short)).size(16))
                            .also {
                                val priceSize = item0TextView.paint.measureText(it, 0, it.length)
                                if (priceSize > item0TextView.measuredWidth) {
                                    bindItems(skuList, false)
                                    return
                                }
                            }
                    } else {
                        TextUtils.concat(priceText, "\n", getString(R.string.price_month_long))
                    }
                    btnsList[1].bind("1", getString(R.string.price_month_1), formattedPrice, isOneRawStyle)
                }
                "blaster.hyper.halfyear.1" -> {
                    // Shown as a per-month price: 59990000 micros / 6 / 1000000 gives about 9.998
                    // before formatting.
                    val priceText = CurrencyFormat.getFormattedCurrency(currencyCode, sku.priceAmountMicros.toDouble() / 6 / 1000000)
                    val formattedPrice = if (isOneRawStyle) {
                        TextUtils.concat(priceText, Text(getString(R.string.price_month_short)).size(16))
                            .also {
                                val priceSize = item0TextView.paint.measureText(it, 0, it.length)
                                if (priceSize > item0TextView.measuredWidth) {
                                    bindItems(skuList, false)
                                    return
                                }
                            }
                    } else {
                        TextUtils.concat(priceText, "\n", getString(R.string.price_month_long))
                    }
                    // The half-year tab therefore uses the month suffixes.
                    btnsList[0].bind("6", getString(R.string.price_months_6), formattedPrice, isOneRawStyle)
                }
            }
        }
    }

    /**
     * Cross-fades two tabs for a progress of 0 to 1: the previous tab moves from selected colors
     * (buttonText text, azure spinner) to unselected ones (title, the fixed description color also
     * set in HyperBlasterTabView, title_30 spinner), and the selected tab does the reverse. At 1
     * both tabs are in their final state.
     */
    private fun updateTextColors(progress: Float) {
        (getChildAt(previousPosition) as HyperBlasterTabView).updateColor(
            ArgbEvaluatorCompat.getInstance().evaluate(progress, getColor(R.color.buttonText), getColor(R.color.title)),
            ArgbEvaluatorCompat.getInstance().evaluate(
                progress,
                getColor(R.color.buttonText),
                Color.parseColor("#8a000000")
            ),
            ArgbEvaluatorCompat.getInstance().evaluate(
                progress,
                getColor(R.color.azure),
                getColor(R.color.title_30)
            )
        )
        (getChildAt(selectedPosition) as HyperBlasterTabView).updateColor(
            ArgbEvaluatorCompat.getInstance().evaluate(progress, getColor(R.color.title), getColor(R.color.buttonText)),
            ArgbEvaluatorCompat.getInstance().evaluate(
                progress,
                Color.parseColor("#8a000000"),
                getColor(R.color.buttonText)
            ),
            ArgbEvaluatorCompat.getInstance().evaluate(
                progress,
                getColor(R.color.title_30),
                getColor(R.color.azure)
            )
        )
    }

    /**
     * Slides the highlight from previousPosition to selectedPosition over 150 ms. The animated
     * value is a tab index used for drawing, while the 0 to 1 fraction drives the colors, so a
     * jump from tab 0 to tab 2 moves the box two widths but fades the colors once.
     */
    fun startProgressAnimation() {
        // Usually already null after the setter's end(), since the end listener clears the
        // reference.
        progressAnimator?.cancel()
        logd(message = "Starting animator: From: $previousPosition to $selectedPosition")

        val animator = ValueAnimator.ofFloat(previousPosition.toFloat(), selectedPosition.toFloat())
            .apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 150
                addUpdateListener { animation ->
                    progress = animation.animatedValue as Float
                    updateTextColors(animation.animatedFraction)
                    logd("HyperBlasterSubsView", "Progress: $progress")
                    invalidate()
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}
                    // Makes sure both tabs finish in their final colors.
                    override fun onAnimationEnd(animation: Animator?) {
                        updateTextColors(1f)
                        progressAnimator?.removeListener(this)
                        progressAnimator = null
                    }
                    // Cancel only drops the reference; the box and colors stay where the slide
                    // stopped until the next slide redraws them.
                    override fun onAnimationCancel(animation: Animator?) {
                        progressAnimator?.removeListener(this)
                        progressAnimator = null
                    }
                    override fun onAnimationRepeat(animation: Animator?) {}
                })
                start()
            }
        // Stored after start(), so the listeners above can clear it when it finishes.
        this.progressAnimator = animator
    }

    /**
     * Draws the highlight over one tab width at position progress, inset 1 dp on each side, filled
     * and then stroked with a 6 dp corner radius. E.g. a measured width of 300 px gives itemWidth
     * 100, and progress 1.5 spans 150 to 250 px minus the insets.
     */
    override fun onDraw(canvas: Canvas?) {
        if (itemWidth == 0f) itemWidth = measuredWidth / 3f
        if (rect.isEmpty) {
            rect.top = dpF(1)
            rect.bottom = measuredHeight - dpF(1)
        }
        rect.left = progress * itemWidth + dpF(1)
        rect.right = (progress + 1) * itemWidth - dpF(1)
        canvas?.apply {
            drawRoundRect(rect, dpF(6), dpF(6), bgPaint)
            drawRoundRect(rect, dpF(6), dpF(6), bgBorderPaint)
        }
    }

    /**
     * Tabs use this view as their listener, and their child index is the tab index. A tap on the
     * selected tab buys it; a tap on any other tab moves the selection and starts its slide.
     */
    override fun onClick(v: View?) {
        val index = indexOfChild(v)
        if (selectedPosition == index) buySubscription()
        else selectedPosition = index
    }

    /**
     * Works only when the context leads to an activity, which runs both the purchase and the
     * reload.
     */
    fun buySubscription() {
        val ctx = context.activity()
        if (ctx != null)
            // The tab's subscription (SUBS_LIST has the tabs' order). When its details are not
            // loaded yet, the subscriptions are reloaded instead, and any failure of that load is
            // ignored.
            billingManager.skuDetailsById[BillingManager.SUBS_LIST[selectedPosition]]?.let { ctx.buySubscription(it) }
            ?: ctx.launch(ctx.coroutineContext + ctx.billingExceptionsHandler) {
                try {
                    ctx.loadSubscriptions()
                } catch (e: Throwable) {
                }
            }
    }

    /**
     * One tab: a centered column with the period number, its description, the price and a small
     * spinner pulled up 24 dp into the price area while prices load. It is an inner class so it
     * can register the outer view as its click listener.
     */
    inner class HyperBlasterTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

        val periodView: AppCompatTextView
        val periodDescView: AppCompatTextView
        val priceView: AppCompatTextView
        val progressBar: ProgressBar

        init {
            periodView = AppCompatTextView(context).apply {
                setTextColor(getColor(R.color.title))
                // Custom fonts are skipped in the layout editor preview.
                if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
                textSize = 40f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }

            periodDescView = AppCompatTextView(context).apply {
                setTextColor(Color.parseColor("#8a000000"))
                if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
                textSize = 16f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setPadding(0, dp(2), 0, dp(2))
            }

            priceView = AppCompatTextView(context).apply {
                setTextColor(getColor(R.color.title))
                if (!isInEditMode) typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
                textSize = 20f
                // Negative spacing tightens the two-row price text.
                setLineSpacing(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        -2f,
                        context.resources.displayMetrics
                    ), 1f
                )
                gravity = Gravity.CENTER
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
            }

            // The themed wrapper styles the spinner; its tint is then set to title_30, the
            // unselected spinner color.
            progressBar = ProgressBar(ContextThemeWrapper(context, R.style.AppBluePrimary)).apply {
                indeterminateTintList = ColorStateList.valueOf(getColor(R.color.title_30))
            }

            setOnClickListener(this@HyperBlasterSubsView)
            addView(
                LinearLayout(context).apply {
                    vertical()
                    clipChildren = false

                    val periodParams = android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    // Negative top margins overlap the rows to tighten the stack; clipping is
                    // turned off so the overlapping views are not cut.
                    periodParams.topMargin = -periodParams.dp(4)
                    addView(periodView, periodParams)

                    val periodDescParams = android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    periodDescParams.topMargin = -periodDescParams.dp(8)
                    addView(periodDescView, periodDescParams)

                    addView(priceView, android.widget.LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

                    val progressBarParams = android.widget.LinearLayout.LayoutParams(dp(19), dp(19))
                    progressBarParams.topMargin = -progressBarParams.dp(24)
                    addView(progressBar, progressBarParams)

                    gravity = Gravity.CENTER_HORIZONTAL
                },
                android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).also {
                    it.gravity = Gravity.CENTER
                    it.topMargin = it.dp(11)
                }
            )
        }

        /**
         * One-row style uses a 40 sp period and 20 sp price; two-row style shrinks them to 30 and
         * 16 sp and pulls the period up 7 dp instead of 4 to make room for the extra line. Hides
         * the spinner, so later color updates no longer tint it.
         */
        fun bind(period: String, periodDesc: String, price: CharSequence, isOneRawStyle: Boolean) {
            if (isOneRawStyle) {
                periodView.textSize = 40f
                priceView.textSize = 20f
                (periodView.layoutParams as MarginLayoutParams).topMargin = -dp(4)
            } else {
                periodView.textSize = 30f
                priceView.textSize = 16f
                (periodView.layoutParams as MarginLayoutParams).topMargin = -dp(7)
            }

            periodView.text = period
            periodDescView.text = periodDesc
            priceView.text = price
            progressBar.visibility = View.GONE
        }

        /**
         * Placeholder shown before details load: period text only, spinner visible, price left
         * unchanged.
         */
        fun bindDefault(period: String, periodDesc: String) {
            periodView.text = period
            periodDescView.text = periodDesc
            progressBar.visibility = View.VISIBLE
        }

        /**
         * The price shares the title color; the spinner is tinted only while visible.
         */
        fun updateColor(titleColor: Int, descColor: Int, progressBarColor: Int) {
            periodView.setTextColor(titleColor)
            periodDescView.setTextColor(descColor)
            priceView.setTextColor(titleColor)
            if (progressBar.visibility == View.VISIBLE) {
                progressBar.indeterminateTintList = ColorStateList.valueOf(progressBarColor)
            }
        }

    }

}
