/*
 * Wraps a single DialogData and parcels it by delegating entirely to DialogData's own
 * writeToParcel and CREATOR, adding no fields of its own.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

data class DialogCreateResponseData(
        val dialog: DialogData

) : Data() {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes only the dialog, so createFromParcel can hand the parcel straight to
     * DialogData.CREATOR; the incoming flags are not forwarded.
     */
    override fun writeToParcel(parcel: Parcel, p1: Int) {
        dialog.writeToParcel(parcel, 0)
    }

    class Creator : Parcelable.Creator<DialogCreateResponseData> {
        override fun createFromParcel(parcel: Parcel): DialogCreateResponseData =
                DialogCreateResponseData(
                        DialogData.CREATOR.createFromParcel(parcel)
                )

        override fun newArray(size: Int): Array<DialogCreateResponseData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DialogCreateResponseData> = Creator()
    }
}
