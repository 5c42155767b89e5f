/*
 * Tells DiffUtil how the old and new adapter lists line up. Two items count as the same when they
 * have the same runtime class and the same card id. Their contents count as unchanged only for
 * card pairs whose listed state flags and preview video all match.
 */
package cool.blaster.ui.adapter.cards

import androidx.recyclerview.widget.DiffUtil
import cool.blaster.api.data.CardData
import cool.blaster.api.data.ListItem

class CardsDiffCallback(
    private val oldItems: List<ListItem>,
    private val newItems: List<ListItem>,
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldItems.size

    override fun getNewListSize() = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        val oldCard = oldItem as? CardData
        val newCard = newItem as? CardData
        // For non-card items both ids are null, so a matching class alone makes them the same.
        return oldItem.javaClass == newItem.javaClass && oldCard?.id == newCard?.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]
        val oldCard = oldItem as? CardData
        val newCard = newItem as? CardData
        // Non-card pairs always count as changed, so add and placeholder rows rebind on each
        // dispatch. A change to any card field outside this list does not trigger a rebind.
        return oldCard != null && newCard != null
            && oldCard.isFakeCard() == newCard.isFakeCard()
            && oldCard.isPhoto() == newCard.isPhoto()
            && oldCard.isVideo() == newCard.isVideo()
            && oldCard.isInProcessingState() == newCard.isInProcessingState()
            && oldCard.isInUploadingState() == newCard.isInUploadingState()
            && oldCard.video?.previewVideo == newCard.video?.previewVideo
    }

}
