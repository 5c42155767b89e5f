/*
 * Shows one idea as a screen: a header row with the idea's title, subtitle, expandable description
 * and image, followed by a three-column grid of its cards, all read from IdeasViewModel's
 * ideaState. The observer set up in onViewAvailable switches between loading, error and content
 * views, and on SUCCESS, SUCCESS_PAGING and SUCCESS_UPDATE it installs, extends or refills the
 * ChallengesAdapter. Scrolling hides the bottom add-video bar, lifts the toolbar title and asks
 * the view model for the next page near the end of the list. Tapping a card opens
 * IdeaCardsFragment, and the add buttons open login or card creation. onDestroyView cancels the
 * request, clears view model state and unregisters the notification observer added in
 * onViewAvailable.
 */
package cool.blaster.ui.ideas.idea_details

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.api.data.Idea
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.DataStatus.*
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.ItemDecorationIdeaDetails
import cool.blaster.ui.ideas.IdeaPromoCardsFragment
import cool.blaster.ui.ideas.IdeasViewModel
import cool.blaster.ui.ideas.idea_cards.IdeaCardsFragment
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.Toolbar
import cool.blaster.util.FragmentStates
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast

import kotlin.math.abs

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_idea_details.*

class IdeaDetailsFragment : Fragment(), FragmentStates, NotificationCenter.NotificationCenterDelegate {

    override val swipeType: SwipeType
        get() = SwipeType.LEFT

