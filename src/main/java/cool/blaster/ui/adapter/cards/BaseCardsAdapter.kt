/*
 * Keeps the list behind a RecyclerView of cards, with an optional add item and optional
 * placeholder items, and turns changes to it into animated updates. setItems and addUploadingCard
 * rebuild the shared items list, diff it against a copy of the old list with CardsDiffCallback,
 * dispatch the result through a ListUpdateHandler, and then scroll to the reported insert
 * position. Per-card status changes go out as array payloads, which the payload-aware
 * onBindViewHolder decodes. Lifecycle events set the visibility flag and send an animation toggle
 * to every row. Subclasses supply the view holders and the placeholder items.
 */
package cool.blaster.ui.adapter.cards

import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.CardData
import cool.blaster.api.data.ListItem
import cool.blaster.app.AccountManager
import cool.blaster.ui.adapter.cards.items.AddListItem
import cool.blaster.ui.adapter.cards.items.PlaceholderListItem
import cool.blaster.ui.adapter.cards.viewholders.BaseAddViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.ui.adapter.cards.viewholders.BasePlaceholderViewHolder
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.ListUpdateHandler
import cool.blaster.ui.helpers.Playable
import cool.blaster.util.activity
import cool.blaster.util.logEvent
import cool.blaster.util.setOnClickListenerWithLock
import kotlin.math.max

/**
 * withAddCard and withPlaceholders are fixed at construction and decide whether each rebuild
 * appends the add item and the placeholders.
 */
