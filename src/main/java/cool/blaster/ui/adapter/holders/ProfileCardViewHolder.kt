/*
 * Extends the base card holder with a views counter and icon. Base-class state changes (uploading,
 * processing, retry, hidden) all hide the counter. Bind only reveals it for real, visible cards.
 */
package cool.blaster.ui.adapter.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.ui.adapter.cards.viewholders.BaseCardViewHolder
import cool.blaster.util.gone
import cool.blaster.util.visible

class ProfileCardViewHolder(itemView: View) : BaseCardViewHolder(itemView) {

    private val viewsCount by lazy { itemView.findViewById<TextView>(R.id.viewsCount) }
    private val viewsIcon by lazy { itemView.findViewById<ImageView>(R.id.viewsIcon) }

    /**
     * Visibility is only ever switched on here, never off, so a hidden or fake card keeps whatever
     * state an earlier show call or the layout left. The count text is still updated.
     */
    override fun bind(card: CardData) {
        super.bind(card)
        if (!card.hide && !card.isFakeCard()) {
            viewsCount.visible()
            viewsIcon.visible()
        }

        viewsCount.text = card.formattedViewsCount
    }

    /**
     * Each state override below calls the base version first and then hides both counter views.
     */
    override fun showUploading(uploadingProgress: Float) {
        super.showUploading(uploadingProgress)
        viewsCount.gone()
        viewsIcon.gone()
    }

    override fun showProcessing() {
        super.showProcessing()
        viewsCount.gone()
        viewsIcon.gone()
    }

    override fun showRetry() {
        super.showRetry()
        viewsCount.gone()
        viewsIcon.gone()
    }

    override fun showHidden() {
        super.showHidden()
        viewsCount.gone()
        viewsIcon.gone()
    }
}
