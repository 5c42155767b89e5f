/*
 * Image view that hosts the stripe drawable and ties its animation to the view's visibility. At
 * runtime it starts hidden, and showing it starts the stripes. Each size change copies the view's
 * edges into the drawable's bounds, which sets up the stripe geometry.
 */
package cool.blaster.ui.stream.base.loading

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

class StreamLoadingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
): AppCompatImageView(context, attrs, defStyleAttr) {

    private val loadingDrawable = StreamLoadingDrawable(context)

    init {
        setImageDrawable(loadingDrawable)
        // The layout editor shows the view for preview; otherwise it starts GONE, which also stops
        // the drawable.
        if (isInEditMode) {
            invalidate()
        } else {
            visibility = View.GONE
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The edges are in parent coordinates, but the resulting bounds still have width w and
        // height h.
        loadingDrawable.setBounds(left, top, right, bottom)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Checked after super, so INVISIBLE and GONE both stop the animation.
        if (this.visibility == View.VISIBLE) {
            loadingDrawable.start()
        } else {
            loadingDrawable.stop()
        }
    }

}
