/*
 * Caches emoji bitmaps by emoji string and looks up emotion strings in the EmojiData grid.
 */
package cool.blaster.ui.stream.base.likes

import android.graphics.Bitmap
import cool.blaster.util.logd
import cool.emoji.Emoji
import cool.emoji.EmojiData

object LikesCache {

    private val cache = HashMap<String, Bitmap>()

    fun getBitmap(emojiString: String, size: Int): Bitmap {
        // A recycled bitmap counts as missing and is rebuilt; the size from the first call for a
        // string is the one kept.
        return if (cache[emojiString] != null && !cache[emojiString]!!.isRecycled) {
            cache[emojiString]!!
        } else {
            // An emoji that cannot be rendered falls back to a fixed emoji, which is cached under
            // the requested string.
            val emojiBitmap = Emoji.getEmojiBitmap(emojiString, size) ?: Emoji.getEmojiBitmap("\u2764", size)!!
            cache[emojiString] = emojiBitmap
            emojiBitmap
        }
    }

    /**
     * Returns (row, column) positions, dropping and logging emotions that are not found.
     */
    fun findEmotionsIndexes(emotions: List<String>): List<Pair<Int, Int>> {
        return emotions
            .mapNotNull { emotion ->
                val result = findEmotionIndexes(emotion)
                if (result == null) logd("LikesCache", "Emotion $emotion is not found")
                else logd(
                    "LikesCache",
                    "Emotion $emotion positions: ${result.first} to ${result.second}"
                )
                result
            }
    }

    private fun findEmotionIndexes(emotion: String): Pair<Int, Int>? {
        // Linear scan that returns the first match.
        for (i in EmojiData.data.indices) {
            for (j in EmojiData.data[i].indices) {
                if (EmojiData.data[i][j] == emotion) {
                    return Pair(i, j)
                }
            }
        }
        return null
    }
}