abstract class BaseCardsAdapter(
    private val withAddCard: Boolean,
    private val withPlaceholders: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LifecycleEventObserver {

    companion object {
        /**
         * Placeholders only fill the gap between this total and the number of items already
         * present, so they never push the list past it.
         */
        private const val PLACEHOLDER_CARD_COUNT_MAX = 5

        /**
         * Each tag goes in slot 0 of an array payload; slot 1 holds the card id or the toggle
         * flag, and the loading payload carries its progress Float in slot 2.
         */
        private const val PAYLOAD_SHOW_RETRY = 1337
        private const val PAYLOAD_SHOW_LOADING = 322
        private const val PAYLOAD_SHOW_PROCESSING = 2001

        private const val PAYLOAD_TOGGLE_ANIMATION = 2011
    }

    abstract fun getCardViewHolder(parent: ViewGroup): BaseCardViewHolder
    abstract fun getInstagramCardViewHolder(parent: ViewGroup): BaseCardViewHolder
    abstract fun getCardPlaceholderViewHolder(parent: ViewGroup): BasePlaceholderViewHolder
    abstract fun getCreateCardViewHolder(parent: ViewGroup): BaseAddViewHolder
    abstract fun getPlaceholders(): List<PlaceholderListItem>

    enum class ViewType {
        CARD, INSTAGRAM, ADD, PLACEHOLDER
    }

    /**
     * Every bind and every view-type lookup reads this list, so the mutating methods below copy it
     * before changing it.
     */
    val items = arrayListOf<ListItem>()

    /**
     * This is set only while the adapter is attached, so the safe calls skip any scroll request
     * made after detach.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * The flag starts true, and only setItems checks it before scrolling.
     */
    private var isScreenVisible: Boolean = true

    fun setItems(cardsList: List<ListItem>) {
        // The copy is needed because items is cleared in place, and the diff must still see the
        // old contents.
        val oldCardsList = items.toMutableList()
        items.run {
            clear()
            addAll(cardsList)
        }

        if (withAddCard) {
            // The add item's variant depends on whether AccountManager.hasVideo() reports a video.
            val addItem = if (AccountManager.hasVideo()) AddListItem.Card else AddListItem.Video
            items.add(addItem)
        }

        // For example, two cards plus the add item give three items, so max(0, 5 - 3) = 2
        // placeholders are taken; with six cards the count clamps to 0.
        val placeholdersCount = max(0, PLACEHOLDER_CARD_COUNT_MAX - items.size)
        if (withPlaceholders) {
            items.addAll(getPlaceholders().take(placeholdersCount))
        }

        val callback = CardsDiffCallback(oldCardsList, items)
        val diff = DiffUtil.calculateDiff(callback)

        val handler = ListUpdateHandler(this)
        diff.dispatchUpdatesTo(handler)

        // A scroll happens only when the diff produced an insert and the screen is visible.
        handler.lastInsertPosition?.let {
            if (isScreenVisible)
                recyclerView?.smoothScrollToPosition(it)
        }
    }

    /**
     * This returns false for an empty list or when the first item is not a CardData.
     */
    fun isFirstPhoto() = (items.firstOrNull() as? CardData)?.isPhoto() ?: false

    fun hasAddItem(): Boolean {
        return items.any { it is AddListItem }
    }

    /**
     * The position is looked up by id on each call because inserts and removals shift indexes.
     */
    fun updateUploadingProgress(cardId: Long, progress: Float) {
        notifyItemChanged(indexOfCardById(cardId), arrayOf(PAYLOAD_SHOW_LOADING, cardId, progress))
    }

    fun showRetry(cardId: Long) {
        notifyItemChanged(indexOfCardById(cardId), arrayOf(PAYLOAD_SHOW_RETRY, cardId))
    }

    fun showProcessing(cardId: Long) {
        notifyItemChanged(indexOfCardById(cardId), arrayOf(PAYLOAD_SHOW_PROCESSING, cardId))
    }

    fun updateCard(cardId: Long) {
        notifyItemChanged(indexOfCardById(cardId))
    }

    /**
     * A new card takes over a slot from the add item or a placeholder, so the list keeps a bounded
     * length.
     */
    fun addUploadingCard(cardData: CardData) {
        val cardsListCopy = items.toMutableList()
        if (cardData.isPhoto() || cardData.isInstagram()) {
            // With no cards present, indexOfLast returns -1, so a photo or Instagram card lands at
            // index 0.
            val position = items.indexOfLast { it is CardData }
            items.add(position + 1, cardData)
        } else {
            items.add(0, cardData)
        }
        // Both counts are taken after the insert but before any removal.
        val cardsCount = items.filterIsInstance<CardData>().size
        val placeholdersCount = items.filterIsInstance<PlaceholderListItem>().size

        if (withAddCard) {
            if (items.any { it is AddListItem }) {
                // The add item sits directly after the cards, so index cardsCount reaches it.
                items.removeAt(cardsCount)
            }
        }

        // Trace: [c1, c2, c3, Add, P1] plus a new video card gives cardsCount 4, so Add at index 4
        // is removed; 1 placeholder is not more than max(0, 5 - 4) = 1, so it stays.
        if (placeholdersCount > max(0, PLACEHOLDER_CARD_COUNT_MAX - cardsCount)) {
            items.removeAt(items.lastIndex)
        }

        val callback = CardsDiffCallback(cardsListCopy, items)
        val diff = DiffUtil.calculateDiff(callback)

        val handler = ListUpdateHandler(this)
        diff.dispatchUpdatesTo(handler)

        handler.lastInsertPosition?.let {
            recyclerView?.smoothScrollToPosition(it)
        }
    }

    /**
     * One payload per row lets Playable holders toggle in place instead of rebinding fully.
     */
    fun onToggleVisibleScreen(value: Boolean) {
        isScreenVisible = value
        items.forEachIndexed { pos, _ ->
            notifyItemChanged(pos, arrayOf(PAYLOAD_TOGGLE_ANIMATION, value))
        }
    }

    private fun indexOfCardById(id: Long) = items.indexOfFirst { it is CardData && it.id == id }

    override fun getItemCount() = items.size

    /**
     * The ordinal becomes the view type, and onCreateViewHolder maps it back.
     */
    override fun getItemViewType(position: Int) = when (val item = items[position]) {
        is CardData -> when {
            item.isInstagram() -> ViewType.INSTAGRAM.ordinal
            else -> ViewType.CARD.ordinal
        }
        is AddListItem -> ViewType.ADD.ordinal
        is PlaceholderListItem -> ViewType.PLACEHOLDER.ordinal
        else -> -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The index lookup into values() relies on the same enum order that getItemViewType uses.
        return when (ViewType.values()[viewType]) {
            ViewType.CARD -> getCardViewHolder(parent)
            ViewType.INSTAGRAM -> getInstagramCardViewHolder(parent)
            ViewType.PLACEHOLDER -> getCardPlaceholderViewHolder(parent)
            ViewType.ADD -> {
                val holder = getCreateCardViewHolder(parent)
                holder.itemView.setOnClickListenerWithLock {
                    logEvent("add_card", "from", "profile")
                    it.context.activity?.addFragment(CreateCardFragment.newInstance())
                }
                holder
            }
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        if (payloads.isNotEmpty()) {
            // When notifications merge, only the newest payload is applied, and every payload is
            // expected to be an Array whose slot 0 is a tag.
            val oldPayload = payloads.last() as Array<*>
            when (val payloadType = oldPayload[0] as Int) {
                PAYLOAD_TOGGLE_ANIMATION -> {
                    if (holder is Playable) {
                        val value = oldPayload[1] as Boolean
                        holder.toggleAnimation(value)
                    } else {
                        // Holders that cannot toggle animation fall back to a full bind.
                        onBindViewHolder(holder, position)
                    }
                }
                else -> {
                    if (holder is BaseCardViewHolder) {
                        when (payloadType) {
                            PAYLOAD_SHOW_RETRY -> holder.showRetry()
                            PAYLOAD_SHOW_LOADING -> holder.showUploading(oldPayload[2] as Float)
                            PAYLOAD_SHOW_PROCESSING -> holder.showProcessing()
                            else -> onBindViewHolder(holder, position)
                        }
                    } else {
                        onBindViewHolder(holder, position)
                    }
                }
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Each cast relies on getItemViewType having produced a holder that matches the item's type at
     * this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BaseCardViewHolder -> holder.bind(items[position] as CardData)
            is BasePlaceholderViewHolder -> holder.bind(items[position] as PlaceholderListItem)
            is BaseAddViewHolder -> holder.bind(items[position] as AddListItem)
        }
    }

    /**
     * The adapter has to be added as an observer to a lifecycle to receive these events.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> onToggleVisibleScreen(true)
            Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> onToggleVisibleScreen(false)
            else -> return
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }
}
