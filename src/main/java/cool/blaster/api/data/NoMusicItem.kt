/*
 * Singleton list entry using the item_music_list_no_music layout; parceling writes only a marker
 * int.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R

object NoMusicItem : ListItem() {

  @JvmField
  val CREATOR = object : Parcelable.Creator<NoMusicItem?> {
    override fun createFromParcel(parcel: Parcel): NoMusicItem? {
      // Any nonzero marker yields the shared instance and zero yields null; writeToParcel always
      // writes 1.
      return if (parcel.readInt() != 0) {
        NoMusicItem
      } else {
        null
      }
    }

    override fun newArray(size: Int): Array<NoMusicItem?> {
      return arrayOfNulls(size)
    }
  }

  override fun getItemViewType(): Int = R.layout.item_music_list_no_music

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(1)
  }

  override fun describeContents() = 0
}
