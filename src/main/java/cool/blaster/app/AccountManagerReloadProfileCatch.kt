/*
 * Turns a caught exception into Result.failure and emits it, so downstream still receives a value.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerReloadProfileCatch(
    private val collector: FlowCollector<Result<UserData>>,
): FlowCollector<Throwable> {
    override suspend fun emit(value: Throwable) = collector.emit(Result.failure(value))
}
