/*
 * Backs the in-stream gift store screen, where a user picks a gift, sees their balance in its
 * currency and sends it to the stream. The delegated LCE controller owns the loaded gift list
 * (data) and content visibility; init feeds it a fresh load plus the stream of later gift changes.
 * The selection lives in selectedItemId, with a companion-level fallback id, and the list items,
 * selected gift, balance, button states and combo visibility are all derived from it. Sending sets
 * itemLoadingId for the duration of the request, which blocks repeat sends and closing.
 */
package cool.blaster.ui.stream.base.gifts.store

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.GiftData
import cool.blaster.api.data.GiftStyle
import cool.blaster.app.AccountManager
import cool.blaster.app.StoreManager
import cool.blaster.app.StreamsManager
import cool.blaster.app.VibrateUtils
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.ui.stream.base.gifts.combo.GiftComboController
import cool.blaster.util.and
import cool.blaster.util.combineLiveData
import cool.blaster.util.filterNotNull
import cool.blaster.util.merge
import cool.blaster.util.not
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class GiftsStoreViewModel(
    private val streamId: Long,
    openedByCaster: Boolean,
    selectedGiftId: Long?
) : ViewModel(),
    LceController<List<GiftData>> by LceControllerImpl() {

    private val accountManager by lazy { AccountManager }
    private val storeManager by lazy { StoreManager }
    private val streamsManager by lazy { StreamsManager }

    private val itemLoadingId = MutableLiveData(0L)
    val isOpenedByCaster = MutableLiveData(openedByCaster)
    /**
     * Initial selection comes from the argument, else the last gift picked in any earlier store,
     * else 0, which means nothing is selected.
     */
    private val selectedItemId: MutableLiveData<Long> = MutableLiveData(selectedGiftId ?: lastSelectGiftId ?: 0L)

    /**
     * If the selected id is not in the list, the last picked gift is used; when neither matches,
     * nothing is emitted.
     */
    val selectedItem = combineLiveData(data, selectedItemId) { items, selectedId ->
        items.find { selectedId != null && it.id == selectedId } ?: items.find { it.id == lastSelectGiftId }
    }.filterNotNull()

    val comboButtonViewController: GiftComboController by lazy {
        GiftComboController(viewModelScope, streamId, handleError = ::handleError)
    }

    val items: LiveData<List<GiftStoreListItem>> = combineLiveData(data, selectedItemId) { gifts, selectedItemId ->
        if (selectedItemId == null || selectedItemId != 0L) {
            mapToItems(gifts) {
                // Example: selection 7 is absent and lastSelectGiftId is 3, so gift 3 is shown as
                // selected.
                it.id == selectedItemId || (gifts.none { g -> g.id == selectedItemId } && it.id == lastSelectGiftId)
            }
        } else {
            // Nothing selected yet: select the first gift
            val firstGiftId = gifts.firstOrNull()?.id
            // Stores the first gift's id as the real selection so that selectedItem and the send
            // action agree with the highlighted row.
            if (firstGiftId != null) this.selectedItemId.value = firstGiftId
            mapToItems(gifts) {
                it.id == firstGiftId
            }
        }
    }

    val balanceAmount = combineLiveData(accountManager.balanceChanges().asLiveData(), selectedItem) { balance, selectedItem ->
        balance.getAmountOfCurrency(selectedItem.price.currency)
    }.distinctUntilChanged()
    val balanceTopUpVisible = balanceAmount.map {
        it.isCoin()
    }

    /**
     * A coin balance always enables sending; otherwise the balance must cover the price, e.g. 50
     * against a price of 40.
     */
    val sendButtonEnabled = combineLiveData(balanceAmount, selectedItem) { amount, selectedItem ->
        amount.isCoin() || amount >= selectedItem.price.value
    }.distinctUntilChanged()

    /**
     * itemLoadingId holds the id of the gift being sent, or 0 when idle.
     */
    val sendLoadingVisible = itemLoadingId.map { it == null || it != 0L }

    /**
     * The combo button replaces sending only for viewers whose last sent gift is the selected
     * BASIC gift while the combo controller is active.
     */
    val comboButtonVisible = merge(combineLiveData(isOpenedByCaster, comboButtonViewController.isActive, comboButtonViewController.lastSentGift, selectedItemId) { isOpenedByCaster, isActive, lastSentGift, selectedItemId ->
        !isOpenedByCaster && isActive && selectedItemId != null && lastSentGift.gift.giftId == selectedItemId && lastSentGift.gift.style == GiftStyle.BASIC
    }, MutableLiveData(false))

    val sendButtonVisible = isOpenedByCaster.not() and isContentVisible and comboButtonVisible.not()

    /**
     * The store cannot be closed while a send is in flight.
     */
    val isCloseable = itemLoadingId.map { it != null && it == 0L }

    val dismiss = SingleLiveEvent<Unit>()
    val openPurchaseDialog = SingleLiveEvent<Unit>()

    init {
        // Without the cache the gift list is reloaded every time the store opens.
        setup(viewModelScope, storeManager.loadGifts(useCachedData = false), storeManager.giftsChanges())
    }

    private fun mapToItems(items: Collection<GiftData>, isSelected: (GiftData) -> Boolean): List<GiftStoreListItem> {
        return items.map { GiftStoreListItem(it, isSelected(it)) }
    }

    fun onItemClicked(item: GiftStoreListItem) {
        VibrateUtils.hapticShortFeedback()
        // postValue applies asynchronously, but the remembered id is set at once.
        selectedItemId.postValue(item.gift.id)
        lastSelectGiftId = item.gift.id
    }

    fun onSendButtonClicked() {
        viewModelScope.launch {
            // Ignores taps while an earlier send is still running.
            if (itemLoadingId.value != 0L) return@launch
            val selectedGiftId = selectedItemId.value?.takeIf { it != 0L } ?: return@launch
            val gift = data.value.orEmpty().find { it.id == selectedGiftId } ?: return@launch
            // With too little balance, the purchase dialog opens and nothing is sent.
            if (accountManager.balance < gift.price) {
                openPurchaseDialog.postValue(Unit)
            } else {
                streamsManager.sendGift(streamId, selectedGiftId)
                    .onStart { itemLoadingId.postValue(selectedGiftId) }
                    .map { Result.success(it) }
                    .catch { t -> emit(Result.failure(t))}
                    .collect {
                        // Clears the loading state before handling both success and failure.
                        itemLoadingId.postValue(0L)
                        if (it.isFailure) {
                            handleError(it.exceptionOrNull()!!)
                        } else {
                            // Only non-BASIC gifts close the store; BASIC gifts keep it open so
                            // the combo button can take over.
                            if (gift.style != GiftStyle.BASIC) {
                                dismiss.postValue(Unit)
                            }
                        }
                    }
            }
        }
    }

    fun onBalanceClicked() {
        val balance = balanceAmount.value ?: return
        if (balance.isCoin()) openPurchaseDialog.postValue(Unit)
    }

    companion object {
        /**
         * Being in the companion object, this value outlives each view model and is shared by
         * every store opened in the process.
         */
        private var lastSelectGiftId: Long? = null
    }
}
