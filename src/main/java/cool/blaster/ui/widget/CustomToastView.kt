/*
 * Shows a toast-like label: white 15sp text on the bg_tab background, placed at the bottom centre
 * of this frame. Callers change only its words, through setText.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import cool.blaster.R
import cool.blaster.util.dp

class CustomToastView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
: FrameLayout(context, attrs, defStyle) {

    private val textView: TextView = TextView(context)

    init {
        textView.setBackgroundResource(R.drawable.bg_tab)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        textView.setTextColor(Color.WHITE)
        textView.setPadding(dp(18), dp(8), dp(18), dp(8))

        // The label wraps its content with bottom/centre-horizontal gravity; dp(72) is the only
        // non-zero value among the trailing arguments.
        addView(textView,
                FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                        0, 0, 0,
                        dp(72)
                )
        )
    }

    fun setText(text: String) {
        textView.text = text
    }
}
