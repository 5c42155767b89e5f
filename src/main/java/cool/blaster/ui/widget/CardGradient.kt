/*
 * A centered white text label with a shadow, whose background is a gradient from GradientHelper
 * picked by index. Blank text hides the view, and an index outside 1 to the number of gradients
 * clears the background.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.setShadow

class CardGradient @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        // Each instance gets a fresh view id.
        id = View.generateViewId()
        gravity = Gravity.CENTER
        // This setter takes sp units.
        textSize = 25f
        setTextColor(cool.blaster.util.getColor(R.color.white))
        val padding = dp(35)
        setPadding(padding, padding, padding, padding)
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
        }
        setShadow(1f, 0f, dpF(1f), cool.blaster.util.getColor(R.color.black30))
    }

    fun setTextAndColor(text: String?, index: Int) {
        if (text.isNullOrBlank()) {
            // Hiding leaves the previous text and background in place.
            visibility = GONE
        } else {
            visibility = VISIBLE
            val gradients = GradientHelper.gradients60
            // The index is 1-based: with 10 gradients, 1 through 10 select one, while 0 or 11
            // leave no background.
            background = if ((1..gradients.size).contains(index)) {
                GradientHelper.getGradient60(index)
            } else {
                null
            }
            setText(text)
        }
    }

}
