/*
 * Loads subscriptions and purchases for an authorized account, then watches subscription purchase
 * changes and validates each purchase not yet acknowledged.
 */
package cool.blaster.ui

import cool.blaster.app.AccountManager
import cool.blaster.util.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect

internal suspend fun CoroutineScope.loadBilling(activity: MainActivity) {
	if (AccountManager.isAuthorized()) {
		// Separate try blocks let purchases load even if subscriptions fail; errors are only
		// logged.
		try {
			activity.loadSubscriptions()
		} catch (error: Throwable) {
			loge(this, "MainActivity", "Load subs exception", error)
		}

		try {
			activity.loadPurchases()
		} catch (error: Throwable) {
			loge(this, "MainActivity", "Load purchases exception", error)
		}
	}

	// collect suspends until the flow completes, so this call keeps running while changes arrive.
	activity.billingManager.processingSubscriptionPurchasesChanges().collect { purchases ->
		for (purchase in purchases) {
			if (!purchase.isAcknowledged) {
				activity.validatePurchase(purchase.sku, purchase.purchaseToken)
			}
		}
	}
}
