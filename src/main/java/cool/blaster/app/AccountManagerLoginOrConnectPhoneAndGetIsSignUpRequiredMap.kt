/*
 * Turns a flow of nullable users into a flow of Booleans by collecting it with
 * SignUpRequiredCollector, which gets the downstream collector and this flow.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerLoginOrConnectPhoneAndGetIsSignUpRequiredMap(
    private val flow: Flow<UserData?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(SignUpRequiredCollector(collector, this))
}
