/*
 * Pairs an emotion string with ReactionsToMe data and parcels both in sequence.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewReaction(
  val emotion: String,
  @SerializedName("reactions_to_me") val reactionsToMe: ReactionsToMe
) : Data() {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<NewReaction> {
      // Reads the emotion first, then lets ReactionsToMe read its own fields from the same parcel,
      // mirroring writeToParcel.
      override fun createFromParcel(parcel: Parcel) = NewReaction(parcel.readString()!!, ReactionsToMe.CREATOR.createFromParcel(parcel))

      override fun newArray(size: Int): Array<NewReaction?> = arrayOfNulls(size)
    }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(emotion)
    reactionsToMe.writeToParcel(parcel, 0)
  }

  override fun describeContents() = 0
}
