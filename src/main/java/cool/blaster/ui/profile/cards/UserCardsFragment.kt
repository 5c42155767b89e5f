/*
 * Shows the signed-in account's own cards full screen, closed by a button or a top/bottom swipe.
 * The companion factories put the account user and a card id into the arguments, and
 * onViewAvailable reads them to bind the CardProfileView. That method also registers this fragment
 * as the view's card provider and subscribes to profile updates. The card's player lifecycle is
 * driven by hand. A profile update or onResume destroys and rebuilds the card, starting it only
 * while this fragment is the last one. onPause pauses it, and onDestroyView releases the player
 * under the user's tag, destroys the view and unsubscribes.
 */
package cool.blaster.ui.profile.cards

import android.os.Bundle
import android.os.Parcelable
import android.view.View

import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.sendScreenName
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.ui.widget.cards.CardProfileView
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.player.ExoPlayerHelper

import kotlin.math.min

class UserCardsFragment : Fragment(), NotificationCenter.NotificationCenterDelegate, CardMediaView.FragmentCardProvider {

    companion object {
        const val USER_KEY = "user_key"
        const val CARD_ID_KEY = "card_id"

        /**
         * @param cardIndex [AccountManager.userCards] card index
         * @return [UserCardsFragment] for passed card index
         *         In case of invalid [cardIndex]
         *         returns first card if exists or -1
         */
        fun getOwnerCards(cardIndex: Int = 0): UserCardsFragment {
            val cards = AccountManager.userCards
            val size = cards.size
            // For 3 cards, cardIndex 1 gives cards[1].id, while cardIndex 5 or -1 gives
            // cards[0].id; an empty list gives -1L.
            val inBound = cardIndex in 0 until size
            return getOwnerCards(
                cardId = if (inBound) {
                    val index = min(cardIndex, AccountManager.userCards.size - 1)
                    cards[index].id
                } else {
                    if (cards.isNotEmpty()) cards[0].id else -1L
                }
            )
        }

        /**
         * The user is read from AccountManager when the fragment is built, and a later profile
         * update rebinds from AccountManager.user instead of these arguments.
         */
        fun getOwnerCards(cardId: Long = 0L): UserCardsFragment {
            return UserCardsFragment().apply {
                val b = Bundle(2).apply {
                    putParcelable(USER_KEY, AccountManager.user)
                    putLong(CARD_ID_KEY, cardId)
                }
                arguments = b
            }
        }
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_owner_card

    override val swipeType: Fragment.SwipeType = Fragment.SwipeType.TOP_BOTTOM

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        view.setPadding(0, statusBarHeight, 0, 0)

        requireView().findViewById<ImageView>(R.id.close).setOnClickListenerWithLock { activity?.onBackPressed() }

        arguments?.let {
            // Arguments are expected to come from getOwnerCards; without a user entry this throws.
            val user = it.getParcelable<UserData>(USER_KEY)!!
            requireView().findViewById<CardProfileView>(R.id.cardView).apply {
                // This tag must match the one passed to ExoPlayerHelper.hardRelease in
                // onDestroyView, or that player is not released.
                playerTag = "user_${user.id}"
                bindUser(user, it.getLong(CARD_ID_KEY), false)
                initCard()
            }
        }

        // Cleared again with setFragmentProvider(null) in onDestroyView.
        requireView().findViewById<CardProfileView>(R.id.cardView).setFragmentProvider(this)
        sendScreenName("My Cards")
        // The observer for profileUpdateNotify is removed in onDestroyView, so both calls must use
        // the same id.
        NotificationCenter.addObserver(this, NotificationCenter.profileUpdateNotify)
    }

    /**
     * On a profile update the old card is paused and destroyed before it is rebound from the
     * current account with card id 0. It is then recreated, and playback resumes only if this
     * fragment is on top.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.profileUpdateNotify) {
            requireView().findViewById<CardProfileView>(R.id.cardView).apply {
                onPause("UserCardsFragment.didReceivedNotification")
                onDestroy("UserCardsFragment.didReceivedNotification")
            }
            requireView().findViewById<CardProfileView>(R.id.cardView).apply {
                bindUser(AccountManager.user, 0)
                onCreate("UserCardsFragment.didReceivedNotification")
            }
            if (isLastFragment()) requireView().findViewById<CardProfileView>(R.id.cardView).onResume("UserCardsFragment.didReceivedNotification")
        }
    }

    override fun onResume() {
        super.onResume()

        // The card is torn down on every resume. It is recreated and resumed only when this
        // fragment is the last one, so a covered fragment keeps no live card.
        requireView().findViewById<CardProfileView>(R.id.cardView).apply {
            onPause("ProfileFromMatchFragment.onResume")
            onDestroy("ProfileFromMatchFragment.onResume")
            if (this@UserCardsFragment.isLastFragment()) {
                onCreate("ProfileFromMatchFragment.onResume")
                onResume("ProfileFromMatchFragment.onResume")
            }
        }
    }

    override fun onPause() {
        // Pausing before super stops playback before the base fragment's own pause handling.
        requireView().findViewById<CardProfileView>(R.id.cardView).onPause("UserCardsFragment.onDestroy")
        super.onPause()
    }

    override fun onDestroyView() {
        // Because of the as? cast, a missing or non-UserData argument skips the release instead of
        // throwing.
        val user = (arguments?.getParcelable<Parcelable>(USER_KEY) as? UserData)
        user?.let { ExoPlayerHelper.hardRelease("user_${user.id}") }

        requireView().findViewById<CardProfileView>(R.id.cardView)?.apply {
            onDestroy("UserCardsFragment.onDestroyView")
            hardDestroy()
            setFragmentProvider(null)
        }

        NotificationCenter.removeObserver(this, NotificationCenter.profileUpdateNotify)
        super.onDestroyView()
    }

    override fun changeLastFragment() {
        super.changeLastFragment()
        // The status bar style flips whenever this fragment gains or loses the top position.
        toggleStyleStatusBar(!isLastFragment())
    }

    /**
     * The fragment counts as visible only while it is the last one.
     */
    override fun isFragmentVisible(): Boolean = isLastFragment()

    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)

        // The view may already be gone here, so the lookup is null-tolerant and does nothing in
        // that case.
        view?.findViewById<CardItemView>(R.id.cardView)?.apply {
            // Becoming visible only recreates the card when this fragment is also last; any other
            // case just pauses it.
            if (visible && this@UserCardsFragment.isLastFragment()) {
                onCreate("ProfileFromMatchFragment.onToggleVisibleFragment")
                onResume("UserCardsFragment.onToggleVisibleFragment")
            } else {
                onPause("UserCardsFragment.onToggleVisibleFragment")
            }
        }
    }
}
