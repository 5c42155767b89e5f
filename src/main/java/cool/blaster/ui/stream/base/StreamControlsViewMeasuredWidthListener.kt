package cool.blaster.ui.stream.base

import android.view.View
import android.view.ViewTreeObserver
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.util.radius

class StreamControlsViewMeasuredWidthListener(
    private val view: View
) : ViewTreeObserver.OnGlobalLayoutListener {

    // Rounds the corners to a pill shape once the view has been measured.
    override fun onGlobalLayout() {
        // Passes where the width is still zero are ignored, and the listener stays registered
        // until the view has a real size.
        if (view.measuredWidth > 0) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            val layout = view as FrameLayout
            // Half the height makes a pill shape. For example, a view 48px tall gets a 24px
            // radius. The view must be a FrameLayout or the cast throws.
            layout.radius(layout.measuredHeight / 2F)
        }
    }

}
