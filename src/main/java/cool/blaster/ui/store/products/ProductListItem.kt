/*
 * Models the rows of the store list as two parcelable variants: a product with its prices, status
 * and icon, and a plain text header. Each variant reports a layout resource as its view type,
 * which the adapter uses to pick a view holder and layout. Each writes its fields to a Parcel in a
 * fixed order, and its CREATOR reads them back in that same order.
 */
package cool.blaster.ui.store.products

import android.os.Parcel
import android.os.Parcelable
import cool.blaster.R
import cool.blaster.api.data.Amount
import cool.blaster.api.data.ListItem
import cool.blaster.api.data.ProductData

sealed class ProductListItem : ListItem() {
    data class ProductItem(
            val id: Int,
            val title: String,
            val description: String,
            val price: Amount,
            val premiumPrice: Amount?,
            val status: ProductData.Status,
            val iconUrl: String
    ) : ProductListItem() {
        /**
         * The layout resource id serves as the view type, so the adapter can inflate it directly.
         */
        override fun getItemViewType(): Int {
            return R.layout.item_store_product
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order must match the read order in createFromParcel. Status is stored by its
         * enum name, and premiumPrice may be written as null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(title)
            parcel.writeString(description)
            parcel.writeParcelable(price, flags)
            parcel.writeParcelable(premiumPrice, flags)
            parcel.writeString(status.name)
            parcel.writeString(iconUrl)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ProductItem> {
                // Each non-null assertion throws if its field was missing. premiumPrice is the
                // only field that may come back null. valueOf throws if the stored name matches no
                // Status constant.
                override fun createFromParcel(parcel: Parcel) = ProductItem(
                        id = parcel.readInt(),
                        title = parcel.readString()!!,
                        description = parcel.readString()!!,
                        price = parcel.readParcelable(ProductItem::class.java.classLoader)!!,
                        premiumPrice = parcel.readParcelable(ProductItem::class.java.classLoader),
                        status = ProductData.Status.valueOf(parcel.readString()!!),
                        iconUrl = parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<ProductItem>(size)
            }
        }
    }

    data class HeaderItem(val header: String) : ProductListItem() {
        override fun getItemViewType(): Int {
            return R.layout.item_store_header
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Only the header string is written, and createFromParcel below reads it back with a
         * non-null assertion.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(header)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<HeaderItem> {
                override fun createFromParcel(parcel: Parcel) = HeaderItem(parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<HeaderItem>(size)
            }
        }
    }
}
