package cool.blaster.ui.widget.cards

import cool.blaster.api.ApiError
import cool.blaster.api.data.CardData
import cool.blaster.util.logd

class SeenCardCallback(val runnable: CardItemView.SeenCardRunnable, val card: CardData): Function2<Void?, ApiError?, Unit> {

    /**
     * Marks the card seen only on success; on error card.isSeen is left as it was.
     */
    override fun invoke(ign: Void?, e: ApiError?) {
        if (e == null) {
            card.isSeen = true
            runnable.logd(msg = "Card ${card.id} has been seen")
        }
    }
}
