/*
 * Parcelable ad placement message. The helpers compare page and type with fixed strings, so any
 * other value returns false.
 */
package cool.blaster.api.data

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class AdSocketResponse(val page: String, val type: String) : Data(), Parcelable {

    fun isShowInFeed() = page == "feed"

    fun isNativeAd() = type == "native"

    fun isInterstitialAd() = type == "interstitial"
}
