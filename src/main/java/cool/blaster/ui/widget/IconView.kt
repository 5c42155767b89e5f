package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

/**
 * Tappable icon: the image is centred inside the view without scaling up.
 */
open class IconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    init {
        scaleType = ScaleType.CENTER_INSIDE
    }
}
