/*
 * Supplies the token storage lazily, reading StorageModule each time the lambda is invoked.
 */
package cool.blaster.app

import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule

internal val tokenStorageProvider: () -> Storage<String> = { StorageModule.tokenStorage }
