/*
 * Holds app-wide single instances of the phone helper and billing manager, each created on first
 * access.
 */
package cool.blaster.system

import cool.blaster.system.billing.BillingManager

object SystemModule {
    val phoneHelper: PhoneHelper by lazy {
        PhoneHelper()
    }

    val billingManager: BillingManager by lazy {
        BillingManager()
    }
}
