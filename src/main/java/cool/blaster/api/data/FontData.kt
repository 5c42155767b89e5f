/*
 * Names a font file and turns it into a Typeface, preferring a font resource bundled with the app
 * and otherwise a file in the app's fonts cache directory. Resolved typefaces go into one shared
 * Hashtable keyed by name, and access is synchronized on that table. Once a typeface is stored,
 * later calls reuse it. Equality, hashing and parceling use only the name.
 */
package cool.blaster.api.data

import android.graphics.Typeface
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import androidx.core.content.res.ResourcesCompat

import cool.blaster.app.Application
import cool.blaster.util.existFix
import cool.blaster.util.fontResId
import cool.blaster.util.sendThrowable

import java.io.File
import java.util.Hashtable

class FontData(val name: String) : Data() {
    /**
     * Underscores become spaces and only the first character is upper-cased, e.g.
     * "arial_rounded_regular.otf" gives "Arial rounded regular.otf".
     */
    val title get() = name
        .replace("_", " ")
        .capitalize()

    val url get() = "https://cdn.media.example/images/fonts/$name"

    /**
     * Reading cachePatch creates the fonts directory if it is missing.
     */
    val cacheFile get() = File(cachePatch, name)

    /**
     * A non-zero resource id means the font ships with the app, so it counts as cached without a
     * disk check.
     */
    fun isCached() =
            if (fontResId(name) == 0)
                cacheFile.existFix()
            else
                true

    val typeface: Typeface?
        get() = synchronized(cache) {
            // A name is resolved only while absent from the cache. If no branch matches (no
            // resource and no cached file), nothing is stored and the next access tries again.
            if (!cache.containsKey(name))
                try {
                    val fontResId = fontResId(name)

                    when {
                        fontResId != 0 -> // Default app font
                            cache[name] = ResourcesCompat.getFont(Application.context!!, fontResId)
                        // On API 26 and up, Typeface.Builder reads the cached file. Older versions
                        // fall through to the deprecated createFromFile.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isCached() -> { // Android 8+ font
                            cache[name] = Typeface.Builder(cacheFile).build()
                        }
                        isCached() -> { // Older Android versions
                            @Suppress("deprecation")
                            cache[name] = Typeface.createFromFile(cacheFile)
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure is reported and returns null without storing an entry, so a
                    // later call retries.
                    sendThrowable(e)
                    return null
                }

            cache[name]
        }

    private val cachePatch
        get() = File(Application.cacheDir, "fonts").apply {
            if (!exists()) mkdirs()
        }

    override fun describeContents() = 0

    /**
     * A plain String with the same name also counts as equal, so a FontData can be matched against
     * raw font names.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null)
            return if (other is FontData)
                other.name == this.name
            else if (other is String)
                other == this.name
            else false
        else return false
    }

    override fun hashCode() = name.hashCode()

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(name)

    class Creator : Parcelable.Creator<FontData> {
        override fun createFromParcel(parcel: Parcel) =
            FontData(name = parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<FontData>(size)

    }

    companion object {
        //region fonts
        const val ARIAL_ROUNDED_REGULAR = "arial_rounded_regular.otf"
        const val COMIC_SANS_MS = "comic_sans_ms.ttf"
        const val GEORGIA = "georgia.ttf"
        const val GOOGLE_SANS_MEDIUM = "google_sans_medium.ttf"
        const val PRATA_REGULAR = "prata_regular.ttf"
        const val RACIFICO_REGULAR = "racifico_regular.ttf"
        const val ROBOTO_BLACK_ITALIC = "roboto_black_italic.ttf"
        const val ROBOTO_SLAB_REGULAR = "roboto_slab_regular.ttf"
        const val VERVEINE_CORP = "verveine_corp.otf"
        //endregion

        private val cache = Hashtable<String, Typeface?>()

        @JvmField
        val CREATOR: Parcelable.Creator<FontData> = Creator()

        /**
         * Builds a temporary FontData only to reach the shared cache.
         */
        fun getTypeface(name: String) = FontData(name).typeface
    }
}
