/*
 * Supplies the billing manager held by SystemModule as a no-argument function object.
 */
package cool.blaster.ui

import cool.blaster.system.SystemModule
import cool.blaster.system.billing.BillingManager

internal object MainActivityBillingManagerProvider : Function0<BillingManager> {

	override fun invoke(): BillingManager {
		return SystemModule.billingManager
	}

}
