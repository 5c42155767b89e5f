/*
 * Describes one music entry from the server, filled by Gson through the serialized names and
 * passed between components as a Parcelable. Derived properties build a density-specific icon URL,
 * a cache file path and a playback URI that prefers the cached local copy over the remote file.
 * The song-or-melody test chooses the list layout, and parcel writes must keep the read order of
 * CREATOR.
 */
package cool.blaster.api.data

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import com.google.gson.annotations.SerializedName
import cool.blaster.R
import cool.blaster.app.Application
import cool.blaster.util.existFix
import cool.blaster.util.roundedDensity
import java.io.File

/**
 * Music represents a music on the server.
 */
data class Music(
    @SerializedName("id") val id: Long,
    @SerializedName("icon") val icon: String,
    @SerializedName("name") val name: String,
    @SerializedName("localized_name") val localizedName: String?,
    @SerializedName("file") private val file: String,
    @SerializedName("color") val color: String?,
    @SerializedName("author") val author: String?,
    @SerializedName("duration") val duration: Float
) : ListItem() {
  companion object {
    /**
     * Resolved once when the companion loads, so Application.context must already be set or the !!
     * throws.
     */
    private val cacheFolder = File(Application.context!!.cacheDir, "SoundCached")

    @JvmField
    val CREATOR = object : Parcelable.Creator<Music> {
      override fun createFromParcel(parcel: Parcel): Music {
        return Music(
          parcel.readLong(),
          parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString(),
          parcel.readString()!!,
          parcel.readString(),
          parcel.readString(),
          parcel.readFloat()
        )
      }

      override fun newArray(size: Int): Array<Music?> {
        return arrayOfNulls(size)
      }
    }
  }

  val iconUrl: String
    get() = icon.replace(".png", ".webp").replace(".webp", "${if (roundedDensity == 1) "" else "@${roundedDensity}x"}.webp")
  val cachedFile: File
    get() {
      if (!cacheFolder.exists()) cacheFolder.mkdirs()
      // Creates the folder on each access if it is missing; a url ending in /x.mp3 maps to
      // v7_x.mp3, and a url with no path segments makes last() throw.
      return File(cacheFolder, "v7_" + Uri.parse(url).pathSegments.last())
    }
  val isDownloaded: Boolean
    get() = cachedFile.existFix()
  val url: String
    get() = file
  val iconURI: Uri
    get() = Uri.parse(iconUrl)
  @get:JvmName("getURI")
  val uri: Uri
    get() = if (cachedFile.existFix()) Uri.fromFile(cachedFile) else Uri.parse(url)
  val title: String
    get() = localizedName ?: name
  val isSong: Boolean
    get() = author != null && color != null
  val parsedDuration: String
    get() = DateUtils.formatElapsedTime(duration.toLong())

  override fun getItemViewType() = if (isSong) R.layout.item_song else R.layout.item_melody

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeLong(id)
    parcel.writeString(icon)
    parcel.writeString(name)
    parcel.writeString(localizedName)
    parcel.writeString(file)
    parcel.writeString(color)
    parcel.writeString(author)
    parcel.writeFloat(duration)
  }

  override fun describeContents() = 0
}
