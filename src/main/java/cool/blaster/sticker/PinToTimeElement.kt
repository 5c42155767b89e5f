/*
 * Base for editor elements that are shown only during a pinned span of playback time and can
 * shrink into a "trash" look. fromTime and toTime start at -1, meaning unpinned. setPinTiming sets
 * both, after which each setCurrentPosition call shows or hides the content view. prepareForTrash
 * and backToDefault share one flag, so each animation runs only when the state actually changes.
 */
package cool.blaster.sticker

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import cool.blaster.app.AnimationController
import cool.blaster.util.logd

abstract class PinToTimeElement(width: Float, height: Float) :
    AnimationElement(width, height) {

    /**
     * -1 in either bound means not pinned; isPinTime needs both bounds set.
     */
    var fromTime: Long = -1L
    var toTime: Long = -1L
    private var isPreparedForTrash = false

    var callback: Callback? = null

    fun isPinTime(): Boolean {
        return fromTime != -1L && toTime != -1L
    }

    /**
     * Inclusive range; for an unpinned element it is -1..-1.
     */
    fun getRangeTime(): LongRange = fromTime..toTime

    fun setPinTiming(fromTime: Long, toTime: Long) {
        logd(msg = "setPinTiming. from: $fromTime; to: $toTime")
        this.fromTime = fromTime
        this.toTime = toTime
    }

    fun show() {
        contentView?.visibility = View.VISIBLE
    }

    fun gone() {
        contentView?.visibility = View.GONE
    }

    /**
     * Unpinned elements keep their current visibility. With from 1000 and to 2000, the view is
     * visible for positions 990 through 2010 and gone at 989 or 2011.
     */
    fun setCurrentPosition(curPos: Long) {
        if (fromTime == -1L || toTime == -1L) return
        // tolerance around the pinned range
        val anchor = 10L
        if ((fromTime - anchor) > curPos || (toTime + anchor) < curPos) {
            gone()
        } else {
            show()
        }
    }

    /**
     * The view's matrix is copied before postScale, so the live view keeps its own transform. save
     * and restoreToCount keep the concatenated matrix from affecting later drawing on the same
     * canvas.
     */
    fun drawSticker(canvas: Canvas, scaleX: Float, scaleY: Float) {
        val saveCount = canvas.save()
        val matrix = contentView.matrix
        val tmpMatrix = Matrix(matrix)
        tmpMatrix.postScale(scaleX, scaleY, 0.5F, 0.5F)
        canvas.concat(tmpMatrix)
        contentView.draw(canvas)
        canvas.restoreToCount(saveCount)
    }

    /**
     * The flag makes repeated calls start the shrink and fade only once. The end block sets the
     * target scale and alpha directly on the view.
     */
    fun prepareForTrash() {
        if (isPreparedForTrash) return

        isPreparedForTrash = true
        AnimationController.newInstance(true)
            .scale(
                view = contentView,
                scale = 0.6F
            )
            .alpha(
                view = contentView,
                alpha = 0.4F,
                animateFrom0 = false
            )
            .setDuration(120L)
            .start {
                contentView.scaleX = 0.6F
                contentView.scaleY = 0.6F
                contentView.alpha = 0.4F
            }
    }

    /**
     * Runs only after prepareForTrash, restoring full scale and opacity in the same 120 ms.
     */
    fun backToDefault() {
        if (!isPreparedForTrash) return

        isPreparedForTrash = false
        AnimationController.newInstance(true)
            .scale(
                view = contentView,
                scale = 1.0F
            )
            .alpha(
                view = contentView,
                alpha = 1.0F,
                animateFrom0 = false
            )
            .setDuration(120L)
            .start {
                contentView.scaleX = 1.0F
                contentView.scaleY = 1.0F
                contentView.alpha = 1.0F
            }
    }

    interface Callback {
        fun pinTime(element: PinToTimeElement)
        fun isTimeMode(): Boolean
    }
}
