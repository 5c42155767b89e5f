/*
 * Turns each product list emitted by StoreManager into screen rows: active products first, then,
 * only when inactive ones exist, a header followed by those. Loading state comes from the
 * delegated LceControllerImpl through setup, which gets this scope, an empty initial flow and the
 * mapped changes flow.
 */
package cool.blaster.ui.store.products

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cool.blaster.R
import cool.blaster.api.data.Amount
import cool.blaster.api.data.ProductData
import cool.blaster.app.Application
import cool.blaster.app.StoreManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class ProductsViewModel : ViewModel(), LceController<List<ProductListItem>> by LceControllerImpl() {

    /**
     * One-shot event; every premium price tap posts to it, whichever item was tapped.
     */
    val showHyperBlasterDialog = SingleLiveEvent<Unit>()

    init {
        setup(
                viewModelScope,
                // Nothing is loaded up front; products come from the changes flow
                flow { },
                StoreManager
                        .productsChanges()
                        .map { products -> products.toProductList() }
        )
    }

    fun onPremiumPriceClicked(item: ProductListItem.ProductItem) {
        showHyperBlasterDialog.postValue(Unit)
    }

    @OptIn(ExperimentalStdlibApi::class)
    internal fun List<ProductData>.toProductList(): List<ProductListItem> {

        // A null premiumPrice gives a null premium amount; otherwise it is converted with toInt.
        fun ProductData.toItem() = ProductListItem.ProductItem(
                id,
                title,
                description,
                Amount.Coin(price),
                premiumPrice?.let { Amount.Coin(this.premiumPrice.toInt()) },
                status,
                icon
        )

        // Products with a status other than ACTIVE or INACTIVE are dropped; for example [A active,
        // B inactive] becomes [A, header, B].
        val activeProducts = filter { it.status == ProductData.Status.ACTIVE }.map { it.toItem() }
        // Application.context must be set before an emission arrives, since the !! throws
        // otherwise.
        val header = ProductListItem.HeaderItem(Application.context!!.getString(R.string.balance_soon))
        val inactiveProducts = filter { it.status == ProductData.Status.INACTIVE }.map { it.toItem() }


        return buildList {
            addAll(activeProducts)
            if (inactiveProducts.isNotEmpty()) {
                add(header)
                addAll(inactiveProducts)
            }
        }
    }
}
