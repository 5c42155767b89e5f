/*
 * Holds a city with its coordinates and the unix time it was stored, defaulting to now, and
 * parcels all four fields. isValid compares strictly: a location parsed at 1000 stays valid while
 * the current time is below 4600.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.util.TimeUtil

data class ParsedLocation(val city: String,
                          val latitude: Double,
                          val longitude: Double,
                          val parsedTime: Int = TimeUtil.unixNow) :
  Data() {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ParsedLocation> {
      override fun createFromParcel(parcel: Parcel) =
        ParsedLocation(parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readInt())

      override fun newArray(size: Int): Array<ParsedLocation?> = arrayOfNulls(size)
    }
  }

  // A parsed location is considered fresh for one hour
  val isValid: Boolean get() = TimeUtil.unixNow < parsedTime + 3600

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(city)
    parcel.writeDouble(latitude)
    parcel.writeDouble(longitude)
    parcel.writeInt(parsedTime)
  }

  override fun describeContents() = 0
}
