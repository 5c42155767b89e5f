/*
 * Drives a store screen that lists in-app currency products and buys them. The product list from
 * the LCE data is sorted by price and mapped to screen items, and the id of the product being
 * bought is joined in to mark its row. The load and change flows are handed to setup at
 * construction. A tap on a product starts a purchase only when no other is marked. When the
 * purchase ends, the mark is cleared and the screen either navigates back or reports the error.
 */
package cool.blaster.ui.store.purchase

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.BlasterApi
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.UserBalance
import cool.blaster.app.AccountManager
import cool.blaster.domain.entity.InAppProduct
import cool.blaster.domain.interactors.InteractorsModule
import cool.blaster.domain.interactors.purchases.BuyInAppCurrencyByIdInteractor
import cool.blaster.domain.interactors.purchases.ChangesInAppCurrencyPurchasesInteractor
import cool.blaster.domain.interactors.purchases.LoadInAppCurrencyPurchasesInteractor
import cool.blaster.system.billing.BillingManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.combineLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class PurchaseViewModel :
    ViewModel(),
    LceController<List<InAppProduct.Currency>> by LceControllerImpl() {

    private val accountManager: AccountManager by lazy { AccountManager }

    private val blasterApi: BlasterApi = NetworkModule.blasterApi

    private val changesInteractor: ChangesInAppCurrencyPurchasesInteractor =
        InteractorsModule.changesInAppCurrencyPurchasesInteractor

    private val loadInteractor: LoadInAppCurrencyPurchasesInteractor =
        InteractorsModule.loadInAppCurrencyPurchasesInteractor

    internal val buyInteractor: BuyInAppCurrencyByIdInteractor =
        InteractorsModule.buyInAppCurrencyInteractor

    /**
     * Id of the product whose purchase is in flight, or the empty string when none is. The items
     * list, isCloseable and the tap guard all read it.
     */
    internal val itemLoadingId = MutableLiveData("")

    /**
     * Products are sorted ascending by price before mapping, so prices 5 and 2 are listed as 2
     * then 5. Every item whose id equals the loading id is flagged.
     */
    val items: LiveData<List<CurrencyPurchaseListItem>> =
        combineLiveData(data, itemLoadingId) { dataItems, s ->
            mapToItem(dataItems.sortedBy { it.price }, s)
        }

    val balance: LiveData<UserBalance> = AccountManager.balanceChanges().asLiveData()

    /**
     * The screen may be closed only while no purchase is marked, that is, when the id is null or
     * empty.
     */
    val isCloseable: LiveData<Boolean> = itemLoadingId.map { it.isNullOrEmpty() }

    val navigationBack = SingleLiveEvent<Unit>()
    val openExchangeScreen = SingleLiveEvent<String>()


    init {
        setup(
            viewModelScope,
            loadInteractor.execute(),
            changesInteractor.execute()
        )
    }

    fun onExchangeClicked() {
        viewModelScope.launch {
            // flowOn moves only the upstream API call to IO, so this assignment runs in the
            // viewModelScope coroutine.
            exchangeLink()
                .collect { openExchangeScreen.value = it }
        }
    }

    // Errors are swallowed, so nothing is emitted when the link can't be loaded.
    private fun exchangeLink(): Flow<String> = flow {
        // The star balance is appended as a diamonds query parameter, so a balance of 30 adds
        // "&diamonds=30" to the fetched link.
        emit(blasterApi.exchangeLink().link + "&diamonds=" + accountManager.balance.star.value)
    }
        .catch { }
        .flowOn(Dispatchers.IO)

    private fun mapToItem(
        collection: Collection<InAppProduct.Currency>,
        s: String
    ): List<CurrencyPurchaseListItem> {
        // The list is presized to the input, and output order follows the collection's iteration
        // order.
        val res = ArrayList<CurrencyPurchaseListItem>(collection.size)
        for (currency in collection) {
            res.add(
                CurrencyPurchaseListItem(
                    currency.id,
                    currency.price,
                    currency.priceCurrencyCode,
                    currency.amount,
                    s == currency.id
                )
            )
        }

        return res
    }

    fun onPurchaseItemClicked(item: CurrencyPurchaseListItem) {
        // Taps are ignored while another purchase is in progress.
        if (itemLoadingId.value.isNullOrEmpty()) {
            viewModelScope.launch {
                // Successes and errors are both wrapped in Result, so the collector clears the
                // loading id on either outcome.
                buyInteractor.execute(item.id)
                    .onStart {
                        itemLoadingId.postValue(item.id)
                        // onStart runs before the purchase flow is collected, so the item is
                        // marked and the buy starts 500 ms later.
                        delay(500)
                    }
                    .map { Result.success(it) }
                    .catch { emit(Result.failure(it)) }
                    .collect { result ->
                        itemLoadingId.postValue("")

                        result
                            .onSuccess { navigationBack.postValue(Unit) }
                            .onFailure {
                                // A user cancellation only clears the mark, and every other
                                // failure is passed to handleError.
                                if (it !is BillingManager.BillingException.UserCanceled) {
                                    handleError(it)
                                }
                            }
                    }
            }
        }
    }
}
