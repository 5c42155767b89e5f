/*
 * Draws thin alignment guides over an editor canvas while a sticker is dragged, and fades itself
 * in and out. move() takes the sticker's bounds, compares its center with the canvas center on
 * each axis, and turns the matching center guide on, off or bold. It gives one haptic tap each
 * time a center is snapped. onMeasure() must run before move() is useful, because it lays out
 * every guide from the measured size. show() and hide() share one animatorSet and also fade an
 * optional companion view set through setHideView().
 */
package cool.blaster.ui.editor.widget

import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.View

import cool.blaster.app.AnimationController
import cool.blaster.app.Layer
import cool.blaster.ui.editor.layer.MoveStickerLayer

import kotlin.math.pow
import kotlin.math.sqrt

class LinesAligningView(context: Context, private val callback: MoveStickerLayer.Callback) : View(context) {
    private val canvasRect = RectFix()
    private val verticalLeftLine = RectFix()
    private val verticalRightLine = RectFix()
    private val verticalCenterLine = RectFix()
    private val horizontalTopLine = RectFix()
    private val horizontalBottomLine = RectFix()
    private val horizontalCenterLine = RectFix()
    /**
     * Each flag is set when its axis first enters the snap range and cleared when the axis leaves
     * it, so haptics fire once per snap rather than on every move.
     */
    private var rotateVibrate = false
    private var verticalCenterVibrate = false
    private var horizontalCenterVibrate = false

    /**
     * Companion view faded alongside this one, unless the callback reports pin-to-time as active,
     * in which case it is kept GONE.
     */
    private var hideView: View? = null
    private var animatorSet: AnimatorSet? = null

    /**
     * Returning false lets alpha fades draw directly without an offscreen layer, since the guides
     * do not overlap.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        // Starts fully transparent, so the first show() is not skipped by its "already visible"
        // check.
        alpha = 0f
    }

    /**
     * Only guides flagged with isDraw are painted, all with the shared light-blue paint.
     */
    override fun onDraw(canvas: Canvas) {
        if (verticalLeftLine.isDraw) {
            canvas.drawRect(verticalLeftLine, linePaint)
        }
        if (verticalCenterLine.isDraw) {
            canvas.drawRect(verticalCenterLine, linePaint)
        }
        if (verticalRightLine.isDraw) {
            canvas.drawRect(verticalRightLine, linePaint)
        }
        if (horizontalTopLine.isDraw) {
            canvas.drawRect(horizontalTopLine, linePaint)
        }
        if (horizontalCenterLine.isDraw) {
            canvas.drawRect(horizontalCenterLine, linePaint)
        }
        if (horizontalBottomLine.isDraw) {
            canvas.drawRect(horizontalBottomLine, linePaint)
        }
    }

    /**
     * Counts every move() call; only every 15th call does any work.
     */
    private var moveIndex = 0
    /**
     * Throttled: calls 1 to 14 return at once and call 15 evaluates. For each axis, a center
     * distance within lineMargin shows the guide. Within lineMinDistance the guide is also drawn
     * bold at 2 × lineWidth (about 2dp) instead of lineWidth (about 1dp). For example, a 10dp
     * offset gives a thin line, and a 1dp offset gives a bold line plus one tap.
     */
    fun move(stickerRect: RectF) {
        moveIndex++
        if (moveIndex % 15 != 0) {
            return
        }
        // Copies the sticker bounds so the RectF distance helpers can be used on them.
        val componentRect = RectFix(stickerRect)
        val distanceX = verticalCenterLine.distanceX(componentRect)
        if (lineMargin >= distanceX) {
            verticalCenterLine.enableDraw()
            if (lineMinDistance >= distanceX) {
                verticalCenterLine.set(
                        canvasRect.centerX() - lineWidthBoldCenter,
                        0f,
                        canvasRect.centerX() + lineWidthBoldCenter,
                        canvasRect.height())
                if (!verticalCenterVibrate) {
                    verticalCenterVibrate = true
                    hapticFeedback()
                }
            } else {
                // Leaving the snap zone but staying in range re-arms the haptic and restores the
                // thin width.
                verticalCenterVibrate = false
                verticalCenterLine.set(
                        canvasRect.centerX() - lineWidthCenter,
                        0f,
                        canvasRect.centerX() + lineWidthCenter,
                        canvasRect.height())
            }
        } else {
            verticalCenterVibrate = false
            verticalCenterLine.disableDraw()
        }

        val distanceY = horizontalCenterLine.distanceY(componentRect)
        if (lineMargin >= distanceY) {
            horizontalCenterLine.enableDraw()
            if (lineMinDistance >= distanceY) {
                horizontalCenterLine.set(
                        0f,
                        canvasRect.centerY() - lineWidthBoldCenter,
                        canvasRect.width(),
                        canvasRect.centerY() + lineWidthBoldCenter)
                if (!horizontalCenterVibrate) {
                    horizontalCenterVibrate = true
                    hapticFeedback()
                }
            } else {
                horizontalCenterVibrate = false
                horizontalCenterLine.set(
                        0f,
                        canvasRect.centerY() - lineWidthCenter,
                        canvasRect.width(),
                        canvasRect.centerY() + lineWidthCenter)
            }
        } else {
            horizontalCenterVibrate = false
            horizontalCenterLine.disableDraw()
        }
        // Redraws even when nothing changed, so a disabled guide disappears.
        invalidate()
    }

    fun rotate(stickerRect: RectF, angle: Float) {
    }

