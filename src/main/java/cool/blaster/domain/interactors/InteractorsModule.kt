/*
 * Builds interactors by passing each one the shared manager objects and SystemModule's
 * billingManager, which is read again on every build. Every property has a custom getter, so each
 * read creates a new interactor and nothing is cached here; callers that need one shared instance
 * must keep the reference. Two of the five are public and three are internal.
 */
package cool.blaster.domain.interactors

import cool.ToggleControl
import cool.blaster.app.AccountManager
import cool.blaster.app.ConfigManager
import cool.blaster.app.NotificationCenterManager
import cool.blaster.app.StoreManager
import cool.blaster.domain.interactors.feed.CheckRewindAllowedForUserByIdInteractor
import cool.blaster.domain.interactors.purchases.BuyInAppCurrencyByIdInteractor
import cool.blaster.domain.interactors.purchases.ChangesInAppCurrencyPurchasesInteractor
import cool.blaster.domain.interactors.purchases.LoadInAppCurrencyPurchasesInteractor
import cool.blaster.system.SystemModule

object InteractorsModule {

    /**
     * The only interactor here that also gets ConfigManager and NotificationCenterManager.
     */
    val startUpInteractor get() = StartUpInteractor(
        accountManager = AccountManager,
        storeManager = StoreManager,
        billingManager = SystemModule.billingManager,
        configManager = ConfigManager,
        notificationCenterManager = NotificationCenterManager
    )

    val loadInAppCurrencyPurchasesInteractor get() = LoadInAppCurrencyPurchasesInteractor(
        storeManager = StoreManager,
        billingManager = SystemModule.billingManager
    )

    /**
     * Takes the same two dependencies as loadInAppCurrencyPurchasesInteractor.
     */
    internal val changesInAppCurrencyPurchasesInteractor get() = ChangesInAppCurrencyPurchasesInteractor(
        storeManager = StoreManager,
        billingManager = SystemModule.billingManager
    )

    internal val buyInAppCurrencyInteractor get() = BuyInAppCurrencyByIdInteractor(
        billingManager = SystemModule.billingManager
    )

    internal val checkRewindAllowedInteractor get() = CheckRewindAllowedForUserByIdInteractor(
        accountManager = AccountManager,
        storeManager = StoreManager,
        toggleControl = ToggleControl
    )
}
