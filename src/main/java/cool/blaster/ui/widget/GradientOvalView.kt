/*
 * Draws a small gradient-filled disc with a white ring around it that can grow in from nothing or
 * shrink away. setColors builds the disc's shader, and toggleState sets borderScale or animates
 * it. onDraw scales only the ring by borderScale about the view's centre, so the disc never
 * changes size. All sizes are fixed dp values shared by every instance.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.withScale
import androidx.core.graphics.withTranslation
import cool.blaster.app.AnimationController
import cool.blaster.util.dpF

class GradientOvalView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

	private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private var borderScale = 0f

	fun setColors(startColor: Int, endColor: Int) {
		// The gradient runs from (0,0) to (size,size) in the disc's translated space, so it spans
		// the 20 dp disc corner to corner. Until this runs, the paint has no shader.
		gradientPaint.shader = LinearGradient(
			0f, 0f, size, size, startColor, endColor, Shader.TileMode.MIRROR
		)
		postInvalidate()
	}

	override fun hasOverlappingRendering() = false

	init {
		layoutParams = ViewGroup.LayoutParams(
			viewSize.toInt(), viewSize.toInt()
		)
		gradientPaint.isDither = true
	}

	override fun onDraw(canvas: Canvas) {
		canvas.withScale(
			borderScale, borderScale, viewSize / 2f, viewSize / 2f
		) {
			// The ring's box starts 5 dp in and is 28 dp wide, so its centre is at 19 dp. That
			// matches the view's 38 dp centre and the disc's 9 + 10 dp.
			translate(marginBorder, marginBorder)
			drawCircle(
				centerBorderSize,
				centerBorderSize,
				centerBorderSize,
				ovalBorder
			)
		}
		canvas.withTranslation(
			margin, margin
		) {
			drawCircle(
				centerSize,
				centerSize,
				centerSize,
				gradientPaint
			)
		}
	}

	fun toggleState(
		shown: Boolean, withAnimate: Boolean
	) {
		if (!withAnimate) {
			borderScale = if (shown) 1f else 0f
			postInvalidate()
		} else {
			val animatorSet = AnimationController.newInstance()
			val animation = object : AnimationController.ProgressAnimation {
				override var animationProgress: Float
					get() = borderScale
					set(value) {
						borderScale = value
						postInvalidate()
					}
			}
			if (shown) {
				animatorSet.progress(animation)
			} else {
				animatorSet.progressReverse(animation)
			}
			animatorSet.setDuration(120).start()
		}
	}

	companion object {
		private val viewSize = dpF(38)
		private val size = dpF(20)
		private val centerSize = size / 2f
		private val margin = dpF(9)
		private val borderSize = dpF(28)
		private val centerBorderSize = borderSize / 2f
		private val marginBorder = dpF(5)

		private val ovalBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.STROKE
			color = Color.WHITE
			strokeWidth = this@Companion.dpF(2)
		}
	}

}
