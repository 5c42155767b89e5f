/*
 * An IconView sits above a one-line TextView inside this LinearLayout, and both are centred at
 * their wrapped size. setData fills both from resource ids, so the view holds no state of its own
 * beyond its two children.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * An icon with a short white caption under it, centred in the view.
 */
open class IconTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val iconView = IconView(context)

    private val textView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        // maxLines 1 cuts a long caption off instead of letting it grow the view's height.
        maxLines = 1
        // A shadow with a radius of 1 pixel, shifted 1 pixel down, sits behind the white text.
        setShadowLayer(1f, 0f, 1f, 0x4D000000)
    }

    init {
        vertical()
        gravity = Gravity.CENTER
        addView(iconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The text is added after the icon, so it sits below the icon in the stack.
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * This takes resource ids, not loaded drawables or strings.
     */
    fun setData(@DrawableRes icon: Int, @StringRes text: Int) {
        iconView.setImageResource(icon)
        textView.setText(text)
    }
}
