/*
 * Shows one user's cards in the layout's CardProfileView, reading the user id, an optional card
 * id, an optional parcelled user and an unseen-card flag from the arguments that newInstance
 * builds. A parcelled user is bound at once; otherwise AccountManager.loadUserById is collected, a
 * starting card is chosen and bound, and the view's playback cycle is restarted once the fragment
 * is resumed. Lifecycle and visibility callbacks forward pause, destroy, create and resume to the
 * card view, creating and resuming only while this fragment is the last one. On view destruction
 * the player tagged "user_<id>" is released and the user's unseen flag is settled through
 * MessagesController.
 */
package cool.blaster.ui.profile.cards

import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope

import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.R
import cool.blaster.app.sendScreenName
import cool.blaster.im.MessagesController
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.ui.widget.cards.CardProfileView
import cool.blaster.util.UserChangesListener
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.player.ExoPlayerHelper

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class OwnCardsFragment : Fragment(), CardMediaView.FragmentCardProvider {

    private var user: UserData? = null
    var userUpdatesListener: UserChangesListener? = null

    companion object {
        private const val USER_KEY = "user"
        private const val USER_ID = "user_id"
        private const val CARD_ID = "card_id"
        private const val OPEN_FROM_UNSEEN_CARD_KEY = "open_from_unseen_card"

        /**
         * A cardId of -1 means no card was chosen, so CARD_ID is left out of the bundle and
         * onViewAvailable reads it back as -1 through its default; USER_KEY is written only when a
         * user is passed.
         */
        fun newInstance(
            userId: Long,
            openFromUnseenCard: Boolean = true,
            cardId: Long = -1L,
            data: UserData? = null
        ): OwnCardsFragment {
            val fragment = OwnCardsFragment()
            fragment.arguments = Bundle(4).apply {
                putLong(USER_ID, userId)
                if (cardId != -1L) {
                    putLong(CARD_ID, cardId)
                }
                if (data != null) {
                    putParcelable(USER_KEY, data)
                }
                putBoolean(OPEN_FROM_UNSEEN_CARD_KEY, openFromUnseenCard)
            }
            return fragment
        }
    }

    /**
     * Both stay -1 until onViewAvailable copies them from the arguments.
     */
    private var userId = -1L
    private var cardId = -1L

    /**
     * Visibility is the same as being the last fragment.
     */
    override fun isFragmentVisible(): Boolean {
        return isLastFragment()
    }

    override fun contentResId(): Int = cool.blaster.R.layout.fragment_profile_card

    override val swipeType: SwipeType = SwipeType.TOP_BOTTOM

    override fun onViewAvailable(v: View, savedInstanceState: Bundle?) {
        userId = requireArguments().getLong(USER_ID)
        cardId = requireArguments().getLong(CARD_ID, -1L)
        user = requireArguments().getParcelable<UserData>(USER_KEY)
        // This tag must equal the one passed to ExoPlayerHelper.hardRelease in onDestroyView, or
        // that release targets a different player.
        requireView().findViewById<CardProfileView>(R.id.cardView).playerTag = "user_$userId"
        v.setPadding(0, getStatusBarHeight(), 0, 0)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListenerWithLock { finish() }
        requireView().findViewById<CardProfileView>(R.id.cardView).loadingView.start()
        requireView().findViewById<CardProfileView>(R.id.cardView).setFragmentProvider(this)
        // With a parcelled user the network load is skipped and the unseen-card start logic in
        // loadUser never runs.
        if (user != null) {
            bindUser()
        } else {
            loadUser()
        }
        sendScreenName("User Cards")
    }

    private fun bindUser() {
        user?.let {
            // An explicit card id wins over the user's own target, for example cardId -1 with
            // targetCardId 42 binds card 42, while cardId 7 binds 7.
            val cardId = if (cardId == -1L) it.targetCardId else cardId
            requireView().findViewById<CardProfileView>(R.id.cardView).bindUser(it, cardId, true)
            requireView().findViewById<CardProfileView>(R.id.cardView)
                .addUserUpdatesListener(userUpdatesListener)
        }
    }

    private fun loadUser() {
        // The coroutine runs in the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch {
            AccountManager.loadUserById(this@OwnCardsFragment.userId)
                .catch {
                    loge("Can't load user. Reason: ${it.localizedMessage}")
                    view?.findViewById<CardProfileView>(R.id.cardView)?.loadingView?.stop()
                }
                .collect { data ->
                    user = data
                    requireView().findViewById<CardProfileView>(R.id.cardView).loadingView.stop()
                    var targetCardId = data.targetCardId
                    // When opened from unseen cards, start at the first card not seen yet
                    if (!data.cards.isNullOrEmpty()) {
                        arguments?.let {
                            if (it.getBoolean(OPEN_FROM_UNSEEN_CARD_KEY, true)) {
                                // A user flagged with unseen cards starts at the first card, then
                                // the loop moves the start to the first card whose isSeen is
                                // false, for example cards [A seen, B, C] start at B, and all-seen
                                // cards keep A.
                                if (data.unseenCards) {
                                    targetCardId = data.cards!![0].id
                                }
                                for (i in data.cards!!) {
                                    if (!i.isSeen) {
                                        targetCardId = i.id
                                        break
                                    }
                                }
                            }
                        }
                    }
                    // Stored on the user because bindUser reads targetCardId whenever no explicit
                    // card id was given.
                    user?.targetCardId = targetCardId
                    bindUser()
                    // Waits until resumed, then tears the view down and recreates it so it plays
                    // the freshly bound cards, resuming only when this fragment is on top.
                    lifecycleScope.launchWhenResumed {
                        requireView().findViewById<CardProfileView>(R.id.cardView).onPause("ProfileFromMatchFragment.loadUser")
                        requireView().findViewById<CardProfileView>(R.id.cardView).onDestroy("ProfileFromMatchFragment.loadUser")
                        requireView().findViewById<CardProfileView>(R.id.cardView).onCreate("ProfileFromMatchFragment.loadUser")
                        if (isLastFragment()) {
                            requireView().findViewById<CardProfileView>(R.id.cardView).onResume("ProfileFromMatchFragment.loadUser")
                        }
                    }
                }
        }
    }

    override fun changeLastFragment() {
        super.changeLastFragment()
        // Status bar style follows whether this fragment is still the last one.
        toggleStyleStatusBar(!isLastFragment())
    }

    override fun onToggleVisibleFragment(isVisible: Boolean) {
        super.onToggleVisibleFragment(isVisible)
        view?.findViewById<CardProfileView>(R.id.cardView)?.let {
            // Becoming visible on top needs onCreate before onResume; any other change only
            // pauses.
            if (isVisible && isLastFragment()) {
                it.onCreate("ProfileFromMatchFragment.onToggleVisibleFragment")
                it.onResume("ProfileFromMatchFragment.onToggleVisibleFragment")
            } else {
                it.onPause("ProfileFromMatchFragment.onToggleVisibleFragment")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume first pauses and destroys the view, so playback restarts only when this
        // fragment is on top.
        requireView().findViewById<CardProfileView>(R.id.cardView).onPause("ProfileFromMatchFragment.onResume")
        requireView().findViewById<CardProfileView>(R.id.cardView).onDestroy("ProfileFromMatchFragment.onResume")
        if (isLastFragment()) {
            requireView().findViewById<CardProfileView>(R.id.cardView).onCreate("ProfileFromMatchFragment.onResume")
            requireView().findViewById<CardProfileView>(R.id.cardView).onResume("ProfileFromMatchFragment.onResume")
        }
    }

    override fun onPause() {
        // The view is paused before super.onPause runs.
        requireView().findViewById<CardProfileView>(R.id.cardView).onPause("ProfileFromMatchFragment.onPause")
        super.onPause()
    }

    override fun onDestroyView() {
        requireView().findViewById<CardProfileView>(R.id.cardView)
            ?.onDestroy("ProfileFromMatchFragment.onDestroyView")
        requireView().findViewById<CardProfileView>(R.id.cardView)?.hardDestroy()
        requireView().findViewById<CardProfileView>(R.id.cardView)?.setFragmentProvider(null)
        // Releases the player under the same "user_$userId" tag that onViewAvailable set on the
        // card view.
        ExoPlayerHelper.hardRelease("user_$userId")
        user?.let {
            // When the user is flagged unseen but hasUnseenCards() reports none left, the flag is
            // cleared and seenNewCards is sent for that user id.
            if (it.unseenCards) {
                if (!it.hasUnseenCards()) {
                    it.unseenCards = false
                    MessagesController.seenNewCards(it.id)
                }
            }
            logd("User has unseen cards: " + it.unseenCards)
        }
        super.onDestroyView()
    }
}
