/*
 * Draws a circular capture button and turns touches into photo or video actions for an
 * OnButtonListener. onTouchEvent sets isDown and calls down() on both press and release. In video
 * mode down() queues a runnable that starts recording if the finger is still held, grows the
 * button through toggleActive and runs a timer animation whose updates reach progress through
 * animationProgress. onDraw picks the idle or recording look from progress and scales everything
 * by customScale. The recording state ends when the timer finishes or on release, and reset()
 * returns the button to idle from outside.
 */
package cool.blaster.ui.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.util.*

class RecordButton @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), AnimationController.ProgressAnimation {

	// Length in milliseconds of the timer animation in startTimer; when it ends, the recording is
	// finished and onFinishVideoRecord is sent.
	var progressDuration: Long = 30_000

	// True makes down() run the hold-to-record flow; false makes a release fire onCapturePicker
	// instead.
	var isVideo = true

	// Time of the last accepted action, used by the 60 ms repeat guard in down(); -1 keeps the
	// first touch from being blocked.
	private var lastTime: Long = -1

	// Idle outer ring: a 4 dp white stroke with a shadow.
	private val progressBgPaintNormal =
		Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = getColor(R.color.white)
			style = Paint.Style.STROKE
			strokeWidth = dpF(4)
			setShadow(7f, 0f, 0f, getColor(R.color.black20))
		}

	private val buttonPaintNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.gray_20)
	}

	// Recording-state track under the progress arc, with the same 4 dp width as the arc.
	private val progressBgPaintActive =
		Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = getColor(R.color.white50)
			style = Paint.Style.STROKE
			strokeWidth = dpF(4)
		}

	// 6 dp ring that separates the track from the white disk in the recording look.
	private val buttonSpacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.gray_10)
		style = Paint.Style.STROKE
		strokeWidth = dpF(6)
	}

	private val buttonActiveBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.black10)
		style = Paint.Style.STROKE
		strokeWidth = dpF(1)
	}

	private val buttonPaintActive = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.white)
	}

	private val squarePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.red5)
	}

	private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = getColor(R.color.colorPrimary)
		style = Paint.Style.STROKE
		strokeWidth = dpF(4)
		strokeCap = Paint.Cap.ROUND
	}

	var buttonListener: OnButtonListener? = null
	// Fraction 0..1 of the recording timer; any value above zero switches onDraw to the recording
	// look, and the arc sweeps 360 * progress degrees.
	var progress = 0f
		set(value) {
			postInvalidate()
			field = value
		}

	// Current timer animation; it is cancelled before a new one starts and on every stop path, so
	// an old timer does not keep driving progress.
	private var progressAnimationSet: AnimatorSet? = null

	private var durationTouch = 0L

	// Animation started by clickAnim, kept so that a repeated call can cancel the step that is
	// still running.
	private var lastAnimatorSet: AnimatorSet? = null

	// Whether a finger is currently down; onTouchEvent uses it to ignore a second down or a second
	// up.
	private var isDown = false

	// Set when the delayed runnable starts a recording and cleared on every stop path; while it is
	// true, the repeat guard in down() is bypassed.
	private var isRecording = false

	init {
		enableHardwareAcceleration(this)
	}

	companion object {
		/**
		 * Ширина и высота для кнопки
		 */
		private val size = dp(94)
		/**
		 * Resting scale of the whole drawing and the lower end of the range that toggleActive
		 * animates toward 1f.
		 */
		private val defaultScale = 0.68085104f
		private val startAngle = -90f
		/**
		 * Inset of the red square on each side; in the 94 dp view it leaves a 24 dp square before
		 * scaling.
		 */
		private val squareMargin = dpF(35)
		private val squareRadius = dpF(3)
		private val progressPadding = dpF(4)
	}

	/**
	 * Отступ в половину ширины обводки позволит дорисовать кольцо равное ширине прогресбара
	 */
	private val progressWidthCenterNormal = progressBgPaintNormal.strokeWidth / 2

	private val progressWidthCenterActive = progressWidthCenterNormal

	// Center of the spacer ring: the 4 dp track plus half of the 6 dp stroke gives 7 dp, so the
	// ring spans 4 to 10 dp and touches the track.
	private val buttonSpaceCenter = progressBgPaintActive.strokeWidth + (buttonSpacePaint.strokeWidth / 2)

	// 10 dp, just outside the spacer ring; the 1 dp border is centered here.
	private val buttonActiveBorderCenter = progressBgPaintActive.strokeWidth + buttonSpacePaint.strokeWidth

	// 11 dp inset for the white disk, which leaves room for the border.
	private val buttonActiveMargin = buttonActiveBorderCenter + dpF(1)

	// Canvas scale applied around the center in onDraw and animated by toggleActive; the setter
	// requests a redraw.
	private var customScale = defaultScale
		set(value) {
			postInvalidate()
			field = value
		}

	// Ignores the parent's constraints and always measures size by size.
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(
			MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
		)
	}

	override fun onDraw(canvas: Canvas) {
		// Scaling around the center shrinks every layer evenly, so the insets below are in
		// unscaled view pixels.
		canvas.scale(customScale, customScale, measuredWidth / 2f, measuredHeight / 2f)
		// Recording look: track, spacer, border, white disk and red square, with the arc drawn
		// last so it sits on top of the track.
		if (progress > 0) {
			canvas.drawOval(
				progressWidthCenterActive,
				progressWidthCenterActive,
				measuredWidth - progressWidthCenterActive,
				measuredHeight - progressWidthCenterActive,
				progressBgPaintActive
			)
			canvas.drawOval(
				buttonSpaceCenter,
				buttonSpaceCenter, measuredWidth - buttonSpaceCenter,
				measuredHeight - buttonSpaceCenter,
				buttonSpacePaint
			)
			canvas.drawOval(
				buttonActiveBorderCenter,
				buttonActiveBorderCenter,
				measuredWidth - buttonActiveBorderCenter,
				measuredHeight - buttonActiveBorderCenter,
				buttonActiveBorderPaint
			)
			canvas.drawOval(
				buttonActiveMargin,
				buttonActiveMargin,
				measuredWidth - buttonActiveMargin,
				measuredHeight - buttonActiveMargin,
				buttonPaintActive
			)
			canvas.drawRoundRect(
				squareMargin,
				squareMargin,
				measuredWidth - squareMargin,
				measuredHeight - squareMargin,
				squareRadius,
				squareRadius,
				squarePaint
			)

			// Starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 gives a 90
			// degree arc that ends at the right.
			canvas.drawArc(
				progressWidthCenterActive,
				progressWidthCenterActive,
				measuredWidth - progressWidthCenterActive,
				measuredHeight - progressWidthCenterActive,
				startAngle,
				360 * progress,
				false,
				progressPaint
			)
		} else {
			// Idle look: the 2 dp inset keeps the 4 dp stroke fully inside the view.
			canvas.drawOval(
				progressWidthCenterNormal,
				progressWidthCenterNormal,
				measuredWidth - progressWidthCenterNormal,
				measuredHeight - progressWidthCenterNormal,
				progressBgPaintNormal
			)

			// The gray disk is inset by the ring width, so it fills the ring up to its inner edge.
			canvas.drawOval(
				progressPadding,
				progressPadding,
				measuredWidth - progressPadding,
				measuredHeight - progressPadding,
				buttonPaintNormal
			)
		}
	}

	// Chains two 100 ms AnimationController.scale steps on this view, first to defaultScale and
	// then to 1f, and clears lastAnimatorSet when the second step ends; a new call cancels
	// whichever step is running.
	fun clickAnim() {
		lastAnimatorSet?.cancel()
		lastAnimatorSet = AnimationController.newInstance()
			.setDuration(100)
			.scale(this, defaultScale)
			.start {
				lastAnimatorSet = AnimationController.newInstance()
					.setDuration(100)
					.scale(this, 1f)
					.start {
						lastAnimatorSet = null
					}
			}
	}

	/**
	 * Получить колличество отступа сверху для [RecordButton]
	 */
	private fun containerHeight(): Int {
		return (parent.parent.parent.parent as FrameLayout).measuredHeight - size
	}

	private var runnable: Runnable? = null

	// Shared handler for press and release; the two are told apart by isDown, which onTouchEvent
	// sets before calling.
	private fun down() {
		/**
		 * Проверка на многократные вызовы
		 */
		if (!isRecording && 60 >= System.currentTimeMillis() - lastTime) {
			return
		}

		if (isVideo) {
			// Cancelling the pending runnable lets the latest press or release decide the outcome.
			runnable?.cancel()
			runnable = null

			lastTime = System.currentTimeMillis()
			// Runs after the 40L delay given to postUI: a finger still down with no recording
			// starts one; in any other case, such as a release during recording, it clears the
			// recording state and the timer without calling the listener.
			runnable = Runnable {
				if (isDown && !isRecording) {
					isRecording = true
					buttonListener?.onStartVideoRecord()
					durationTouch = System.currentTimeMillis()
					toggleActive(true)
					startTimer()
				} else {
					isRecording = false
					toggleActive(false)
					progressAnimationSet?.cancel()
					progressAnimationSet = null
					progress = 0f
				}
			}
			postUI(runnable!!, 40L)
		} else if (!isDown) {
			lastTime = System.currentTimeMillis()
			buttonListener?.onCapturePicker()
		}
	}

	/**
	 * Отменить запись и сбросить состояние кнопки
	 */
	fun reset() {
		isRecording = false
		toggleActive(false)
		progressAnimationSet?.cancel()
		progressAnimationSet = null
		progress = 0f
	}

	// Runs a 150 ms animation whose progress adapter writes customScale; the inactive case passes
	// 1 - value to rangeFloat, so the same forward animation moves the scale the opposite way.
	private fun toggleActive(active: Boolean) {
		AnimationController.newInstance()
			.progress(object : AnimationController.ProgressAnimation {
				override var animationProgress: Float
					get() = customScale
					set(value) {
					customScale = if (active)
						rangeFloat(defaultScale, 1f, value)
					else
						rangeFloat(defaultScale, 1f, 1f - value)
				}
			})
			.setDuration(150)
			.start()
	}

	// Drives progress through this view's animationProgress over progressDuration; the end
	// callback finishes the recording, notifies onFinishVideoRecord and resets, and setting
	// lastTime lets the repeat guard drop a touch that arrives within 60 ms.
	private fun startTimer() {
		progressAnimationSet?.cancel()
		progressAnimationSet = AnimationController.newInstance()
			.progress(this)
			.setDuration(progressDuration)
			.start {
				logd("On timer end")
				runnable?.cancel()
				runnable = null
				lastTime = System.currentTimeMillis()
				isRecording = false
				buttonListener?.onFinishVideoRecord()
				toggleActive(false)
				progressAnimationSet?.cancel()
				progressAnimationSet = null
				progress = 0f
			}
	}

	// ProgressAnimation hook used by startTimer; it maps straight onto progress, whose setter
	// requests a redraw.
	override var animationProgress: Float
		get() = progress
		set(value) {
			progress = value
		}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Extra fingers count as the same press; isDown lets only the first down and the first up
		// through, and every event is consumed.
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
				if (isDown) {
					return true
				}
				isDown = true
				down()
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
			MotionEvent.ACTION_POINTER_UP -> {
				if (!isDown) {
					return true
				}
				isDown = false
				down()
			}
		}
		return true
	}

	interface OnButtonListener {
		fun onCapturePicker()
		fun onStartVideoRecord()
		fun onFinishVideoRecord()
	}
}
