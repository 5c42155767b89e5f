/*
 * Draws a white rounded sheet background with a small translucent grab bar centered near its top.
 * With margin true, all four corners are rounded; otherwise only the top two are. Background
 * bounds and bar position are computed once, on the first draw, from the canvas size.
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
import cool.blaster.util.dpF
import cool.blaster.util.getColor

class BottomSheetBgDrawable @JvmOverloads constructor(private val margin: Boolean = false) : Drawable() {
    private val bg = PaintDrawable(getColor(R.color.white)).apply {
        val radius = dpF(10)
        if (margin) {
            // PaintDrawable corner radii are x/y pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values cover the top corners.
            setCornerRadii(floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius))
        } else {
            setCornerRadii(floatArrayOf(radius, radius, radius, radius, 0F, 0F, 0F, 0F))
        }
    }
    private val topShapeRect = RectF()
    private val topShapePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = getColor(R.color.black15)
    }

    @SuppressLint("CanvasSize")
    override fun draw(canvas: Canvas) {
        // Bounds are set only while empty, so a later change in canvas size does not resize the
        // background.
        if (bg.bounds.isEmpty) {
            bg.setBounds(0, 0, canvas.width, canvas.height)
        }
        bg.draw(canvas)
        if (topShapeRect.isEmpty) {
            val rl = (canvas.width / 2F)
            val offset = dpF(18)
            // The bar is 36dp wide, 18dp on each side of center, and spans from 8dp to 12dp below
            // the top.
            topShapeRect.set(rl - offset, dpF(8), rl + offset, dpF(12))
        }
        canvas.drawRoundRect(topShapeRect, dpF(3), dpF(3), topShapePaint)
    }

    /**
     * Alpha and color filters are ignored; the drawable always paints its fixed colors.
     */
    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
