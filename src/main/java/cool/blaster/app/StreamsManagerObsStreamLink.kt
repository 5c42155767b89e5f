/*
 * Each collection asks blasterApi for the OBS link and emits only its link string.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

public fun StreamsManager.obsStreamLink(): Flow<String> = flow {
    emit(
        blasterApi.streamObsLink()
            .link
    )
}
