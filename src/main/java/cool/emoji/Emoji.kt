package cool.emoji

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan

/**
 * Emoji drawn with the system emoji font: finding emoji in text, sizing them, and drawing one to a
 * bitmap or drawable.
 */
object Emoji {

    class ParsedEmoji(
        @JvmField val text: CharSequence,
        @JvmField val emojisCount: Int,
        /** Characters that are neither emoji nor whitespace. */
        @JvmField val notEmojiCount: Int
    )

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Measures one quarter ([part] 0 to 3) of keyboard page [page], so the emoji font is loaded
     * before the first emoji is drawn. Safe to call off the main thread.
     */
    @JvmStatic
    fun loadEmoji(page: Int, part: Int) {
        val emojis = EmojiData.data[page]
        val quarter = (emojis.size + 3) / 4
        val measurePaint = TextPaint()
        for (i in part * quarter until minOf(emojis.size, (part + 1) * quarter)) {
            measurePaint.measureText(emojis[i])
        }
    }

    /**
     * Counts the emoji in [text] and returns a copy in which each is drawn [size] pixels high. The
     * copy is always new, so [text] keeps its look whatever [createNew] says; [parsingLottie] is
     * accepted for callers that ask for animated emoji, which are drawn as still ones here.
     */
    @JvmStatic
    @JvmOverloads
    fun replaceEmoji(text: CharSequence, size: Int, createNew: Boolean, parsingLottie: Boolean = false): ParsedEmoji {
        val result = SpannableStringBuilder(text)
        var emojisCount = 0
        var notEmojiCount = 0
        var i = 0
        while (i < text.length) {
            val end = emojiEnd(text, i)
            if (end > i) {
                emojisCount++
                result.setSpan(AbsoluteSizeSpan(size), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                i = end
            } else {
                val cp = Character.codePointAt(text, i)
                if (!Character.isWhitespace(cp)) notEmojiCount++
                i += Character.charCount(cp)
            }
        }
        return ParsedEmoji(result, emojisCount, notEmojiCount)
    }

    /**
     * [emoji] drawn centred in a [size] x [size] bitmap, or null when it is no single emoji.
     */
    @JvmStatic
    fun getEmojiBitmap(emoji: String, size: Int): Bitmap? {
        if (emoji.isEmpty() || emojiEnd(emoji, 0) != emoji.length) return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        synchronized(paint) {
            drawEmoji(Canvas(bitmap), emoji, 0f, 0f, size.toFloat(), paint)
        }
        return bitmap
    }

    /**
     * A drawable that draws [emoji] as large as its bounds allow; null when it is no single emoji.
     */
    @JvmStatic
    fun getEmojiDrawable(emoji: String): Drawable? {
        if (emoji.isEmpty() || emojiEnd(emoji, 0) != emoji.length) return null
        return EmojiDrawable(emoji)
    }

    private fun drawEmoji(canvas: Canvas, emoji: String, left: Float, top: Float, size: Float, paint: TextPaint) {
        // The glyph box of an emoji font is about 1.17 times the text size, so 0.85 fills the
        // square.
        paint.textSize = size * 0.85f
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        val baseline = top + size / 2 - (fm.ascent + fm.descent) / 2
        canvas.drawText(emoji, left + size / 2, baseline, paint)
    }

    private class EmojiDrawable(private val emoji: String) : Drawable() {
        private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            val b = bounds
            val size = minOf(b.width(), b.height()).toFloat()
            drawEmoji(canvas, emoji, b.exactCenterX() - size / 2, b.exactCenterY() - size / 2, size, paint)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    /**
     * End of the emoji that starts at [start], or [start] when none does. An emoji is one
     * pictograph, a keycap, or a flag, with its variation selector, skin tone, tag characters and
     * zero-width-joined parts.
     */
    private fun emojiEnd(text: CharSequence, start: Int): Int {
        val first = Character.codePointAt(text, start)
        var i = start + Character.charCount(first)
        if (isRegionalIndicator(first)) {
            if (i < text.length && isRegionalIndicator(Character.codePointAt(text, i))) return i + 2
            return start
        }
        if (first == '#'.code || first == '*'.code || first in '0'.code..'9'.code) {
            // Keycap: digit, optional U+FE0F, U+20E3.
            var j = i
            if (j < text.length && text[j] == '\uFE0F') j++
            return if (j < text.length && text[j] == '\u20E3') j + 1 else start
        }
        if (!isPictograph(first)) {
            // Text-style symbols such as © count only with the emoji variation selector.
            return if (first in 0xA9..0x3299 && i < text.length && text[i] == '\uFE0F') i + 1 else start
        }
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            when {
                cp == 0xFE0F || cp == 0x20E3 || cp in 0x1F3FB..0x1F3FF || cp in 0xE0020..0xE007F ->
                    i += Character.charCount(cp)
                cp == 0x200D && i + 1 < text.length -> {
                    val next = Character.codePointAt(text, i + 1)
                    i += 1 + Character.charCount(next)
                }
                else -> return i
            }
        }
        return i
    }

    private fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF

    private fun isPictograph(cp: Int) =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2B05..0x2B55 ||
                cp in 0x231A..0x23FF || cp in 0x25FD..0x25FE ||
                cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
}
