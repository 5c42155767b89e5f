/*
 * Wraps one DialogData so it can travel as a Data parcelable, adding no bytes of its own to the
 * parcel.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable

class DialogDataContainer(val dialog: DialogData) : Data() {
    override fun describeContents() = 0
    /**
     * The incoming flags are not passed on; the dialog is written with 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dialog.writeToParcel(dest, 0)

    companion object CREATOR : Parcelable.Creator<DialogDataContainer> {
        override fun createFromParcel(p: Parcel) = DialogDataContainer(DialogData.CREATOR.createFromParcel(p))
        override fun newArray(size: Int) = arrayOfNulls<DialogDataContainer>(size)
    }
}
