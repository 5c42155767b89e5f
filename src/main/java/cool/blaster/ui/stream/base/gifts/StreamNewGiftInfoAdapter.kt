/*
 * Shows incoming stream gifts in a list of at most three entries, holding extra gifts in a pending
 * queue and removing each shown gift once its lifetime runs out. addToQueue updates a gift that is
 * already shown (a combo), or else adds or replaces it in the queue. One coroutine moves queued
 * gifts onto the list, 700 ms apart, while fewer than three are shown. Each shown gift has a
 * removal timer keyed by gift id; when it fires, the gift is removed and the queue runs again.
 */
package cool.blaster.ui.stream.base.gifts

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import cool.blaster.api.data.UserData
import cool.blaster.domain.entity.StreamNewGiftInfo
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseItemDiffCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class StreamNewGiftInfoAdapter(
    private val onUserClicked: (UserData) -> Unit,
    private val onItemClicked: (StreamNewGiftInfo) -> Unit,
) : BaseAdapter<StreamNewGiftInfo, BasicGiftViewHolder>(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.immediate
    /**
     * Removal timers keyed by gift id; the old timer is cancelled before a new one is stored, so
     * each id has at most one.
     */
    private val timerJobs = mutableMapOf<String, Job>()
    private var onGiftShowed: (StreamNewGiftInfo) -> Unit = {}
    private var onGiftCombo: (StreamNewGiftInfo) -> Unit = {}

    fun doOnGiftShowed(onGiftShowed: (StreamNewGiftInfo) -> Unit) {
        this.onGiftShowed = onGiftShowed
    }

    fun doOnGiftCombo(onGiftCombo: (StreamNewGiftInfo) -> Unit) {
        this.onGiftCombo = onGiftCombo
    }

    private val giftsQueue = mutableListOf<StreamNewGiftInfo>()
    private var queueJob: Job? = null

    fun addToQueue(giftInfo: StreamNewGiftInfo) {
        val items = this.items

        // A gift that is already shown skips the queue, so repeated sends update its count in
        // place.
        if (items.any { it.gift.id == giftInfo.gift.id }) {
            addOrUpdateItems(giftInfo)
            return
        }

        val queueIndex = giftsQueue.indexOfFirst { it.gift.id == giftInfo.gift.id }

        if (queueIndex != -1) {
            // Replacing in place keeps the gift's queue position and shows only its newest data.
            giftsQueue[queueIndex] = giftInfo
        } else {
            giftsQueue.add(giftInfo)
        }

        runQueueIfNeeded()
    }

    /**
     * Drops pending gifts and stops the drain loop before the shown items are cleared.
     */
    override fun clear() {
        giftsQueue.clear()
        queueJob?.cancel()
        super.clear()
    }

    private fun runQueueIfNeeded() {
        // Only one drain loop runs at a time; gifts added while it runs are picked up by that
        // loop.
        if (queueJob?.isActive == true) return

        // Moves queued gifts to the list one at a time while fewer than three are shown
        queueJob = launch {
            // The count is checked again on each pass: with two shown and three queued, one is
            // added and the loop stops at three until a removal timer restarts it.
            while (giftsQueue.isNotEmpty() && items.count() < 3) {
                val info = giftsQueue.removeFirst()
                addOrUpdateItems(info)
                delay(700)
            }
        }
    }

    private fun addOrUpdateItems(info: StreamNewGiftInfo) {
        val itemIndex = items.indexOfFirst { it.gift.id == info.gift.id }
        val items = this.items.toMutableList()

        if (itemIndex != -1) {
            items[itemIndex] = info
            onGiftCombo(info)
        } else {
            // New gifts go to the top of the list.
            items.add(0, info)
            onGiftShowed(info)
        }

        startOrRestTimerRemove(info)
        setItems(items)
    }

    private fun startOrRestTimerRemove(info: StreamNewGiftInfo) {
        // A combo restarts the full timeOfLife from the latest update.
        timerJobs[info.gift.id]?.cancel()
        timerJobs[info.gift.id] = launch {
            delay(info.timeOfLife)
            // Reads the current items after the delay, since the list may have changed meanwhile.
            val items = this@StreamNewGiftInfoAdapter.items.toMutableList()
            items.removeAll { it.gift.id == info.gift.id }
            setItems(items)
            timerJobs.remove(info.gift.id)
            runQueueIfNeeded()
        }
    }

    override fun diffCallback(
        oldItems: List<StreamNewGiftInfo>,
        newItems: List<StreamNewGiftInfo>,
    ): DiffUtil.Callback = StreamGiftInfoDiffCallback(oldItems, newItems)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicGiftViewHolder {
        return BasicGiftViewHolder(
            parentView = parent,
            onUserClicked = onUserClicked,
            onItemClicked = onItemClicked,
        )
    }

    class StreamGiftInfoDiffCallback(
        oldList: List<StreamNewGiftInfo>,
        newList: List<StreamNewGiftInfo>,
    ) : BaseItemDiffCallback<StreamNewGiftInfo>(oldList, newList) {

        override fun areItemsTheSame(oldItem: StreamNewGiftInfo, newItem: StreamNewGiftInfo): Boolean {
            return oldItem.gift.id == newItem.gift.id
        }

        override fun areContentsTheSame(oldItem: StreamNewGiftInfo, newItem: StreamNewGiftInfo): Boolean {
            // Only count is compared, so DiffUtil rebinds a gift only when its count changes.
            return oldItem.count == newItem.count
        }
    }
}
