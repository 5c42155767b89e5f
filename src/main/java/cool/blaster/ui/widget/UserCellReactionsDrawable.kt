/*
 * Draws a user's reactions as a compact strip anchored to the right edge. The first emotion's
 * bitmap always goes at the right edge. If it is the only emotion and its count is above one, the
 * count text sits to its left; if there are several emotions, the others are drawn as smaller
 * overlapping bitmaps instead. Sizes and the counter paint live in the companion, so every
 * instance measures and draws alike.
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
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.camera.Blaster

/**
 * Each pair holds an emotion key for EmotionData and a count, and only the first pair's count is
 * ever read. The list must not be empty, since index 0 is read when the object is built.
 */
class UserCellReactionsDrawable(private val emotions: List<Pair<String, Int>>) : Drawable() {

    private val mainEmotion = EmotionData.getEmotionBitmap(emotions[0].first, mainEmotionSize)
    private val textBounds = Rect()

    override fun draw(canvas: Canvas) {
        val (_, peer) = emotions[0]
        if (emotions.count() == 1 && peer > 1) {
            val peerText = "$peer\u00d7"
            textPaint.getTextBounds(peerText, 0, peerText.length, textBounds)
            // With sizes 30 and 16 the width is 59 and the main bitmap starts at x 29. The text's
            // right edge therefore lands 3 units further left, at 26, with its baseline 4 units
            // above the bottom.
            canvas.drawText(peerText, intrinsicWidth - textBounds.width() - mainEmotionSize - dpF(3f), intrinsicHeight - dpF(4f), textPaint)
        } else if (emotions.count() > 1) {
            val top = (intrinsicHeight - emotionSize).toFloat()
            // Drawn from the last index down, so lower positions overlap higher ones. Index 0 is
            // skipped because the main bitmap is drawn last, on top. For a width of 59, position 1
            // starts at x 17 and position 2 at x 1, both bottom-aligned at top 14.
            for (position in emotions.indices.reversed()) {
                if (position == 0) {
                    continue
                }
                val (emotion, _) = emotions[position]
                canvas.drawBitmap(EmotionData.getEmotionBitmap(emotion, emotionSize), intrinsicWidth - mainEmotionSize - emotionSize * position + dpF(4f), top, null)
            }
        }
        canvas.drawBitmap(mainEmotion, (intrinsicWidth - mainEmotionSize).toFloat(), 0f, null)
    }

    /**
     * Alpha and color filters are not applied; all bitmaps draw with a null paint.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(filter: ColorFilter?) {}

    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int {
        // Room for the main bitmap plus two small ones, overlapping by 4 units with 1 added: 30 +
        // 32 + 1 - 4 = 59.
        return (mainEmotionSize + emotionSize * 2f + dpF(1f) - dpF(4f)).toInt()
    }

    override fun getIntrinsicHeight(): Int {
        return mainEmotionSize
    }

    companion object {
        val counterTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, Blaster.context.resources.displayMetrics)
        val mainEmotionSize = dp(30)
        val emotionSize = dp(16)

        /**
         * Shared by all instances and built when the companion loads, so Application.context must
         * already be set by then.
         */
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
            isUnderlineText = false
            color = getColor(R.color.white)
            typeface = ResourcesCompat.getFont(Application.context!!, R.font.roboto_medium)
            textSize = counterTextSize
        }
    }
}
