/*
 * Asks its parent to stop intercepting touches on every event it is offered, yet never intercepts
 * itself, so the gesture reaches its children.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class NestedScrollableHost @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		parent.requestDisallowInterceptTouchEvent(true)
		return false
	}
}
