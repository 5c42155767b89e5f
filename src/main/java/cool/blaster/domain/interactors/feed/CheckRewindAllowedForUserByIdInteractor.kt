/*
 * Decides whether a user may rewind: premium accounts and the swypeback toggle pass at once, and
 * otherwise the first REWIND product is bought, loading products if the cached list is empty. Ids
 * that passed through a purchase are kept in an in-memory set so later calls skip buying. Any
 * exception returns false.
 */
package cool.blaster.domain.interactors.feed

import cool.ToggleControl
import cool.blaster.api.data.ProductData
import cool.blaster.app.AccountManager
import cool.blaster.app.StoreManager
import cool.blaster.util.loge

import kotlinx.coroutines.flow.single

internal class CheckRewindAllowedForUserByIdInteractor(
    private val accountManager: AccountManager,
    private val storeManager: StoreManager,
    private val toggleControl: ToggleControl
) {
    private val purchasedRewindUserIds = mutableSetOf<Long>()

    suspend fun execute(userId: Long) = try {
        when {
            accountManager.userOrNull?.isPremiumActivated() == true -> true
            toggleControl.isSwypebackEnabled -> true
            userId in purchasedRewindUserIds -> true
            else -> {
                // single() throws unless the load flow emits exactly one list, and the catch below
                // turns that into false.
                val products = storeManager.products.ifEmpty {
                    storeManager.loadProducts().single()
                }
                val rewindProduct = products.firstOrNull { it.type == ProductData.Type.REWIND }
                if (rewindProduct != null) {
                    storeManager.buyProductById(rewindProduct.id)
                    purchasedRewindUserIds.add(userId)
                    true
                } else {
                    false
                }
            }
        }
    } catch (e: Exception) {
        loge(message = "fail bay rewind", throwable = e)
        false
    }
}
