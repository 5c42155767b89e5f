/*
 * Supplies StorageModule's balance storage through a no-argument function, read on each call.
 */
package cool.blaster.app

import cool.blaster.api.data.UserBalance
import cool.blaster.data.storage.Storage
import cool.blaster.data.storage.StorageModule

object BalanceStorageGetter : () -> Storage<UserBalance> {
    override fun invoke() = StorageModule.balanceStorage
}
