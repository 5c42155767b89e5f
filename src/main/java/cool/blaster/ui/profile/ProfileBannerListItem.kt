/*
 * Defines the closed set of profile banner list entries: three fixed, data-free singletons and
 * promo entries.
 */
package cool.blaster.ui.profile

import cool.blaster.api.data.PromoBanner

sealed class ProfileBannerListItem {
    object QualityItem : ProfileBannerListItem()
    object AdviceItem : ProfileBannerListItem()
    object PremiumOfferItem : ProfileBannerListItem()
    /**
     * Unlike the singleton objects, each instance wraps its own PromoBanner.
     */
    class PromoItem(val promo: PromoBanner) : ProfileBannerListItem()
}
