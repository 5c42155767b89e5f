package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

/**
 * Platform FrameLayout with LayoutParams constructors that take gravity and margins at once.
 */
open class FrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : android.widget.FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Three Ints select gravity, six Ints select margins only, and seven select gravity plus
     * margins (left, top, right, bottom).
     */
    open class LayoutParams : android.widget.FrameLayout.LayoutParams {

        companion object {
            const val MATCH_PARENT = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            const val WRAP_CONTENT = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        }

        constructor(width: Int, height: Int) : super(width, height)

        constructor(width: Int, height: Int, gravity: Int) : super(width, height, gravity)

        constructor(width: Int, height: Int, leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0) : super(
            width,
            height
        ) {
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        }

        constructor(
            width: Int,
            height: Int,
            gravity: Int,
            leftMargin: Int = 0,
            topMargin: Int = 0,
            rightMargin: Int = 0,
            bottomMargin: Int = 0
        ) : super(
            width,
            height,
            gravity
        ) {
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        }
    }
}
