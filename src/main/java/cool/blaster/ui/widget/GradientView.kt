/*
 * Fills its whole area with a diagonal gradient whose two colours are always stored with alpha
 * 153, and can cross-fade to new colours. setGradient either writes the targets at once or starts
 * an animation whose progress setter blends the colours. onDraw rebuilds the shader from the
 * current pair on every draw. Both colours start at 0, fully transparent, so nothing shows until
 * setGradient is called.
 */
package cool.blaster.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.withSave
import com.google.android.material.animation.ArgbEvaluatorCompat
import cool.blaster.app.AnimationController
import cool.blaster.util.enableHardwareAcceleration

class GradientView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyle: Int = 0
) : View(context, attrs, defStyle) {

	companion object {
		const val defaultAlpha = 153
	}

	private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private var currentStartColor = 0
	private var currentEndColor = 0

	private var animatorSet: AnimatorSet? = null

	init {
		enableHardwareAcceleration(this)
		setWillNotDraw(false)
	}

	fun setGradient(
		startColor: Int,
		endColor: Int,
		animate: Boolean
	) {
		// Cancelling first stops two animations from writing the same colour fields.
		animatorSet?.cancel()
		if (!animate) {
			// An input of 0xFFFF0000 becomes 0x99FF0000, since 153 is 0x99.
			currentStartColor = ColorUtils.setAlphaComponent(startColor, defaultAlpha)
			currentEndColor = ColorUtils.setAlphaComponent(endColor, defaultAlpha)
		} else {
			animatorSet = AnimationController.newInstance()
				.progress(object : AnimationController.ProgressAnimation {

					private var localProgress = 0f
					// These are captured when the animation object is made. A transition started
					// part-way through another continues from the blended colour then on screen,
					// not from the old target.
					private val fromStartColor = currentStartColor
					private val fromEndColor = currentEndColor

					override var animationProgress: Float
						get() = localProgress
						set(value) {
							localProgress = value

							// Each frame blends from the colour held when the transition began
							// toward the target.
							currentStartColor = ColorUtils.setAlphaComponent(
								ArgbEvaluatorCompat.getInstance().evaluate(
									localProgress,
									fromStartColor,
									startColor
								),
								defaultAlpha
							)
							currentEndColor = ColorUtils.setAlphaComponent(
								ArgbEvaluatorCompat.getInstance().evaluate(
									localProgress,
									fromEndColor,
									endColor
								),
								defaultAlpha
							)
							postInvalidate()
						}

				})
				.setDuration(160)
				.start {
					currentStartColor = ColorUtils.setAlphaComponent(startColor, defaultAlpha)
					currentEndColor = ColorUtils.setAlphaComponent(endColor, defaultAlpha)
				}
		}
		postInvalidate()
	}

	override fun hasOverlappingRendering() = false

	override fun onDraw(
		canvas: Canvas
	) = canvas.withSave {
		val width = measuredWidth.toFloat()
		val height = measuredHeight.toFloat()
		// The shader is built from the measured size each time, so a resize needs no extra step.
		gradientPaint.shader = LinearGradient(
			0f, 0f, width, height,
			currentStartColor,
			currentEndColor,
			Shader.TileMode.MIRROR
		)
		drawPaint(gradientPaint)
	}
}
