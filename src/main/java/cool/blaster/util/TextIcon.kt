/*
 * Makes a one-space string whose character an ImageSpan draws as the icon, baseline-aligned by
 * default.
 */
package cool.blaster.util

import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan

class TextIcon(icon: Drawable, verticalAlignment : Int = ImageSpan.ALIGN_BASELINE) : SpannableString(" ") {
    init {
        setSpan(ImageSpan(icon, verticalAlignment), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

}
