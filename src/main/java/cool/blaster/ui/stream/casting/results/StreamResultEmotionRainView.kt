/*
 * Shows an emoji rain over a solid color: the view hosts one RainAnimationDrawable and paints the
 * color before the image is drawn. The suspending startRain builds emoji bitmaps off the caller's
 * thread, passes the drop list to the drawable's setup, then calls startAwait back on the caller's
 * context.
 */
package cool.blaster.ui.stream.casting.results

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import cool.blaster.R
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.ui.stream.base.likes.LikesCache
import cool.blaster.ui.widget.drawable.RainAnimationDrawable
import cool.blaster.util.dp
import cool.blaster.util.getColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreamResultEmotionRainView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    val drawable = RainAnimationDrawable().apply { setBounds(left, top, right, bottom) }

    init {
        setImageDrawable(drawable)
    }

    override fun onDraw(canvas: Canvas) {
        // Painted before super.onDraw, so this color lies behind the rain drawable.
        canvas.drawColor(getColor(R.color.brown_90))
        super.onDraw(canvas)
    }

    suspend fun startRain(list: List<StreamFinish.Like>) {
        // Total drops before the cap; for example, amounts 2, 1 and 1 give 4.
        val max = list.sumBy { it.amount }
        withContext(Dispatchers.Default) {
            // Shuffling randomizes the emoji order, so those amounts give the drops d0, d1, d2,
            // d0. An empty list makes max 0, so the modulo below never runs.
            val drawables = list.shuffled().map {
                val bitmap = LikesCache.getBitmap(it.emoji, dp(29))
                BitmapDrawable(resources, bitmap)
            }
            // One drop per like, capped at 1000, cycling through the emoji drawables
            drawable.setup((0 until max.coerceAtMost(1000)).map { drawables[it % drawables.size] })
        }
        drawable.startAwait()
    }
}
