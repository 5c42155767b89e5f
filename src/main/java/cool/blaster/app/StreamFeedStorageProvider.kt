/*
 * Acts as a function object that returns StorageModule's stream feed storage each time it is
 * invoked.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamListResponse
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule

internal object StreamFeedStorageProvider : () -> Storage<StreamListResponse> {
    override fun invoke(): Storage<StreamListResponse> {
        return StorageModule.streamFeedStorage
    }
}
