/*
 * Shows one emoji drawable in a square, padded cell with a selector background.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.util.AttributeSet
import cool.blaster.R
import cool.blaster.util.dp
import cool.emoji.Emoji

class EmojiCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
        dp(4).let { setPadding(it, it, it, it) }
        setBackgroundResource(R.drawable.list_selector_ex)
    }

    fun setEmoji(emoji: String) {
        setImageDrawable(Emoji.getEmojiDrawable(emoji))
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Reusing the width spec as the height spec makes the cell square, its height following
        // the width the parent gives.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
