/*
 * Draws up to two concentric stroked circles, each shaded with a sweep gradient around the centre.
 * The outer ring fills the canvas clip width, and the inner ring sits just inside the outer ring's
 * stroke. Each ring is skipped while its colour list is empty or its width is zero.
 */
package cool.blaster.ui.widget.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

class RingDrawable : Drawable() {
    private val firstBorderPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private val secondBorderPaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var firstBorderColors = intArrayOf()
        set(value) {
            if (value.isNotEmpty()) {
                // The first colour is appended again, so the sweep ends on the colour it starts
                // with and leaves no seam at 0°. An empty array leaves the previous colours in
                // place.
                field = value + value.first()
            }

            invalidateSelf()
        }

    var secondBorderColors = intArrayOf()
        set(value) {
            if (value.isNotEmpty()) {
                field = value + value.first()
            }

            invalidateSelf()
        }

    /**
     * Changing a width does not invalidate; the new value only shows on the next redraw.
     */
    var firstBorderWidth = 0f

    var secondBorderWidth = 0f

    override fun draw(canvas: Canvas) {
        val width = canvas.clipBounds.width()
        val height = canvas.clipBounds.height()

        if (firstBorderColors.isNotEmpty() && firstBorderWidth != 0f) {
            firstBorderPaint.apply {
                strokeWidth = firstBorderWidth
                // A null positions array spreads the colours evenly around the circle.
                shader = SweepGradient(width.toFloat() / 2f, height.toFloat() / 2f, firstBorderColors, null)
            }

            // The radius is inset by half the stroke, so the outer edge of the stroke touches the
            // width. A width of 200 with a stroke of 10 gives a radius of 95 and an outer edge at
            // 100.
            canvas.drawCircle(
                width.toFloat() / 2f,
                height.toFloat() / 2f,
                (width.toFloat() - firstBorderPaint.strokeWidth) / 2f,
                firstBorderPaint
            )
        }

        if (secondBorderColors.isNotEmpty() && secondBorderWidth != 0f) {
            secondBorderPaint.apply {
                strokeWidth = secondBorderWidth
                shader = SweepGradient(width.toFloat() / 2f, height.toFloat() / 2f, secondBorderColors, null)
            }

            canvas.drawCircle(
                width.toFloat() / 2f,
                height.toFloat() / 2f,
                (width.toFloat() - secondBorderPaint.strokeWidth) / 2f - firstBorderPaint.strokeWidth,
                secondBorderPaint
            )
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity() = PixelFormat.UNKNOWN
}
