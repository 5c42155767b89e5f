/*
 * Keeps the store's gift, task, product and in-app currency lists in storage-backed properties and
 * refreshes them from the network API. Each loader returns a cold flow: when collected, it fetches
 * from the API, writes the result into the matching property, and emits the value read back
 * through that property. The change functions expose the matching storage's change stream, so
 * observers can follow writes made by the loaders.
 */
package cool.blaster.app

import cool.blaster.api.NetworkModule
import cool.blaster.api.data.GiftData
import cool.blaster.api.data.InAppCurrency
import cool.blaster.api.data.ProductData
import cool.blaster.api.data.TaskData
import cool.blaster.data.storage.StorageModule
import cool.blaster.data.storage.storageProperty
import cool.blaster.util.logd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

object StoreManager {
    // Storage
    private val giftsStorage by lazy { StorageModule.storeGiftsStorage }
    /**
     * Each storage is looked up from StorageModule on first access.
     */
    private val tasksStorage by lazy { StorageModule.storeTasksStorage }
    private val productsStorage by lazy { StorageModule.storeProductsStorage }
    private val inAppCurrenciesStorage by lazy { StorageModule.storeInAppCurrenciesStorage }

    /**
     * The setter is internal, so only code in this module, such as the loaders below, can replace
     * the stored list.
     */
    var gifts by storageProperty(giftsStorage, emptyList())
        public get
        internal set

    var tasks by storageProperty(tasksStorage, emptyList())
        public get
        internal set

    var products by storageProperty(productsStorage, emptyList())
        public get
        internal set

    var inAppCurrencies by storageProperty(inAppCurrenciesStorage, emptyList())
        public get
        internal set

    fun giftsChanges(): Flow<List<GiftData>> = giftsStorage.changesNotNull()

    fun tasksChanges(): Flow<List<TaskData>> = tasksStorage.changesNotNull()

    fun productsChanges(): Flow<List<ProductData>> = productsStorage.changesNotNull()

    fun inAppCurrenciesChanges(): Flow<List<InAppCurrency>> = inAppCurrenciesStorage.changesNotNull()

    // API
    private val api by lazy { NetworkModule.blasterApi }

    /**
     * When useCachedData is true and gifts is non-empty, the cached list is emitted with no
     * network call. An empty cache always triggers a fetch.
     */
    fun loadGifts(useCachedData: Boolean = false): Flow<List<GiftData>> = if (useCachedData && gifts.isNotEmpty()) flowOf(gifts) else flow {
        // This flow has no flowOn, so the API call runs in the collector's context.
        api.storeGifts().also {
            gifts = it.gifts
            emit(gifts)
        }
    }

    /**
     * flowOn(Dispatchers.IO) moves the API call and the storage write upstream of it onto the IO
     * dispatcher.
     */
    fun loadTasks(): Flow<List<TaskData>> = flow {
        api.storeTasks().also {
            tasks = it.tasks
            emit(tasks)
        }
    }.flowOn(Dispatchers.IO)

    fun loadProducts(): Flow<List<ProductData>> = flow {
        api.storeProducts().also {
            products = it.products
            emit(products)
        }
    }.flowOn(Dispatchers.IO)

    fun loadInAppCurrencies(): Flow<List<InAppCurrency>> = flow {
        api.storePurchases().also {
            inAppCurrencies = it.currencyPurchases
            emit(inAppCurrencies)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The link is not stored, so every collection calls the API again.
     */
    fun loadExchangeLink(): Flow<String> = flow {
        api.exchangeLink().also {
            emit(it.link)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Runs in the caller's context and leaves the stored product list unchanged. The log line is
     * reached only if the API call returns normally.
     */
    suspend fun buyProductById(productId: Int) {
        api.buyProductById(productId)
        logd(message = "product bought. id: $productId")
    }

    /**
     * Returns the response's isSuccessful flag. A log line is written only when it is true.
     */
    suspend fun validatePurchase(productId: String, purchaseData: String): Boolean =
        api.validatePurchase(productId, purchaseData).isSuccessful.also {
            if (it) logd(message = "purchase validated. purchase: $productId")
        }
}
