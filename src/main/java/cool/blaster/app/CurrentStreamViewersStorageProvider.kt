/*
 * Supplies the current-stream viewers storage as a function object, reading StorageModule again on
 * every invoke.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule

object CurrentStreamViewersStorageProvider : () -> Storage<StreamViewersData> {
    override fun invoke(): Storage<StreamViewersData> = StorageModule.currentStreamViewersStorage
}
