/*
 * Draws a white sheet and grab bar with all four corners rounded. The background is inset 10dp
 * from the left, right and bottom canvas edges, and the top stays flush. Sizes come from the first
 * draw's canvas and are kept afterwards.
 */
package cool.blaster.ui.widget

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor

class BoundsBottomSheetBgDrawable : Drawable() {
    private val bg = PaintDrawable(getColor(R.color.white)).apply {
        val radius = dpF(10)
        setCornerRadii(floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius))
    }
    private val topShapeRect = RectF()
    private val topShapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColor(R.color.black15)
    }

    @SuppressLint("CanvasSize")
    override fun draw(canvas: Canvas) {
        if (bg.bounds.isEmpty) {
            val offset = dp(10)
            // Where dp(10) is 30 pixels, a 400 by 600 canvas gives background bounds from (30, 0)
            // to (370, 570).
            bg.setBounds(offset, 0, canvas.width - offset, canvas.height - offset)
        }
        bg.draw(canvas)
        if (topShapeRect.isEmpty) {
            // The bar is centered on the full canvas width, which matches the background's center
            // because the side insets are equal.
            val rl = (canvas.width / 2F)
            val offset = dpF(18)
            topShapeRect.set(rl - offset, dpF(8), rl + offset, dpF(12))
        }
        canvas.drawRoundRect(topShapeRect, dpF(3), dpF(3), topShapePaint)
    }

    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
