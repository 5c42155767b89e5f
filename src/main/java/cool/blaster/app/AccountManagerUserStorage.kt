/*
 * Supplies the user storage lazily, reading StorageModule each time the lambda is invoked.
 */
package cool.blaster.app

import cool.blaster.api.data.UserData
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule

internal val userStorageProvider: () -> Storage<UserData> = { StorageModule.userStorage }
