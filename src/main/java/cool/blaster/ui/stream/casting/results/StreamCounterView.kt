/*
 * Shows a two-line counter, a small title above a larger subtitle, inside a padded, rounded
 * background. The two text lines can come from XML attributes or be set later through title and
 * subtitle. Each setter keeps its property in sync with the text view it mirrors.
 */
package cool.blaster.ui.stream.casting.results

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.use

class StreamCounterView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attributeSet, defStyleAttr) {
    /**
     * Font loading is skipped in the layout editor preview (isInEditMode), so the view can still
     * render there.
     */
    private val titleView = AppCompatTextView(context).apply {
        textSize = 13F
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setTextColor(getColor(R.color.white80))
    }

    private val subtitleView = AppCompatTextView(context).apply {
        textSize = 22F
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setTextColor(getColor(R.color.white))
    }

    /**
     * Setting null clears the shown text, and the backing field keeps the last value assigned.
     */
    var title: String? = null
        set(value) {
            field = value
            titleView.text = value
        }

    var subtitle: String? = null
        set(value) {
            field = value
            subtitleView.text = value
        }

    init {
        // Assigning through the properties runs their setters, so text given in XML reaches the
        // child views. This works because the titleView and subtitleView initializers above run
        // before this init block, in declaration order.
        attributeSet?.use(context, cool.blaster.app.R.styleable.StreamCounterView, defStyleAttr) {
            // Attribute indices within the StreamCounterView styleable
            title = getString(1)
            subtitle = getString(0)
        }

        setBackgroundResource(R.drawable.bg_stream_results_counter)
        setPadding(dp(16), dp(12), dp(16), dp(12))

        // The title is added first so it sits on top, and the subtitle is pushed 4dp below it by
        // topMargin.
        vertical()
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(
            subtitleView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,).apply {
                topMargin = dp(4)
            }
        )
    }
}
