/*
 * Each collection fetches the stream list, stores it in streamFeedStorage, then emits it.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.flow

public fun StreamsManager.loadStreamList() = flow {
    streamFeedStorage.value = blasterApi.streamList()
    emit(streamFeedStorage.value)
}