    /**
     * Cancels any running fade first so two animations never fight over alpha. It returns early if
     * already fully hidden. On completion the view becomes GONE so it stops drawing and receiving
     * layout.
     */
    fun hide() {
        if (animatorSet != null) {
            animatorSet!!.cancel()
            animatorSet = null
        }
        if (visibility == GONE && alpha == 0f) {
            return
        }
        val controller = AnimationController.newInstance(true)
        if (callback.isActivePinToTime()) {
            hideView?.visibility = GONE
        } else {
            hideView?.visibility = VISIBLE
            hideView?.alpha = 1f
            controller.alpha(hideView, 0f, true)
        }
        // Keeps the running set so a later show() or hide() can cancel it; the end block clears it
        // again.
        animatorSet = controller.alpha(this, 0f, true)
                .setDuration(180L)
                .start {
                    animatorSet = null
                    visibility = GONE
                }
    }

    /**
     * Mirrors hide(). The view is made VISIBLE before the fade-in starts, because animating alpha
     * on a GONE view would show nothing.
     */
    fun show() {
        if (animatorSet != null) {
            animatorSet!!.cancel()
            animatorSet = null
        }
        if (visibility == VISIBLE && alpha == 1f) {
            return
        }
        visibility = VISIBLE
        val controller = AnimationController.newInstance(true)
        if (callback.isActivePinToTime()) {
            hideView?.visibility = GONE
        } else {
            hideView?.visibility = VISIBLE
            hideView?.alpha = 0f
            controller.alpha(hideView, 1f, true)
        }
        animatorSet = controller.alpha(this, 1f, false)
                .setDuration(180L)
                .start {
                    animatorSet = null
                    // Re-lays out the companion view once it is fully faded in.
                    hideView?.requestLayout()
                }
    }

    /**
     * Only taps when fully shown, so snaps during a fade in or out are silent. The flag makes the
     * tap ignore the user's global haptic setting.
     */
    private fun hapticFeedback() {
        if (alpha == 1f && visibility == VISIBLE) {
            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
        }
    }

    /**
     * Recomputes every guide from the new size. For example, a width of 1080 puts the vertical
     * center line around x = 540. The center guides are reset to thin width here.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        canvasRect.set(0F, 0F, measuredWidth.toFloat(), measuredHeight.toFloat())

        verticalLeftLine.set(
                lineMargin - lineWidthCenter,
                0f,
                lineMargin + lineWidthCenter,
                canvasRect.height())
        verticalRightLine.set(
                canvasRect.width() - (lineMargin - lineWidthCenter),
                0f,
                canvasRect.width() - (lineMargin + lineWidthCenter),
                canvasRect.height())
        verticalCenterLine.set(
                canvasRect.centerX() - lineWidthCenter,
                0f,
                canvasRect.centerX() + lineWidthCenter,
                canvasRect.height())

        horizontalTopLine.set(
                0f,
                lineMargin - lineWidthCenter,
                canvasRect.width(),
                lineMargin + lineWidthCenter)
        horizontalBottomLine.set(
                0f,
                canvasRect.height() - (lineMargin - lineWidthCenter),
                canvasRect.width(),
                canvasRect.height() - (lineMargin + lineWidthCenter))
        horizontalCenterLine.set(
                0f,
                canvasRect.centerY() - lineWidthCenter,
                canvasRect.width(),
                canvasRect.centerY() + lineWidthCenter)
    }

    fun setHideView(hideView: View?) {
        this.hideView = hideView
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops a pending fade when the view leaves the window, so its end block does not run on a
        // detached view.
        animatorSet?.cancel()
        animatorSet = null
    }

    /**
     * A RectF that also carries whether it should be drawn. set() keeps the bounds and the or*
     * copies equal, and it leaves isDraw untouched.
     */
    class RectFix : RectF {
        private var orLeft = 0f
        private var orTop = 0f
        private var orRight = 0f
        private var orBottom = 0f
        var isDraw = false

        constructor() : super()

        constructor(rect: RectF) : super(rect) {
            orLeft = rect.left
            orTop = rect.top
            orRight = rect.right
            orBottom = rect.bottom
        }

        override fun set(left: Float, top: Float, right: Float, bottom: Float) {
            orLeft = left
            this.left = left
            orTop = top
            this.top = top
            orRight = right
            this.right = right
            orBottom = bottom
            this.bottom = bottom
        }

        fun enableDraw() {
            isDraw = true
        }

        fun disableDraw() {
            isDraw = false
        }

        /**
         * Square root of a square, which gives the absolute horizontal gap between the two
         * centers. For example, centers at 540 and 528 give 12.
         */
        fun distanceX(rect: RectF): Float {
            return sqrt((centerX().toDouble() - rect.centerX()).pow(2)).toFloat()
        }

        fun distanceY(rect: RectF): Float {
            return sqrt((centerY().toDouble() - rect.centerY()).pow(2)).toFloat()
        }
    }

    companion object {
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#aed7ff")
        }

        /**
         * Pixel sizes come from Layer's dp helpers and are computed once for all instances.
         */
        private val lineWidth = Layer.dpFloat(1F)
        private val lineWidthCenter = lineWidth / 2F
        private val lineMargin = Layer.dpFloat(22F)
        private val lineMinDistance = Layer.dp(2F)
        /**
         * The bold half-width equals the full line width, so a snapped guide is twice as thick.
         */
        private val lineWidthBoldCenter = lineWidth
    }
}
