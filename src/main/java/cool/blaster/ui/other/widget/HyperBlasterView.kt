/*
 * Builds a fixed-height row in code: a title that fills the free width and a price sized to its
 * text. The price is filled once from the billing manager's product list at construction. Later
 * refreshes happen only when updatePrice is called again from outside.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.system.SystemModule
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getString

/**
 * Settings row offering the HyperBlaster subscription with its weekly price; a tap opens the
 * subscription dialog.
 */
class HyperBlasterView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val titleView = TextView(context).apply {
        setTextColor(getColor(R.color.itemTitle))
        textSize = 16.0f
        gravity = Gravity.CENTER_VERTICAL
        // The layout editor preview skips font loading and keeps the default typeface.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        }
        text = getString(R.string.profile_banner_hyper_title)
    }

    private val priceView = TextView(context).apply {
        setTextColor(getColor(R.color.colorPrimary))
        textSize = 16.0f
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }

    init {
        setBackgroundResource(R.drawable.ripple_white_profile)
        horizontal()
        setPadding(dp(20), 0, dp(20), 0)
        // Zero width with weight 1 makes the title take all space the price leaves, so the price
        // sits at the end.
        addView(titleView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(priceView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // If the context resolves to no activity, the tap does nothing.
        setOnClickListener { context.activity()?.showHyperBlasterDialog() }
        updatePrice()
    }

    /**
     * Shows the weekly price once the store has sent the products; until then the price is empty.
     */
    fun updatePrice() {
        // This matches the exact sku string. A missing product leaves the text empty rather than
        // null.
        priceView.text = SystemModule.billingManager.skuDetailsList
            .firstOrNull { it.sku == "blaster.hyper.week.1" }?.price ?: ""
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the height is forced, to exactly 52dp. The width follows the parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(52), MeasureSpec.EXACTLY))
    }
}
