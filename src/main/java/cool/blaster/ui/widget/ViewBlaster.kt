/*
 * A View that reports no overlapping rendering, so Android can apply alpha directly without an
 * offscreen layer; subclasses inherit this.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class ViewBlaster @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
