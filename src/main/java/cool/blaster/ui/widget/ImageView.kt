/*
 * An image view that plays a short shrink-and-return click animation and reports errors thrown
 * while drawing instead of letting them propagate.
 */
package cool.blaster.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import cool.blaster.app.AnimationController
import cool.blaster.util.sendThrowable

open class ImageView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : android.widget.ImageView(context, attrs, defStyle) {

	private var lastAnimatorSet: AnimatorSet? = null

	fun setScale(
		scale: Float
	) {
		super.setScaleX(scale)
		super.setScaleY(scale)
	}

	fun clickAnim() {
		// Each new click cancels the run in progress. The 60 ms step back to scale 1 is chained
		// from the block passed to start.
		lastAnimatorSet?.cancel()
		lastAnimatorSet = AnimationController.newInstance()
			.setDuration(60)
			.scale(this, 0f)
			.start {
				lastAnimatorSet = AnimationController.newInstance()
					.setDuration(60)
					.scale(this, 1f)
					.start {
						lastAnimatorSet = null
					}
			}
	}

	override fun hasOverlappingRendering() = false

	private var tmpResId = -1
	override fun setImageResource(
		resId: Int
	) {
		super.setImageResource(resId)
		tmpResId = resId
	}

	override fun onDraw(
		canvas: Canvas
	) {
		try {
			super.onDraw(canvas)
		} catch (t: Throwable) {
			// The report carries the last id given to setImageResource, or -1 if there is none.
			// The exception does not leave onDraw.
			sendThrowable(Throwable("res: $tmpResId;\nmessage: ${t.message}"))
		}
	}

}
