/*
 * Creates a new InMemoryStorage for the product list on every invocation.
 */
package cool.blaster.data.storage

import cool.blaster.api.data.ProductData

internal object StoreProductsStorageFactory : () -> InMemoryStorage<List<ProductData>> {

    override fun invoke(): InMemoryStorage<List<ProductData>> {
        return InMemoryStorage()
    }
}
