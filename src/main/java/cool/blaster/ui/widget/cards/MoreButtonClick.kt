/*
 * Opens the card actions dialog for the current card and user. It does nothing when either is
 * missing, and it resumes the card on dismissal if the fragment is visible.
 */
package cool.blaster.ui.widget.cards

import android.content.Context
import android.view.View
import cool.blaster.util.activity

class MoreButtonClick(
    val itemView: CardItemView,
    val context: Context
): (View) -> Unit {

    override fun invoke(it: View) {
        val card = itemView.getCurrentCard()?.currentCard ?: return
        if (itemView.user == null) return
        context.activity()?.showCardActionsDialog(card, itemView.user!!.id) {
            if (itemView.isFragmentVisibleByProvider)
                itemView.onResume("hideMoreDialog")
        }
    }
}
