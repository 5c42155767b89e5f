/*
 * A RecyclerView whose top and bottom fading edges can each be turned off from XML. A disabled
 * edge reports a strength of zero, so the framework draws no fade on that side.
 */
package cool.blaster.ui.common.list

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.util.use

class RecyclerViewFadingEdge @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var isFadingEdgeTopEnabled = true
    private var isFadingEdgeBottomEnabled = true

    init {
        // Both flags default to true, so a view with no attributes fades like a plain
        // RecyclerView.
        attrs?.use(context, R.styleable.RecyclerViewFadingEdge, defStyleAttr) {
            isFadingEdgeTopEnabled = getBoolean(R.styleable.RecyclerViewFadingEdge_fadingEdgeTopEnabled, true)
            isFadingEdgeBottomEnabled = getBoolean(R.styleable.RecyclerViewFadingEdge_fadingEdgeBottomEnabled, true)
        }
    }

    override fun getTopFadingEdgeStrength(): Float {
        return if (isFadingEdgeTopEnabled) super.getTopFadingEdgeStrength() else 0f
    }

    override fun getBottomFadingEdgeStrength(): Float {
        return if (isFadingEdgeBottomEnabled) super.getBottomFadingEdgeStrength() else 0f
    }

}
