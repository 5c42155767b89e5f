/*
 * Forwards each upstream user downstream, but replaces temporary users with null.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData

import kotlinx.coroutines.flow.FlowCollector

class AuthorizedUserChangesFlowCollector(
    private val collector: FlowCollector<UserData?>,
    private val outer: AuthorizedUserChangesFlow,
) : FlowCollector<UserData?> {
    override suspend fun emit(value: UserData?) {
        collector.emit(
            if (value == null || value.isTemporaryUser) {
                null
            } else {
                value
            }
        )
    }
}
