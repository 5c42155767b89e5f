/*
 * Creates a new InMemoryStorage for the gift list on every invocation.
 */
package cool.blaster.data.storage

import cool.blaster.api.data.GiftData

internal object StoreGiftsStorageFactory : () -> InMemoryStorage<List<GiftData>> {

    override fun invoke(): InMemoryStorage<List<GiftData>> {
        return InMemoryStorage()
    }
}
