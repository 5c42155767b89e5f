/*
 * Creates a new InMemoryStorage for the in-app currency list on every invocation.
 */
package cool.blaster.data.storage

import cool.blaster.api.data.InAppCurrency

internal object StoreInAppCurrenciesStorageFactory : () -> InMemoryStorage<List<InAppCurrency>> {

    override fun invoke(): InMemoryStorage<List<InAppCurrency>> {
        return InMemoryStorage()
    }
}
