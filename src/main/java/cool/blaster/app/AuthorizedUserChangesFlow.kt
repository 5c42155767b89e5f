/*
 * Extension functions wrap a nullable user stream in AuthChangesFlow or AuthorizedUserChangesFlow.
 * The latter gives each collect call a new filtering collector.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<UserData?>.authChanges() = AuthChangesFlow(this)

fun Flow<UserData?>.authorizedUserChanges() = AuthorizedUserChangesFlow(this)

class AuthorizedUserChangesFlow(
    private val upstream: Flow<UserData?>
) : Flow<UserData?> {
    override suspend fun collect(collector: FlowCollector<UserData?>) {
        upstream.collect(AuthorizedUserChangesFlowCollector(collector, this))
    }
}
