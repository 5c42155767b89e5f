/*
 * Shows an image collage as the only child of a rounded card and draws an Instagram icon centered
 * above it. Measuring sizes the card from the collage plus padding. Layout places the collage at
 * the bottom or partway down, depending on spare height. Drawing then reads the collage's top, so
 * the icon follows the layout. All instances share the scaled icon and its paint.
 */
package cool.blaster.ui.chat.reaction

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.withTranslation
import cool.blaster.R
import cool.blaster.app.Application
import cool.blaster.ui.widget.CollageDraweeView
import cool.blaster.util.dpF
import cool.blaster.util.radius

class InstagramCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    companion object {

        internal val instaIconSize = dpF(18)

        private val instaIconBottomMargin = dpF(5)

        private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

        /**
         * The icon is decoded and scaled to 18dp on first use, then reused; Application.context
         * must already be set, or the !! throws.
         */
        private val instaIcon: Bitmap by lazy {
            val icon = BitmapFactory.decodeResource(Application.context!!.resources, R.drawable.ic_other_instagram)
            Bitmap.createScaledBitmap(icon, instaIconSize.toInt(), instaIconSize.toInt(), true)
        }

    }

    private val collageView = CollageDraweeView(context).apply {
        id = View.generateViewId()
    }

    init {
        setBackgroundResource(R.drawable.bg_instagram_card)
        addView(collageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A ViewGroup skips onDraw by default, so without this the icon would never be drawn.
        setWillNotDraw(false)
        radius(dpF(6))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Centers the icon horizontally and puts its bottom one margin above the collage; at
        // density 1, width 300 and collage top 60 draw it at x 141, y 37.
        canvas.withTranslation(x = (measuredWidth.toFloat() - instaIconSize) / 2f, y = collageView.top - instaIconSize - instaIconBottomMargin) {
            canvas.drawBitmap(instaIcon, 0f, 0f, bitmapPaint)
        }
    }

    fun setImagesURI(photos: List<String>) {
        collageView.setImagesURI(photos)
        // A different photo set can change the collage's measured height, so the card is measured
        // again.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxWidth = 0
        var maxHeight = 0

        if (collageView.visibility != GONE) {
            measureChild(collageView, widthMeasureSpec, heightMeasureSpec)
            maxWidth = Math.max(maxWidth, collageView.measuredWidth)
            maxHeight = Math.max(maxHeight, collageView.measuredHeight)
        }

        maxWidth += paddingLeft + paddingRight
        maxHeight += paddingTop + paddingBottom

        maxHeight = Math.max(maxHeight, suggestedMinimumHeight)
        maxWidth = Math.max(maxWidth, suggestedMinimumWidth)

        val widthSizeAndState = resolveSizeAndState(maxWidth, widthMeasureSpec, 0)
        val heightSizeAndState = resolveSizeAndState(maxHeight, heightMeasureSpec, 0)

        setMeasuredDimension(widthSizeAndState, heightSizeAndState)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (collageView.visibility != GONE) {
            val freeSpace = measuredHeight - collageView.measuredHeight - instaIconSize

            val collageTopY: Int
            val collageBottomY: Int

            // Spare height under four margins (20dp) pins the collage to the bottom; otherwise its
            // top sits at 60% of the leftover height. At density 1 with collage 100, height 200
            // gives top 60, while height 130 leaves spare 12 and pins it at 30.
            if (freeSpace - 2 * instaIconBottomMargin < 2 * instaIconBottomMargin) {
                collageTopY = measuredHeight - collageView.measuredHeight
                collageBottomY = measuredHeight
            } else {
                collageTopY = ((measuredHeight - collageView.measuredHeight) * 0.6f).toInt()
                collageBottomY = collageTopY + collageView.measuredHeight
            }

            collageView.layout(0, collageTopY, measuredWidth, collageBottomY)
        }
    }
}