    // Read once from the arguments written by newInstance, without locking; requireArguments
    // throws if the fragment was built without arguments.
    private val ideaId: Long by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getLong(IDEA_ID)
    }

    // Scoped to this fragment; the id is pushed into the view model on first access, so every call
    // made through this property already targets the idea from the arguments.
    internal val ideasViewModel: IdeasViewModel by lazy {
        ViewModelProvider(this).get(IdeasViewModel::class.java).apply {
            this.ideaId = this@IdeaDetailsFragment.ideaId
        }
    }

    override fun contentResId() = R.layout.fragment_idea_details

    // Used when the idea has no cards: every row spans all 3 columns, so the header and the single
    // empty-list row each fill a full line.
    private val spanSizeEmptyLookup by lazy {
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = 3
        }
    }

    // The header at position 0 spans the full width, while each card takes one column, giving
    // three cards per row.
    private val spanSizeNormalLookup by lazy {
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (position == 0) 3 else 1
            }
        }
    }

    // Setup runs in this order: toolbar, recycler and scroll handling, click handlers, the
    // ideaState observer, then the notification registration that onDestroyView undoes.
    override fun onViewAvailable(view: View, savedViewState: Bundle?) {

        //toolBar
        val toolbarTopMargin = dpF(57)
        with(requireView().findViewById<Toolbar>(R.id.toolBar)) {
            setNavigationIcon(R.drawable.ic_page_close)
            setTitleColorRes(R.color.title)
            setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
        }
        // The toolbar title starts pushed down by 57dp once drawn; the scroll listener below pulls
        // it back toward 0 as content scrolls.
        requireView().findViewById<Toolbar>(R.id.toolBar).runOnDraw {
            requireView().findViewById<Toolbar>(R.id.toolBar).titleView?.translationY = toolbarTopMargin
        }

        //recycler
        recycler.clipToPadding = false
        // clipToPadding is off so rows can scroll under the toolbar and the bottom bar; the top
        // padding starts the header below the toolbar, and 70dp at the bottom keeps the last row
        // clear of the add-video bar.
        val addVideoHintHeight = recycler.dp(70)
        recycler.setPadding(0, requireView().findViewById<Toolbar>(R.id.toolBar).getHeightSize(), 0, addVideoHintHeight)

        // Scroll totals captured by the listener and reset only when the view is rebuilt; offsetY
        // is unbounded, while addVideoBtnOffset is clamped to the bottom bar's height.
        var offsetY = 0
        var addVideoBtnOffset = 0

        recycler.setGridLayoutManager(3)
        // 1.5dp spacing between the 3 grid columns.
        recycler.addItemDecoration(ItemDecorationIdeaDetails(recycler.dp(1.5f), 3))
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rView: RecyclerView, dX: Int, dY: Int) {
                // Example: with a 56px bar, scrolling down 30 then 40 gives 30 then 70 clamped to
                // 56, so the bar is fully pushed off; scrolling back up 20 leaves 36.
                addVideoBtnOffset += dY
                if (addVideoBtnOffset > requireView().findViewById<FrameLayout>(R.id.bottomContainer).measuredHeight) {
                    addVideoBtnOffset = requireView().findViewById<FrameLayout>(R.id.bottomContainer).measuredHeight
                } else if (addVideoBtnOffset < 0) addVideoBtnOffset = 0

                requireView().findViewById<FrameLayout>(R.id.bottomContainer).translationY = (addVideoBtnOffset).toFloat()

                // Example: after 20px of downward scroll the title sits at 57dp minus 20px; once
                // offsetY reaches the toolbar height it stays at 0, and scrolling back up restores
                // the offset.
                offsetY += dY
                if (offsetY >= requireView().findViewById<Toolbar>(R.id.toolBar).measuredHeight)
                    requireView().findViewById<Toolbar>(R.id.toolBar).titleView?.translationY = 0f
                else {
                    requireView().findViewById<Toolbar>(R.id.toolBar).titleView?.translationY = Math.max(0f, toolbarTopMargin.minus(offsetY))
                }

                // Paging below needs grid positions, so any other layout manager stops here.
                if (recycler.layoutManager == null || recycler.layoutManager !is GridLayoutManager) return
                val layoutManager = recycler.layoutManager as GridLayoutManager?
                val lastVisibleItemPosition = layoutManager!!.findLastVisibleItemPosition()
                // Loads more only on downward scroll when fewer than 5 items follow the last
                // visible one; e.g. 30 items with item 26 visible gives 4, which triggers a load.
                if (dY > 0 && layoutManager.itemCount - lastVisibleItemPosition < 5)
                    ideasViewModel.loadIdeaDetails(false)
            }

            override fun onScrollStateChanged(rView: RecyclerView, newState: Int) {}
        })

        //forward buttons
        // card type: 0 - interview question, 1 - challenge
        val forwardToCameraAction = View.OnClickListener {
            // Signed-out users are sent to login first.
            if (!AccountManager.isAuthorized()) {
                addFragment(LoginFragment.newInstance())
            } else {
                // Data is null while nothing has loaded, and then the multi-video tab opens
                // without idea details; interview ideas open the interview tab, other ideas the
                // multi-video tab, both passing id, name and tag.
                val cData = ideasViewModel.ideaState.value.data
                if (cData == null) addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_MULTI_VIDEO))
                else {
                    if (cData.isInterview()) addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW, cData.id, cData.name, cData.tag))
                    else addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_MULTI_VIDEO, cData.id, cData.name, cData.tag))
                }
            }
        }
        requireView().findViewById<FrameLayout>(R.id.bottomContainer).setOnClickListenerWithLock(forwardToCameraAction)
        requireView().findViewById<AppCompatButton>(R.id.addVideoBtn).setOnClickListenerWithLock(forwardToCameraAction)
        // Retry passes true, whereas scroll paging passes false.
        requireView().findViewById<AppCompatButton>(R.id.retryBtn).setOnClickListenerWithLock { ideasViewModel.loadIdeaDetails(true) }

        //load data
        ideasViewModel.ideaState.observe(viewLifecycleOwner, Observer {
            // The observer is bound to viewLifecycleOwner, so it stops delivering once the view is
            // destroyed.
            when (it.status) {
                SUCCESS -> {
                    val idea = it.data!!
                    requireView().findViewById<Toolbar>(R.id.toolBar).setTitle(idea.name)
                    // Only interview ideas change the button text; otherwise it keeps the layout's
                    // text.
                    if (idea.isInterview()) {
                        requireView().findViewById<AppCompatButton>(R.id.addVideoBtn).setText(R.string.ideas_btn_interview)
                    }
                    (recycler.layoutManager as GridLayoutManager).spanSizeLookup =
                            if (idea.cards.isEmpty()) spanSizeEmptyLookup
                            else spanSizeNormalLookup

                    // A new adapter on each full SUCCESS also resets the header holder's measured
                    // line count and collapse state.
                    recycler.adapter = ChallengesAdapter(idea)
                    // Position 0 is the header, so card positions are shifted by one: position 3
                    // opens cards[2]; taps on the header or the empty-list row are ignored.
                    recycler.setOnItemClickListener { _, position ->
                        if (position > 0 && idea.hasCards()) {
                            ideasViewModel.ideaState.clearState()
                            addFragment(IdeaCardsFragment.newInstance(idea.id, idea.cards[position - 1].id))
                        }
                    }
                    showContent(false)
                }

                // Depends on an earlier SUCCESS having installed a ChallengesAdapter; the cast
                // throws otherwise.
                SUCCESS_PAGING -> (recycler.adapter as ChallengesAdapter).addItems(it.data!!)

                SUCCESS_UPDATE -> (recycler.adapter as ChallengesAdapter).setItems(it.data!!)

                LOADING -> showLoading(false, false)

                ERROR -> showError(false)

                // A failed update keeps the content already shown and only shows a toast.
                ERROR_UPDATE -> toast(R.string.toast_error_internal)

                else -> {
                }
            }

        })

        // Lets didReceivedNotification refresh the header when promo cards are marked seen.
        NotificationCenter.addObserver(this@IdeaDetailsFragment, NotificationCenter.ideaPromoCardsSeenStatusNotify)
    }

    override fun showContent(animated: Boolean) {
        requireView().findViewById<RecyclerListView>(R.id.recycler).visibility = VISIBLE
        requireView().findViewById<View>(R.id.itemError).visibility = GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
    }

    override fun showError(animated: Boolean) {
        requireView().findViewById<RecyclerListView>(R.id.recycler).visibility = GONE
        requireView().findViewById<View>(R.id.itemError).visibility = VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = GONE
        requireView().findViewById<ProgressBar>(R.id.retryProgress).visibility = GONE
    }

    // For a retry, the error view stays visible and the small retry spinner fades in over 150ms,
    // only if it is not already showing, so repeated calls do not restart the fade; otherwise the
    // error view is hidden and the main progress bar shown.
    override fun showLoading(animated: Boolean, isRetry: Boolean) {
        requireView().findViewById<RecyclerListView>(R.id.recycler).visibility = GONE

        if (isRetry) {
            requireView().findViewById<View>(R.id.itemError).visibility = VISIBLE
            with(requireView().findViewById<ProgressBar>(R.id.retryProgress)) {
                if (visibility != VISIBLE) {
                    alpha = 0f
                    visibility = VISIBLE
                    AnimationController.newInstance()
                            .alpha(this, 1f)
                            .setDuration(150L)
                            .start()
                }
            }

        } else {
            requireView().findViewById<View>(R.id.itemError).visibility = GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
        }
    }

    // Card animations run only while this fragment is shown and is the last one in the stack.
    override fun onToggleVisibleFragment(show: Boolean) {
        super.onToggleVisibleFragment(show)
        if (view?.findViewById<RecyclerListView>(R.id.recycler)?.adapter is ChallengesAdapter)
            (requireView().findViewById<RecyclerListView>(R.id.recycler)?.adapter as ChallengesAdapter).toggleAnimationsState(show && isLastFragment())
    }

    // The pending request is cancelled and state cleared before the view goes away, so no result
    // arrives for a dead view.
    override fun onDestroyView() {
        ideasViewModel.cancelRequest()
        ideasViewModel.clearState()
        NotificationCenter.removeObserver(this@IdeaDetailsFragment, NotificationCenter.ideaPromoCardsSeenStatusNotify)
        super.onDestroyView()
    }

    // Row 0 is the header; rebinding it updates the seen or unseen promo border.
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.ideaPromoCardsSeenStatusNotify) {
            view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyItemChanged(0)
        }
    }

    // Row 0 is always the header, followed by one cell per card, or one empty-list row when there
    // are none; 0 cards gives 2 items, 7 cards gives 8.
    inner class ChallengesAdapter constructor(idea: Idea) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Background colours for ideas shown with an icon instead of an image, picked by
         * getIconBgColor.
         */
        private val iconBgColors = arrayListOf(
                0xFFADF8F6.toInt(),
                0xFFFFDDDD.toInt(),
                0xFFFFE9C0.toInt(),
                0xFFC1FFC5.toInt(),
                0xFFDBE6FF.toInt(),
                0xFFFFD6EB.toInt(),
                0xFFE8E8E8.toInt(),
                0xFFFFFC9C.toInt(),
                0xFFFFE1F0.toInt(),
                0xFFD3EDF6.toInt()
        )

        /**
         * Returns an index, not a colour: 3 stays 3, 12 becomes 2, and -1 becomes abs(-1 % 10) =
         * 1.
         */
        private fun getIconBgColor(ideaId: Int): Int {
            return if (ideaId in 0 until iconBgColors.size) ideaId
            else abs(ideaId % iconBgColors.size)
        }

        /**
         * Replaced by setItems and addItems; holders read it through the outer instance, so every
         * bind uses the latest idea.
         */
        var idea: Idea = idea

        /**
         * Number of cards already announced to the RecyclerView, the starting point for the next
         * addItems insert.
         */
        var currentCardsCount = idea.cards.size

        fun setItems(idea: Idea) {
            this.idea = idea
            currentCardsCount = idea.cards.size
            notifyDataSetChanged()
        }

        /**
         * Expects the new idea to hold the old cards followed by the new ones; inserts start one
         * past the old count because of the header, e.g. going from 12 to 18 cards inserts 6 rows
         * at position 13.
         */
        fun addItems(ideaWithNextCards: Idea) {
            idea = ideaWithNextCards
            val insertCount = ideaWithNextCards.cards.size - currentCardsCount
            notifyItemRangeInserted(currentCardsCount + 1, insertCount)
            currentCardsCount = idea.cards.size
        }

        /**
         * Sends the payload [PAYLOAD_TOGGLE_ANIMATION, animate] to every card row, skipping the
         * header; with no cards there are no card rows to update, so it returns early.
         */
        fun toggleAnimationsState(animate: Boolean) {
            if (!idea.hasCards()) return
            notifyItemRangeChanged(1, itemCount - 1, arrayOf(PAYLOAD_TOGGLE_ANIMATION, animate))
        }

        override fun getItemCount() = (if (idea.hasCards()) idea.cards.size else 1) + 1

        /**
         * The view type is the layout resource id, so the header branch in onCreateViewHolder can
         * inflate it directly.
         */
        override fun getItemViewType(position: Int) = when (position) {
            0 -> R.layout.item_challenge_header
            else -> if (!idea.hasCards()) R.layout.item_idea_details_empty_list else R.layout.item_idea_details_cell
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                R.layout.item_challenge_header -> {
                    ChallengeHeaderHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
                }
                R.layout.item_idea_details_empty_list -> {
                    EmptyIdeaCardsHolder(parent.context)
                }
                else -> {
                    IdeaDetailsCellHolder(parent.context)
                }
            }
        }

        /**
         * An empty payload list means a full bind; only card cells react to payloads, and only the
         * first payload is read.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position)
                return
            }
            when (getItemViewType(position)) {
                R.layout.item_idea_details_cell -> {
                    val payload = payloads[0] as Array<*>
                    when (payload[0]) {
                        PAYLOAD_TOGGLE_ANIMATION -> (holder as IdeaDetailsCellHolder).toggleAnimationState(payload[1] as Boolean)
                    }
                }
            }
        }

        /**
         * The empty-list holder needs no data, so only header and card holders are bound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ChallengeHeaderHolder -> holder.bind()
                is IdeaDetailsCellHolder -> holder.bind(idea.cards[position - 1])
            }
        }

        /**
         * A linesCount of 0 means the description has not been measured yet; after measurement,
         * isCollapsed is true for descriptions over 4 lines.
         */
        inner class ChallengeHeaderHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
            var linesCount = 0
            var isCollapsed = true

            /**
             * Tapping the image opens the promo cards only when the idea has some; the expand
             * button flips isCollapsed and rebinds this row, which reruns bindDescription.
             */
            init {
                containerView.findViewById<SimpleDraweeView>(R.id.image).setOnClickListenerWithLock {
                    if (idea.cardsPromo != null && idea.cardsPromo!!.isNotEmpty()) {
                        addFragment(IdeaPromoCardsFragment.newInstance(idea))
                    }
                }
                containerView.findViewById<TextView>(R.id.expandBtn).setOnClickListenerWithLock {
                    isCollapsed = !isCollapsed
                    notifyItemChanged(adapterPosition)
                }

                // lineCount is 0 until the text has been laid out, so measurement is retried after
                // the first draw when bind could not measure it.
                containerView.findViewById<TextView>(R.id.desc).runOnDraw {
                    if (linesCount == 0) {
                        containerView.findViewById<TextView>(R.id.desc).apply {
                            text = idea.description
                            linesCount = lineCount
                            isCollapsed = linesCount > 4
                        }
                        bindDescription()
                    }
                }
            }

            /**
             * Example: a 6-line description shows the expand button, gets two trailing newlines
             * and is capped at 4 lines while collapsed; a 3-line one hides the button and is never
             * cut.
             */
            fun bindDescription() {
                if (idea.description.isNullOrEmpty()) {
                    containerView.findViewById<TextView>(R.id.desc).visibility = GONE
                    containerView.findViewById<TextView>(R.id.expandBtn).visibility = GONE
                } else {
                    containerView.findViewById<TextView>(R.id.desc).visibility = VISIBLE
                    if (linesCount > 4) {
                        containerView.findViewById<TextView>(R.id.desc).text = "${idea.description}\n\n"
                        containerView.findViewById<TextView>(R.id.expandBtn).visibility = VISIBLE
                    } else {
                        containerView.findViewById<TextView>(R.id.expandBtn).visibility = GONE
                    }

                    if (isCollapsed) {
                        containerView.findViewById<TextView>(R.id.expandBtn).setText(R.string.general_expand)
                        containerView.findViewById<TextView>(R.id.desc).maxLines = 4
                    } else {
                        containerView.findViewById<TextView>(R.id.expandBtn).setText(R.string.general_collapse)
                        containerView.findViewById<TextView>(R.id.desc).maxLines = Integer.MAX_VALUE
                    }
                }
            }

            /**
             * A missing subtitle falls back to a fixed string.
             */
            fun bind() {
                containerView.findViewById<TextView>(R.id.title).text = idea.name
                if (idea.subtitle != null)
                    containerView.findViewById<TextView>(R.id.subtitle).text = idea.subtitle
                else containerView.findViewById<TextView>(R.id.subtitle).setText(R.string.ideas_single)

                // If layout has not happened yet, lineCount reads 0 and linesCount stays 0,
                // leaving the runOnDraw hook in init to measure again.
                if (linesCount == 0) {

                    containerView.findViewById<TextView>(R.id.desc).apply {
                        text = idea.description
                        linesCount = lineCount
                        isCollapsed = linesCount > 4
                    }
                }
                bindDescription()
                // A full image takes precedence; an icon instead moves the title 16dp down and
                // adds a coloured background behind the icon.
                if (!idea.image.isNullOrEmpty()) {
                    containerView.findViewById<SimpleDraweeView>(R.id.image).setImageURI(idea.image)
                } else if (!idea.iconUrl.isNullOrEmpty()) {
                    //set top margin to title
                    (containerView.findViewById<TextView>(R.id.title).layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(16)
                    //set icon and icon background
                    containerView.findViewById<SimpleDraweeView>(R.id.image).apply {
                        // The colour comes from the fragment's ideaId minus 1, not from idea.id:
                        // ideaId 1 gives index 0, ideaId 14 gives 13, which becomes 3.
                        hierarchy.setBackgroundImage(ColorDrawable(iconBgColors[getIconBgColor(ideaId = (ideaId - 1).toInt())]))
                        setImageURI(idea.iconUrl)
                    }
                }

                // Border shows unseen or seen promo cards; resource 0 removes the background when
                // there are none.
                if (idea.cardsPromo != null && idea.cardsPromo!!.isNotEmpty()) {
                    if (idea.hasUnseenPromoCards()) containerView.findViewById<View>(R.id.imageBorder).setBackgroundResource(R.drawable.promo_not_viewed_bg)
                    else containerView.findViewById<View>(R.id.imageBorder).setBackgroundResource(R.drawable.promo_viewed_bg)
                } else containerView.findViewById<View>(R.id.imageBorder).setBackgroundResource(0)
            }
        }
    }

    companion object {
        /**
         * Key placed first in the payload array and matched in the payload onBindViewHolder.
         */
        const val PAYLOAD_TOGGLE_ANIMATION = 15

        const val IDEA_ID = "idea_id"

        /**
         * Stores the id under IDEA_ID, where the lazy ideaId property reads it back.
         */
        fun newInstance(ideaId: Long) = IdeaDetailsFragment().apply {
            arguments = Bundle(1).also { it.putLong(IDEA_ID, ideaId) }
        }
    }
}
