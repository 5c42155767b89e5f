/*
 * Carries promo banners, with an empty list as the Kotlin default.
 */
package cool.blaster.api.data

data class UserInfoResponse(
    val promos: ArrayList<PromoBanner> = arrayListOf()
)
