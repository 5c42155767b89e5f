/*
 * Draws horizontally scrolling diagonal stripes in alternating translucent black and white
 * gradients, as an animatable drawable. onBoundsChange works out the stripe geometry and shaders
 * from the current bounds, so it must run before draw produces anything sensible. start begins a
 * loop where update schedules the updater FRAME_RATE milliseconds ahead and invalidates, and each
 * draw then advances the shared scroll offset. stop removes the pending updater, which ends the
 * loop.
 */
package cool.blaster.ui.stream.base.loading

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

import androidx.core.graphics.ColorUtils

import cool.blaster.util.dp

import java.lang.Math.toRadians

import kotlin.math.tan

class StreamLoadingDrawable(
    private val context: Context
) : Drawable(), Animatable {

    companion object {
        private const val LINE_ANGLE = 45.0
        private const val LINE_WIDTH_DP = 15
        private const val LINE_DURATION = 6000L
        private const val FRAME_RATE = 8
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val linePath = Path()

    private var lineBlackGradientShader: Shader? = null
    private var lineWhiteGradientShader: Shader? = null
    /**
     * Scroll offset in pixels, kept within 0 until lineSumWidth by the modulo in draw.
     */
    private var nextXPos = 0F
    private var lineHeight = 0
    private var lineWidth = 0
    private var lineBias = 0F
    private var lineTotalCount = 0
    private var lineSumWidth = 0F
    private var lineOffsetByFrame = 0F

    private var isRunning = false

    private val updater = object : Runnable {
        override fun run() {
            update()
        }
    }

    public override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        lineWidth = context.dp(LINE_WIDTH_DP)
        lineHeight = bounds.height()
        // Horizontal shift between the top and bottom ends of a slanted line
        lineBias = (lineHeight / tan(toRadians(LINE_ANGLE))).toFloat()
        // Covers the width plus the slant plus one extra stripe on each side, for example width
        // 300, bias 40 and stripe 30 give (300 + 40 + 60) / 30 = 13.
        lineTotalCount = ((bounds.width() + lineBias + lineWidth + lineWidth) / lineWidth).toInt()
        // Odd counts are rounded up to even, 13 becomes 14, so the colour pattern lines up when
        // the offset wraps at lineSumWidth (here 420).
        lineTotalCount += lineTotalCount % 2
        lineSumWidth = lineTotalCount * lineWidth.toFloat()
        // 6000 / 8 = 750 steps, so a 300px wide drawable advances 0.4px per frame and moves one
        // full width every 750 frames.
        lineOffsetByFrame = bounds.width().toFloat() / (LINE_DURATION / FRAME_RATE)
        // Vertical gradient from black at alpha 100 down to fully transparent across the line
        // height; MIRROR repeats it beyond that range.
        lineBlackGradientShader = LinearGradient(
            0F,
            0F,
            0F,
            lineHeight.toFloat(),
            ColorUtils.setAlphaComponent(0xFF000000.toInt(), 100),
            0,
            Shader.TileMode.MIRROR
        )
        lineWhiteGradientShader = LinearGradient(
            0F,
            0F,
            0F,
            lineHeight.toFloat(),
            ColorUtils.setAlphaComponent(0xFFFFFFFF.toInt(), 100),
            0,
            Shader.TileMode.MIRROR
        )
    }

    override fun draw(canvas: Canvas) {
        nextXPos += lineOffsetByFrame
        nextXPos %= lineSumWidth
        // The range is inclusive, so lineTotalCount + 1 stripes are drawn; index 0 and every odd
        // index use black, and the other even indices use white.
        for (i in 0..lineTotalCount) {
            linePaint.shader = if (i == 0 || (i + 1) % 2 == 0) lineBlackGradientShader else lineWhiteGradientShader

            // Shifting by one stripe, wrapping, then subtracting one stripe lets a stripe start
            // just off the left edge: with offset 0 and 14 stripes of 30, i = 13 gives 420 % 420 -
            // 30 = -30.
            val xPos = (nextXPos + (i + 1) * lineWidth) % lineSumWidth - lineWidth
            with(linePath) {
                this.reset()
                // Outline of a slanted stripe whose bottom edge sits left of its top edge by the
                // slant plus one stripe width.
                this.moveTo(xPos, bounds.top.toFloat())
                this.lineTo(xPos + lineWidth, bounds.top.toFloat())
                this.lineTo(xPos - lineBias, bounds.bottom.toFloat())
                this.lineTo(xPos - lineBias - lineWidth, bounds.bottom.toFloat())
                this.lineTo(xPos, bounds.top.toFloat())
            }

            canvas.drawPath(linePath, linePaint)
        }
    }

    /**
     * Alpha and colour filter requests are ignored; the colours come only from the fixed shaders.
     */
    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity() = PixelFormat.UNKNOWN

    override fun start() {
        // The guard keeps repeated start calls from queueing more than one updater loop.
        if (!isRunning) {
            isRunning = true
            update()
        }
    }

    override fun stop() {
        if (isRunning) {
            unscheduleSelf(updater)
            isRunning = false
        }
    }

    override fun isRunning() = isRunning

    private fun update() {
        // Scheduling goes through the drawable callback, so the loop only runs while a host view
        // is attached as the callback.
        scheduleSelf(updater, SystemClock.uptimeMillis() + FRAME_RATE)
        invalidateSelf()
    }

}
