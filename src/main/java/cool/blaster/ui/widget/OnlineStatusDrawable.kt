/*
 * Draws an 11 dp dot whose colour is picked at each draw from how recent lastOnlineTime is against
 * ts(). Within minutes10 it is green5, within day3 it is yellow, and anything older is gray_6. For
 * example, lastOnlineTime = now − 300000 is above now − 600000, so the dot is green.
 */
package cool.blaster.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.ts

class OnlineStatusDrawable(var lastOnlineTime: Long = 0) : Drawable() {

	override fun draw(canvas: Canvas) {
		val now = ts()

		onlinePaint.color = when {
			(lastOnlineTime > (now - minutes10)) -> getColor(R.color.green5);
			(lastOnlineTime > (now - day3)) -> getColor(R.color.yellow);
			else -> getColor(R.color.gray_6);
		}
		canvas.drawCircle(
			bounds.right / 2f,
			bounds.bottom / 2f,
			dpF(5.5f),
			onlinePaint
		)
	}

	override fun setAlpha(alpha: Int) {
	}

	override fun setColorFilter(colorFilter: ColorFilter?) {
	}

	override fun getOpacity() = PixelFormat.TRANSLUCENT

	override fun getIntrinsicWidth() = size

	override fun getIntrinsicHeight() = size

	companion object {
		const val day3 = 259200000
		const val minutes10 = 600000
		val size = dp(11)
		/**
		 * Shared by every instance; draw assigns the colour just before each use.
		 */
		val onlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
	}
}
