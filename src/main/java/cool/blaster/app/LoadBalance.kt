/*
 * Fetches the balance from the API, stores it in AccountManager.balance, then emits that stored
 * value.
 */
package cool.blaster.app

import cool.blaster.api.data.UserBalance
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<UserBalance>.loadBalance() {
    AccountManager.run {
        val response = blasterApi.balance()
        balance = response.balance
        emit(AccountManager.balance)
    }
}
