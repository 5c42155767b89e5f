/*
 * Shows one idea's promo cards in a CardPromoView, with a close button and an add-card button.
 * newInstance stores the idea and the index of a chosen card in the arguments, which lazy
 * properties read back. onViewAvailable binds the cards and starts the view's lifecycle. Resume
 * and pause follow fragment visibility, but only while this fragment is the last one.
 * onDestroyView tears the card view down and may post a seen-status notification.
 */
package cool.blaster.ui.ideas

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.api.data.Idea
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.sendScreenName
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.ui.widget.cards.CardPromoView
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.setOnClickListenerWithLock
import cool.player.ExoPlayerHelper
import kotlin.LazyThreadSafetyMode

class IdeaPromoCardsFragment : Fragment(), CardMediaView.FragmentCardProvider {

    companion object {

        const val START_INDEX_KEY = "start_index_key"
        const val IDEA_KEY = "idea_key"

        /**
         * START_INDEX_KEY is written only when a promo card's id equals cardId. With no match,
         * startIndex falls back to 0.
         */
        fun newInstance(idea: Idea, cardId: Long = 0L): IdeaPromoCardsFragment {
            val fragment = IdeaPromoCardsFragment()
            val bundle = Bundle()
            for ((i, listItem) in idea.cardsPromo.withIndex()) {
                if (listItem.id == cardId) {
                    bundle.putInt(START_INDEX_KEY, i)
                    break
                }
            }
            bundle.putParcelable(IDEA_KEY, idea)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * LazyThreadSafetyMode.NONE assumes these properties are read only on the main thread.
     * Arguments must already be set, or requireArguments() throws.
     */
    private val startIndex by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getInt(START_INDEX_KEY, 0)
    }

    private val idea by lazy(LazyThreadSafetyMode.NONE) {
        // If IDEA_KEY is missing, the null cast to Idea throws instead of returning null.
        requireArguments().get(IDEA_KEY) as Idea
    }

    /**
     * A snapshot is taken in onViewAvailable and compared with the idea's state in onDestroyView.
     */
    private var hasUnseenCardsOnStart: Boolean = false

    override fun contentResId(): Int {
        return cool.blaster.R.layout.fragment_idea_promo_cards
    }

    override fun isFragmentVisible(): Boolean {
        return isLastFragment()
    }

    override val swipeType: SwipeType
        get() = SwipeType.LEFT

    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)
        // The nullable lookup tolerates a layout without cardView. Playback resumes only when the
        // fragment is both visible and last; every other case pauses it.
        requireView().findViewById<CardPromoView?>(R.id.cardView)?.apply {
            if (visible && isLastFragment()) {
                onResume("IdeaPromoCardsFragment.onToggleVisibleFragment")
            } else {
                onPause("IdeaPromoCardsFragment.onToggleVisibleFragment")
            }
        }
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        ExoPlayerHelper.hardReleaseAllExceptTheLatest()
        view.setPadding(0, getStatusBarHeight(), 0, 0)

        requireView().findViewById<ImageView>(R.id.close)
                .setOnClickListenerWithLock(listener = {
                    activity?.onBackPressed()
                })

        requireView().findViewById<CardPromoView>(R.id.cardView).apply {
            setFragmentProvider(this@IdeaPromoCardsFragment)
        }

        hasUnseenCardsOnStart = idea.hasUnseenPromoCards()
        requireView().findViewById<CardPromoView>(R.id.cardView).playerTag =
                "idea_promo_${idea.id}"
        requireView().findViewById<CardPromoView>(R.id.cardView).bindCards(idea)
        // CardPromoView.onCreate runs 100 ms later. The view is looked up again through the
        // nullable view, so nothing happens if the view was destroyed in between.
        view.postDelayed({
            this@IdeaPromoCardsFragment.view?.findViewById<CardPromoView>(R.id.cardView)?.apply {
                onCreate("IdeaPromoCardsFragment.onViewAvailable")
            }
        }, 100)

        // createCard
        val onAddCardClick = View.OnClickListener {
            // Unauthorized users go to login first. Interview ideas open the interview tab with
            // only the hashtag. All other ideas open multi-video with the idea id, name and
            // hashtag.
            when {
                !AccountManager.isAuthorized() -> {
                    addFragment(LoginFragment.newInstance())
                }
                idea.isInterview() -> {
                    addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW, hashtag = idea.tag))
                }
                else -> {
                    addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_MULTI_VIDEO, ideaId = idea.id, ideaName = idea.name, hashtag = idea.tag))
                }
            }
        }
        // The button and its container share one listener, so a tap on either opens the same
        // screen.
        requireView().findViewById<AppCompatButton>(R.id.addCardBtn).setOnClickListenerWithLock(onAddCardClick)
        requireView().findViewById<FrameLayout>(R.id.addCardBtnContainer).setOnClickListenerWithLock(onAddCardClick)

        requireView().findViewById<CardPromoView>(R.id.cardView).apply {
            loadingView.start()
        }

        sendScreenName("Idea Promo cards")
    }

    override fun onPause() {
        requireView().findViewById<CardPromoView>(R.id.cardView).apply {
            onPause("IdeaPromoCardsFragment.onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // isLastFragment() is checked again when the delayed task runs, because another fragment
        // may have been added during the 100 ms.
        view?.postDelayed({
            if (isLastFragment()) {
                view?.findViewById<CardPromoView>(R.id.cardView)?.apply {
                    onResume("IdeaPromoCardsFragment.onResume")
                }
            }
        }, 100)
    }

    override fun onDestroyView() {
        // Posts notification ideaPromoCardsSeenStatusNotify only when unseen promo cards existed at
        // start and none remain now.
        if (hasUnseenCardsOnStart && !idea.hasUnseenPromoCards()) {
            NotificationCenter.postNotificationUI(NotificationCenter.ideaPromoCardsSeenStatusNotify)
        }
        // The same cardView is torn down in order: onDestroy, then hardDestroy, then the provider
        // link back to this fragment is cleared. This happens before super.onDestroyView, while
        // requireView() still succeeds.
        requireView().findViewById<CardItemView?>(R.id.cardView)?.apply {
            onDestroy("IdeaPromoCardsFragment.onDestroyView")
        }
        requireView().findViewById<CardMediaView?>(R.id.cardView)?.apply {
            hardDestroy()
        }
        requireView().findViewById<CardMediaView?>(R.id.cardView)?.apply {
            setFragmentProvider(null)
        }
        super.onDestroyView()
    }

}
