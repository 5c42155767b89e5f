/*
 * Links a phone with the code hash and entered code, sends the returned phone to analytics, emits
 * false downstream, then records the account as linked.
 */
package cool.blaster.app

import cool.blaster.api.NetworkModule
import cool.blaster.api.request.PhoneVerifyRequest
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerLoginOrConnectPhoneAndGetIsSignUpRequiredVerify(
    private val phoneCodeHash: String,
    private val code: String,
) {
    suspend operator fun invoke(collector: FlowCollector<Boolean>) {
        val account = AccountManager.blasterApi.phoneLink(PhoneVerifyRequest(phoneCodeHash, code))
        NetworkModule.authHelper.sendPhoneToAnalytics(account.phone)
        // No sign-up is required once the phone is linked
        collector.emit(false)
        // This runs after emit, so if emit throws, the account is not added.
        AccountManager.addLinkedAccount(account)
    }
}
