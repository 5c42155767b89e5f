/*
 * The cursor drawable is set once, at construction, and only on Android Q or later; older versions
 * keep the platform cursor.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatEditText
import cool.blaster.util.dpF

/**
 * EditText whose cursor is a 2dp bar in the theme's accent colour.
 */
open class EditTextBoldCursor @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val accent = TypedValue()
            // With resolveRefs set to true, data holds the final colour value, which setColor uses
            // directly.
            context.theme.resolveAttribute(android.R.attr.colorAccent, accent, true)
            textCursorDrawable = GradientDrawable().apply {
                setColor(accent.data)
                // The width is 2dp, truncated to whole pixels; a height of 0 gives the drawable no
                // intrinsic height.
                setSize(dpF(2).toInt(), 0)
            }
        }
    }
}
