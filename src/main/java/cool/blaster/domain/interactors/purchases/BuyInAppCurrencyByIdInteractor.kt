/*
 * Starts the billing purchase flow for an id and maps each emission to Unit, hiding its payload.
 */
package cool.blaster.domain.interactors.purchases

import cool.blaster.system.billing.BillingManager

import kotlinx.coroutines.flow.map

internal class BuyInAppCurrencyByIdInteractor(
    private val billingManager: BillingManager
) {

    fun execute(id: String) = billingManager.launchPurchaseFlow(id).map { }
}
