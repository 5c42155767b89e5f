/*
 * Adapts a user flow into a Result flow: each user collected upstream goes through
 * AccountManagerReloadProfileMapCollector, which wraps it as a success.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerReloadProfileMap(
    private val flow: Flow<UserData>,
): Flow<Result<UserData>> {
    override suspend fun collect(collector: FlowCollector<Result<UserData>>) =
        flow.collect(AccountManagerReloadProfileMapCollector(collector = collector))
}
