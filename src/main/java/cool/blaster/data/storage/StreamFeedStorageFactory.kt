/*
 * Creates a new InMemoryStorage for the stream feed response on every invocation.
 */
package cool.blaster.data.storage

import cool.blaster.api.data.stream.StreamListResponse

internal object StreamFeedStorageFactory : () -> InMemoryStorage<StreamListResponse> {

    override fun invoke(): InMemoryStorage<StreamListResponse> {
        return InMemoryStorage()
    }
}
