/*
 * Passes each upstream user value to the downstream collector as true when it is non-null and
 * false when it is null.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData

import kotlinx.coroutines.flow.FlowCollector

class AuthChangesFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val outer: AuthChangesFlow,
) : FlowCollector<UserData?> {
    override suspend fun emit(value: UserData?) {
        collector.emit(value != null)
    }
}
