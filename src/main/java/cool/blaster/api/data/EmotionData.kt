/*
 * Parcelable emotion entry holding a name and a count. Companion helpers map emotion names to
 * emoji strings and keep scaled bitmaps in a shared cache keyed by name and pixel size. The cache
 * owns those bitmaps, and clearEmotionCache recycles each one, so callers must not keep drawing
 * bitmaps they fetched earlier.
 */
package cool.blaster.api.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R
import cool.blaster.app.Application

class EmotionData(val name: String, val count: Int) : Data() {
    object EmotionType {
        const val CRY = "cry"
        const val ANGRY = "angry"
        const val MMM = "mmm"
        const val LAUGH = "laugh"
        const val WOW = "wow"
        const val LOVE = "love"
        const val DISLIKE = "dislike"

        @Retention(
            AnnotationRetention.RUNTIME
        )
        annotation class EmotionTypeDef
    }

    override fun describeContents() = 0
    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(name)
        p.writeInt(count)
    }

    class Creator : Parcelable.Creator<EmotionData> {
        /**
         * Reads in write order; the cast throws if the name was written as null.
         */
        override fun createFromParcel(p: Parcel): EmotionData = EmotionData(p.readString() as String, p.readInt())
        override fun newArray(size: Int): Array<EmotionData?> = arrayOfNulls(size)
    }

    companion object {
        private val emotionsCache = HashMap<String, Bitmap>(18)
        fun getEmotionDrawableByName(name: String?): Int {
            return R.drawable.ic_profile_btn_like
        }

        /**
         * Names without a branch, such as DISLIKE, fall to else, which returns the same string as
         * LOVE.
         */
        fun getEmojiByEmotionName(@EmotionType.EmotionTypeDef emotion: String): String {
            return when (emotion) {
                EmotionType.LAUGH -> "\uD83D\uDE02"
                EmotionType.ANGRY -> "\uD83D\uDE21"
                EmotionType.CRY -> "\uD83D\uDE2D"
                EmotionType.LOVE -> "\uD83D\uDC96"
                EmotionType.MMM -> "\u263A\uFE0F"
                EmotionType.WOW -> "\uD83D\uDE2F"
                else -> "\uD83D\uDC96"
            }
        }

        private const val emotionCacheMask = "%s_x%s"

        fun getEmotionBitmap(
                @EmotionType.EmotionTypeDef emotion: String,
                iconSize: Int
        ): Bitmap {
            // The key joins name and size, so laugh at 48 gives laugh_x48 and each size is cached
            // separately.
            val key = String.format(emotionCacheMask, emotion, iconSize)
            // A recycled entry is skipped and then overwritten by a fresh bitmap.
            emotionsCache[key]?.let {
                if (!it.isRecycled) return it
            }

            // Decodes the resource and scales it to an iconSize square; this throws if
            // Application.context is null.
            val result = Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(
                            Application.context!!.resources,
                            R.drawable.ic_profile_btn_like
                    ),
                        iconSize,
                        iconSize,
                        true
            )
            emotionsCache[key] = result
            return result
        }

        fun clearEmotionCache() {
            emotionsCache.forEach { (_, u) ->
                u.recycle()
            }
            emotionsCache.clear()
        }

        /**
         * A static field lets the Android Parcelable machinery find the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EmotionData> = Creator()
    }
}
