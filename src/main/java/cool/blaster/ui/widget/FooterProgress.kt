package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.getColor

/**
 * List footer row with a centred 28dp spinner, shown while the next page loads.
 */
open class FooterProgress @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        val size = dp(28)
        val padding = dp(10)
        setPadding(0, padding, 0, padding)
        addView(ProgressBar(context).apply {
            setColor(getColor(R.color.colorPrimary))
            resetAnimation()
        }, LayoutParams(size, size, Gravity.CENTER))
    }
}
