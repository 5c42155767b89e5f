/*
 * Click handler that opens the card's Instagram profile, passing an empty nickname when the card
 * has none.
 */
package cool.blaster.ui.widget.cards

import android.view.View
import cool.blaster.api.data.CardData
import cool.blaster.data.DataModule

class InstagramProfileClick(
    private val card: CardData,
): (View) -> Unit {

    override fun invoke(it: View) {
        DataModule.thirdPartyIntentHelper.openInstagramProfile(card.instagramNickname ?: "")
    }
}
