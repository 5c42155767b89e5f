/*
 * Logs uncaught coroutine failures under the main activity, with billing errors logged apart from
 * the rest.
 */
package cool.blaster.ui

import cool.blaster.system.billing.BillingManager
import cool.blaster.util.loge
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class BillingExceptionHandler(private val activity: MainActivity) :
		AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

	override fun handleException(context: CoroutineContext, exception: Throwable) {
		// A BillingException is logged with its errorCode, and any other throwable as a generic
		// coroutine exception; nothing is rethrown.
		if (exception is BillingManager.BillingException) {
			loge(activity, "MainActivity", "Billing exception ${exception.errorCode}", exception)
		} else {
			loge(activity, "MainActivity", "Coroutine exception", exception)
		}
	}

}
