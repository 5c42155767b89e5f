package cool.blaster.app

import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns user results into a Boolean flow that emits only true or false, never null.
 */
class SignUpRequiredCollector(private val collector: FlowCollector<Boolean>, private val owner: Any) : FlowCollector<UserData?> {
    // sign-up is required when no user came back
    override suspend fun emit(value: UserData?) {
        collector.emit(value == null)
    }
}
