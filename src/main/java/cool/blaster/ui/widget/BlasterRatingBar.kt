/*
 * Draws a row of numStars star drawables. The first `rating` slots get progressDrawable and the
 * rest get indeterminateDrawable. onMeasure forces an exact size of numStars square cells of
 * starSize by one cell high, and onDraw centers each drawable in its cell.
 */
package cool.blaster.ui.widget

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.content.Context
import android.view.View
import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.getDrawable

class BlasterRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var numStars = 5
    var rating = 0
    var starSize = dp(30)
    var indeterminateDrawable: Drawable = getDrawable(R.drawable.ic_profile_quality_star_off)
    var progressDrawable: Drawable = getDrawable(R.drawable.ic_profile_quality_star_on)

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until numStars) {
            val d = if (rating > i) progressDrawable else indeterminateDrawable
            // The padding centers the drawable in its cell. For example, starSize 90 with a
            // 60-pixel-tall drawable gives padTop 15. A drawable larger than the cell gets
            // negative padding and spills past the cell.
            val padTop = ((starSize - d.intrinsicHeight) / 2F).toInt()
            val padLeft = ((starSize - d.intrinsicWidth) / 2F).toInt()
            d.setBounds(i * starSize + padLeft, padTop, (i + 1) * starSize - padLeft, starSize - padTop)
            d.draw(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(starSize * numStars), View.MeasureSpec
            .EXACTLY), View.MeasureSpec.makeMeasureSpec(starSize, View.MeasureSpec.EXACTLY))
    }
}
