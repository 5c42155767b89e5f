/*
 * Singleton message that stands for the suggestions row, using id -2 and the
 * item_message_suggestions layout as its view type, so it sits in the same list as real
 * MessageData.
 */
package cool.blaster.api.data

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R

object ChatSuggestions : MessageData(-2, true, 0, 0, "", "1970-01-01T22:51:40.982Z", 1, "suggestions", null) {
    override fun getItemViewType(): Int = R.layout.item_message_suggestions

    @JvmField
    val CREATOR: Parcelable.Creator<ChatSuggestions?> = object : Parcelable.Creator<ChatSuggestions?> {
        // Uses the same marker scheme as ChatLoader: it writes 1 and reads back this object for a
        // nonzero value, or null for 0.
        override fun createFromParcel(source: Parcel): ChatSuggestions? = if (source.readInt() != 0) ChatSuggestions else null

        override fun newArray(size: Int): Array<ChatSuggestions?> = arrayOfNulls(size)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
