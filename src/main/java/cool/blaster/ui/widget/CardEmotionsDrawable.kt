/*
 * Draws emotion icons of a fixed height as a Drawable. A single emotion with a count above 1 gets
 * its icon followed by an "×count" label. Several emotions are drawn as a row of icons overlapping
 * by 3 dp. getIntrinsicWidth follows the same layout so hosts size the drawable to fit. The list
 * must be non-empty because the label reads the first entry on construction.
 */
package cool.blaster.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue

import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.api.data.EmotionData
import cool.blaster.app.Application
import cool.blaster.util.dpF
import cool.camera.Blaster

import kotlin.math.roundToInt

class CardEmotionsDrawable(private val emotions: List<Pair<String, Int>>, private val height: Int, private val innerMarginLeft: Float) : Drawable() {

    companion object {
        /**
         * Size of 13 sp converted with the display metrics; the paint below is shared by all
         * instances.
         */
        val counterTextSize: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            13f,
            Blaster.context.resources.displayMetrics
        )
        val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
            isUnderlineText = false
            color = cool.blaster.util.getColor(R.color.white)
            typeface = ResourcesCompat.getFont(Application.context!!, R.font.roboto_medium)
            textSize = counterTextSize
        }
    }

    /**
     * Built from the first count even when several emotions are shown.
     */
    val text = "×${emotions[0].second}"
    private val textBounds = Rect()

    override fun draw(canvas: Canvas) {
        if(emotions.size == 1) {
            val bitmap = EmotionData.getEmotionBitmap(emotions[0].first, height)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            if(emotions[0].second > 1) {
                textPaint.getTextBounds(text, 0, text.length, textBounds)
                // Baseline that roughly centers the text vertically: with a height of 48 and text
                // bounds 12 high, y = 48 - 18 = 30.
                canvas.drawText(text, height + innerMarginLeft, intrinsicHeight - (intrinsicHeight - textBounds.height()) / 2f, textPaint)
            }
        } else {
            (emotions.size-1).downTo(0).forEach { i ->
                val x: Float
                when {
                    i == emotions.lastIndex -> {
                        // The last icon is right-aligned to the intrinsic width.
                        x = intrinsicWidth.toFloat() - height
                    }
                    i <= 0 -> {
                        x = 0f
                    }
                    else -> {
                        // With a height of 40 and 3 dp equal to 9 px, icon 1 sits at 31 and icon 2
                        // at 62.
                        x = height.toFloat() * i - dpF(3f) * i
                    }
                }
                canvas.drawBitmap(EmotionData.getEmotionBitmap(emotions[i].first, height), x, 0f, null)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(filter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        // Icons and text leave transparent areas.
        return PixelFormat.TRANSLUCENT
    }

    override fun getIntrinsicWidth(): Int {
        if(emotions.size == 1) {
            return if(emotions[0].second > 1) {
                (height + innerMarginLeft + textPaint.measureText(text)).roundToInt()
            } else {
                height
            }
        }
        // With 3 icons of height 40 and an overlap of 9 px, the width is 120 - 18 = 102.
        return (height.toFloat() * emotions.size - dpF(3f) * (emotions.size-1)).roundToInt()
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }
}
