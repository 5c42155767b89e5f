/*
 * Turns a stream of nullable user data into a stream of booleans, true whenever a user value is
 * present.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AuthChangesFlow(
    private val upstream: Flow<UserData?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AuthChangesFlowCollector(collector, this))
    }
}
