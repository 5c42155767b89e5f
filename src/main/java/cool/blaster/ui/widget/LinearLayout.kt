/*
 * Wraps the platform LinearLayout with shorthand orientation setters and a LayoutParams subclass
 * whose constructors set gravity, weight and margins in one call, for building layouts in code.
 * The companion constants copy the platform values, so callers can refer to this class alone. The
 * layout reports that its rendering does not overlap.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet

open class LinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : android.widget.LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        const val HORIZONTAL = android.widget.LinearLayout.HORIZONTAL
        const val VERTICAL = android.widget.LinearLayout.VERTICAL
    }

    fun vertical() {
        orientation = VERTICAL
    }

    fun horizontal() {
        orientation = HORIZONTAL
    }

    /**
     * Returning false lets the framework apply alpha to each child directly instead of first
     * drawing the layout into an offscreen buffer; children that overlap can then show through
     * each other when faded.
     */
    override fun hasOverlappingRendering() = false

    /**
     * Each constructor calls a platform super constructor and then applies gravity or margins, so
     * the result works anywhere the platform params are expected.
     */
    open class LayoutParams : android.widget.LinearLayout.LayoutParams {

        companion object {
            const val MATCH_PARENT = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            const val WRAP_CONTENT = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
        }

        constructor(width: Int, height: Int) : super(width, height)

        constructor(width: Int, height: Int, weight: Float) : super(width, height, weight)

        /**
         * A call with exactly three Int arguments resolves here rather than to the margins
         * overload, because Kotlin prefers the candidate that needs no default arguments; pass
         * margins by name to reach the other.
         */
        constructor(width: Int, height: Int, gravity: Int) : super(width, height) {
            this.gravity = gravity
        }

        /**
         * Any margin not given defaults to 0.
         */
        constructor(width: Int, height: Int, leftMargin: Int = 0, topMargin: Int = 0, rightMargin: Int = 0, bottomMargin: Int = 0) : super(
            width,
            height
        ) {
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        }

        constructor(width: Int, height: Int, gravity: Int, weight: Float) : super(width, height, weight) {
            this.gravity = gravity
        }

        constructor(
            width: Int,
            height: Int,
            weight: Float,
            leftMargin: Int = 0,
            topMargin: Int = 0,
            rightMargin: Int = 0,
            bottomMargin: Int = 0
        ) : super(
            width,
            height,
            weight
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
            height
        ) {
            // Margins are set before gravity, but the two fields are independent, so the order
            // does not change the result.
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            this.gravity = gravity
        }

        constructor(
            width: Int,
            height: Int,
            gravity: Int,
            weight: Float,
            leftMargin: Int = 0,
            topMargin: Int = 0,
            rightMargin: Int = 0,
            bottomMargin: Int = 0
        ) : super(
            width,
            height,
            weight
        ) {
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            this.gravity = gravity
        }
    }
}
