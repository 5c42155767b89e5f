/*
 * Drives the store screen: setup gives the LCE controller the zipped user, task and product loads,
 * plus a flow that reports content only when both stored lists are filled. Balance is exposed as
 * LiveData, clicks are posted as events for the view, and the exchange click sends a link carrying
 * the star balance. Scroll reports from both lists merge into one flag.
 */
package cool.blaster.ui.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.UserBalance
import cool.blaster.app.AccountManager
import cool.blaster.app.StoreManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.zip
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class StoreViewModel :
    ViewModel(),
    LceController<Unit> by LceControllerImpl() {

    private val accountManager by lazy { AccountManager }
    private val storeManager by lazy { StoreManager }

    val balance: LiveData<UserBalance>

    val navigationBack = SingleLiveEvent<Unit>()
    val openPurchaseDialog = SingleLiveEvent<Unit>()
    val openExchangeScreen = SingleLiveEvent<String>()

    val openWithdrawFaqPopup = SingleLiveEvent<Unit>()
    val openWithdrawPopup = SingleLiveEvent<Unit>()

    val childrenScrollable = MutableLiveData(false)

    init {
        // The zip result is mapped to Unit to fit the controller's Unit content type, while
        // changesData checks the lists already held by storeManager.
        setup(
                scope = viewModelScope,
                loadData = zip(
                        accountManager.loadUser(),
                        storeManager.loadTasks(),
                        storeManager.loadProducts()
                )
                        .map { },
                changesData = flow {
                    // Content is only reported once both tasks and products are present
                    if (storeManager.tasks.isEmpty() || storeManager.products.isEmpty()) {
                        // Returning completes the flow without emitting, so no content is
                        // reported.
                        return@flow
                    }

                    emit(Unit)
                })

        balance = accountManager.balanceChanges().asLiveData()
    }

    fun onPurchaseClicked() {
        openPurchaseDialog.postValue(Unit)
    }

    fun onBackPressed() {
        navigationBack.postValue(Unit)
    }

    fun onExchangeClicked() {
        viewModelScope.launch {
            // Load failures are caught and dropped, so no event fires and the coroutine ends
            // quietly.
            exchangeLink()
                    .catch { }
                    .collect {
                        // Set directly rather than posted, since viewModelScope runs on the main
                        // thread.
                        openExchangeScreen.value = it
                    }
        }
    }

    // Appends the current star balance to each loaded exchange link
    private fun exchangeLink(): Flow<String> {
        // Balance is read as each link is mapped: "?ref=a" with 12 stars becomes
        // "?ref=a&diamonds=12".
        return storeManager.loadExchangeLink()
                .map {
                    "$it&diamonds=${accountManager.balance.star.value}"
                }
    }

    fun onWithdrawFaqClicked() {
        openWithdrawFaqPopup.postValue(Unit)
    }

    fun onWithdrawClicked() {
        openWithdrawPopup.postValue(Unit)
    }

    fun onProductsChanged(canScroll: Boolean) {
        viewModelScope.launch {
            // The flag only turns on: a true from either list keeps it true after any later false.
            childrenScrollable.value = childrenScrollable.value == true || canScroll
        }
    }

    fun onTasksChanged(canScroll: Boolean) {
        viewModelScope.launch {
            childrenScrollable.value = childrenScrollable.value == true || canScroll
        }
    }
}
