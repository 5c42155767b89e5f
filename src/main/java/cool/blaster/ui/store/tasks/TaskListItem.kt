/*
 * Defines the two kinds of row in the task store list, a section header and a task, as one sealed
 * type. Each row returns its layout resource as its view type, which the adapter uses to pick a
 * view holder. Both rows can be written to a Parcel and rebuilt by their CREATOR, which reads
 * values back in the same order they were written.
 */
package cool.blaster.ui.store.tasks

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.LayoutRes

import cool.blaster.R
import cool.blaster.api.data.Amount
import cool.blaster.api.data.ListItem
import cool.blaster.api.data.TaskData

/**
 * Sealed, so every row is either a HeaderItem or a TaskItem.
 */
sealed class TaskListItem : ListItem() {

    data class HeaderItem(val header: String) : TaskListItem() {

        @LayoutRes override fun getItemViewType(): Int = R.layout.item_store_header

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(header)
        }

        companion object CREATOR : Parcelable.Creator<HeaderItem> {
            /**
             * The `!!` holds because header is a non-null String, so writeToParcel never writes
             * null here.
             */
            override fun createFromParcel(parcel: Parcel): HeaderItem = HeaderItem(parcel.readString()!!)

            override fun newArray(size: Int): Array<HeaderItem?> = arrayOfNulls(size)
        }
    }

    data class TaskItem(
            val id: Int,
            val amount: Amount,
            val title: String,
            val buttonText: String?,
            val actionUri: String,
            val status: TaskData.Status,
            val gradientColorFrom: Int,
            val gradientColorTo: Int
    ) : TaskListItem() {

        @LayoutRes override fun getItemViewType(): Int = R.layout.item_store_task

        override fun describeContents(): Int = 0

        /**
         * Field order here must match the argument order in createFromParcel, or values land in
         * the wrong fields.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeParcelable(amount, flags)
            parcel.writeString(title)
            // buttonText may be null, so it is read back without `!!`.
            parcel.writeString(buttonText)
            parcel.writeString(actionUri)
            // Status is stored by constant name and restored with valueOf, which throws if the
            // name is not a current constant.
            parcel.writeString(status.name)
            parcel.writeInt(gradientColorFrom)
            parcel.writeInt(gradientColorTo)
        }

        companion object CREATOR : Parcelable.Creator<TaskItem> {
            override fun createFromParcel(parcel: Parcel): TaskItem = TaskItem(
                    parcel.readInt(),
                    parcel.readParcelable<Amount>(TaskItem::class.java.classLoader)!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    TaskData.Status.valueOf(parcel.readString()!!),
                    parcel.readInt(),
                    parcel.readInt()
            )

            override fun newArray(size: Int): Array<TaskItem?> = arrayOfNulls(size)
        }
    }
}
