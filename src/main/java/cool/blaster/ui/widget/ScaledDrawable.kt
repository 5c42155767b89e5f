/*
 * Rasterizes another drawable once into a size by size bitmap and draws that bitmap at the canvas
 * origin.
 */
package cool.blaster.ui.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.toBitmap
import cool.blaster.util.*

class ScaledDrawable(
	drawable: Drawable,
	private val size: Int
) : Drawable() {

	// Resolves the resource through getDrawable, then rasterizes it like the primary constructor.
	constructor(@DrawableRes resId: Int, size: Int): this(getDrawable(resId), size)

	// intrinsicWidth and intrinsicHeight return size, which is already set when this runs, so size
	// 48 gives a 48 by 48 bitmap.
	private val image: Bitmap = drawable.toBitmap(intrinsicWidth, intrinsicHeight)
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	override fun draw(canvas: Canvas) =
		canvas.drawBitmap(image, 0f, 0f, paint)

	override fun setAlpha(alpha: Int) { }

	override fun setColorFilter(filter: ColorFilter?) { }

	override fun getOpacity(): Int =
		PixelFormat.TRANSLUCENT

	override fun getIntrinsicWidth(): Int =
		size

	override fun getIntrinsicHeight(): Int =
		size
}
