/*
 * Wraps each emitted user in Result.success and forwards it to the downstream collector.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerReloadProfileMapCollector(
    private val collector: FlowCollector<Result<UserData>>,
): FlowCollector<UserData> {
    override suspend fun emit(value: UserData) =
        collector.emit(Result.success(value))
}
