/*
 * Shows a compact user profile in a bottom sheet and turns a view model's LiveData into screen
 * updates, popups and navigation. The companion factories put the user id, and optionally the user
 * data and a stream, into the arguments. The view model factory reads them back once, when the
 * view model is first created. onViewAvailable connects each button to a view model handler. It
 * then observes event streams that open dialogs or push fragments, and state streams that fill the
 * avatar, title, statistics, cards and buttons. Content starts hidden behind a progress bar until
 * isContentVisible reports true.
 */
package cool.blaster.ui.profile.mini

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import cool.blaster.R
import cool.blaster.api.data.CompactTeaserType
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.cards.UserCardsFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.profile.edit.cards.EditProfileCardsAdapter
import cool.blaster.ui.profile.statistics.ProfileStatisticsView
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.widget.AvatarView
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.BottomSheetFragment
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.ui.widget.bottom_sheet.StreamUserMuteOnAllChatConfirmationBottomSheet
import cool.blaster.util.Formatter
import cool.blaster.util.activity
import cool.blaster.util.addFragment
import cool.blaster.util.combineLiveData
import cool.blaster.util.copyToClipboard
import cool.blaster.util.dp
import cool.blaster.util.plus
import cool.blaster.util.setDrawableStart
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.span
import cool.blaster.util.tint
import cool.blaster.util.toast

class MiniProfileBottomSheetFragment : BottomSheetFragment() {

    /**
     * The argument keys are shared by the factories, the view model factory and the userId/stream
     * getters, so all of them must use the same strings.
     */
    companion object {
        private const val USER_ID_ARG = "user_id"
        private const val STREAM_USER_ARG = "stream_user_id"
        private const val STREAM_ARG = "stream"

        /**
         * Only the id is stored here, so getParcelable for STREAM_USER_ARG and STREAM_ARG returns
         * null later, and the view model starts with no user data and no stream.
         */
        fun newInstance(userId: Long) = MiniProfileBottomSheetFragment().apply {
            arguments = bundleOf(USER_ID_ARG to userId)
        }

        /**
         * Stores the id taken from the user together with the user data itself and an optional
         * stream, so the sheet can show known data and enable stream-related actions.
         */
        fun newInstance(user: UserData, data: StreamData? = null) =
            MiniProfileBottomSheetFragment().apply {
                arguments = bundleOf(USER_ID_ARG to user.id, STREAM_USER_ARG to user, STREAM_ARG to data)
            }
    }

    /**
     * The factory runs only when the fragment's ViewModelStore has no instance yet, so the
     * arguments are read once and a recreated view reuses the same view model.
     */
    private val viewModel: MiniProfileViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MiniProfileViewModel(
                userId,
                requireArguments().getParcelable<UserData>(STREAM_USER_ARG),
                stream
            ) as T
        }
    }

    /**
     * Both getters read the arguments on every access, and requireArguments throws if the fragment
     * was built without one of the factories.
     */
    private val userId get() = requireArguments().getLong(USER_ID_ARG)
    private val stream get() = requireArguments().getParcelable<StreamData>(STREAM_ARG)

    /**
     * The adapter is read-only and keyed by the same id stored under USER_ID_ARG. It is created on
     * first use from the main thread, so no lazy locking is used.
     */
    private val cardsAdapter: EditProfileCardsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        EditProfileCardsAdapter(editable = false, userId = requireArguments().getLong("user_id"))
    }
    /**
     * A checkmark tinted with the primary color; updateFollowBtn places it in front of the
     * following label.
     */
    private val checkDrawable = getDrawable(R.drawable.ic_checkmark_small).tint(getColor(R.color.colorPrimary))

    /**
     * The default does nothing. onToggleVisibleFragment calls it only when the sheet becomes
     * visible, so it never receives false.
     */
    var fragmentVisibilityChangedListener: (Boolean) -> Unit = {}

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)
        // Both the root and the cards list are set to draw without an offscreen layer.
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).setLayerType(View.LAYER_TYPE_NONE, null)
        // Staff roles can copy the user id with a long press on the title
        requireView().findViewById<TextView>(R.id.titleText).setOnLongClickListener {
            // Any one of the five staff flags is enough. For everyone else the long press does
            // nothing.
            if (AccountManager.isModerator || AccountManager.isBroadcaster || AccountManager.isBlockStreams || AccountManager.isExaminator || AccountManager.isSupervisor) {
                // The copied text is a fixed prefix plus the numeric user id, and the same string
                // is both shown and put on the clipboard.
                val copiedText = "Скопировано в буффер обмена\n" +
                        "userId: $userId"
                toast(copiedText)
                copyToClipboard(copiedText)
            }
            // Returning true consumes the long press for staff and non-staff alike, so it never
            // falls through to a click.
            true
        }

        // Item animations are turned off and every card gets a 3 dp margin through the decoration.
        requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).apply {
            adapter = cardsAdapter
            itemAnimator = null
            addItemDecoration(MarginItemDecoration(marginInPx = dp(3)))
        }
        requireView().findViewById<AvatarView>(R.id.avatarView).setOnClickListenerWithLock {
            viewModel.onAvatarClicked()
        }
        requireView().findViewById<ImageView>(R.id.instagramButton).setOnClickListenerWithLock {
            viewModel.onInstagramClicked()
        }
        requireView().findViewById<Button>(R.id.messageButton).setOnClickListenerWithLock {
            viewModel.onMessageClicked()
        }
        requireView().findViewById<Button>(R.id.followBtn).setOnClickListenerWithLock {
            viewModel.onFollowClicked()
        }
        requireView().findViewById<Button>(R.id.ctaBtn).setOnClickListenerWithLock {
            viewModel.onCtaClicked()
        }
        requireView().findViewById<Button>(R.id.moderationButton).setOnClickListenerWithLock {
            viewModel.onModerationClicked()
        }
        requireView().findViewById<ImageView>(R.id.verifiedIcon).setOnClickListenerWithLock {
            activity(context)?.showProfileVerifiedPopup()
        }
        // Event observers: each one reacts to a view model signal by pushing a screen or opening a
        // popup, passing view model callbacks so the user's choice goes back to the view model.
        viewModel.showDialogScreen.observe(this) { user ->
            addFragment(context, ChatFragment.newInstance(user.id, user))
        }

        viewModel.showMessageUnavailableDialog.observe(this) {
            // The popup gets the current avatar URL value, which may still be null if data has not
            // loaded.
            activity(context)?.showMessagingRestrictedPopup(viewModel.avatarUrl.value)
        }

        viewModel.showConfirmUnsubscribeDialog.observe(this) {
            activity(context)?.showUnfollowConfirmationPopup(
                viewModel.avatarUrl.value,
                viewModel::onConfirmUnsubscribeClicked
            )
        }

        // When the view model has no stream, -1 is passed as the stream id.
        viewModel.showActionsPopup.observe(this) { user ->
            val stream = viewModel.stream?.id ?: -1
            activity(context)?.showProfileActionsPopup(
                user,
                stream,
                viewModel.isOpenedByCaster(),
                viewModel.isUserOfCurrentStream()
            )
        }

        // Uses the stream from this fragment's arguments. If none was passed, or it has no id, the
        // event is ignored and no dialog opens.
        viewModel.showStreamBanChooseReasonDialog.observe(this) {
            stream?.id?.let {
                activity(context)?.showBanUserPopup(
                    userId = userId,
                    streamId = it,
                    onReasonChoosed = viewModel::onStreamBanReasonChoosed
                )
            }
        }

        viewModel.showStreamBanChosePeriodDialog.observe(this) {
            // Each duration in seconds is paired with its list item, for example 900 with the
            // fifteen-minutes title and 3600 with one hour. 0 goes with the forever item, shown in
            // red with the block icon.
            val map = listOf(
                900 to SheetItem(R.string.period_fifteen_minutes_title, R.drawable.ic_actions_report),
                3600 to SheetItem(R.string.period_one_hour_title, R.drawable.ic_actions_report),
                86400 to SheetItem(R.string.period_twenty_four_hour_title, R.drawable.ic_actions_report),
                604800 to SheetItem(R.string.period_seven_days_title, R.drawable.ic_actions_report),
                2592000 to SheetItem(R.string.period_thirty_days_title, R.drawable.ic_actions_report),
                0 to SheetItem(R.string.period_forever_and_ever_title, R.drawable.ic_actions_block, titleColor = R.color.red)
            )
            // The dialog returns only the clicked title, so the pair is found by comparing titles.
            // This relies on every title in the list being distinct.
            BottomSheetDialog.createList(
                context = context,
                title = getString(R.string.stream_user_ban_title),
                items = map.map { it.second },
                onItemClickListener = { dialog, title,
                    _ ->
                    map.find { it.second.title == title }?.let { (time, _) ->
                        viewModel.onStreamBanTimeChoosed(time)
                        // Dismissal happens only inside let, so a title with no matching pair
                        // leaves the dialog open.
                        dialog.dismiss()
                    }
                }
            ).show()
        }

        viewModel.showModeratorActionsDialog.observe(this) {
            // The two mute options are told apart only by their position in this list, which the
            // click handler uses through indices 0 and 1.
            val moderationActions = listOf(
                SheetItem(R.string.stream_user_mute_on_this_chat_title, R.drawable.ic_actions_mute),
                SheetItem(R.string.stream_user_mute_on_all_chat_title, R.drawable.ic_actions_mute, titleColor = R.color.red)
            )
            BottomSheetDialog.createList(
                context = context,
                title = getString(R.string.stream_user_moderator_actions_title),
                items = moderationActions,
                onItemClickListener = { dialog, actionTitle, _ ->
                    when (actionTitle) {
                        // The tapped title is compared with each item's title. The dialog is
                        // dismissed after the when, whether or not a title matched.
                        moderationActions[0].title -> {
                            viewModel.onMuteOnThisChatClicked()
                        }

                        moderationActions[1].title -> {
                            viewModel.onMuteOnAllChatClicked()
                        }
                    }
                    dialog.dismiss()
                }
            ).show()
        }

        // Same layout as the ban period list but without the 15-minute option. The selected
        // seconds, for example 86400 for twenty-four hours, go to onMuteOnThisChatTimeChoosed.
        viewModel.showMuteOnThisChatChosePeriodDialog.observe(this) {
            val map = listOf(
                3600 to SheetItem(R.string.period_one_hour_title, R.drawable.ic_actions_mute),
                86400 to SheetItem(R.string.period_twenty_four_hour_title, R.drawable.ic_actions_mute),
                604800 to SheetItem(R.string.period_seven_days_title, R.drawable.ic_actions_mute),
                2592000 to SheetItem(R.string.period_thirty_days_title, R.drawable.ic_actions_mute),
                0 to SheetItem(R.string.period_forever_and_ever_title, R.drawable.ic_actions_block, titleColor = R.color.red)
            )
            BottomSheetDialog.createList(
                context = context,
                title = getString(R.string.stream_user_moderator_actions_title),
                items = map.map { it.second },
                onItemClickListener = { dialog, title, _ ->
                    map.find { it.second.title == title }?.let { (periodSeconds, _) ->
                        viewModel.onMuteOnThisChatTimeChoosed(periodSeconds)
                        dialog.dismiss()
                    }
                }
            ).show()
        }

        viewModel.showMuteOnAllChatConfirmDialog.observe(this) {
            // Muting in all chats needs a separate confirmation sheet, and only its confirm action
            // calls back into the view model.
            StreamUserMuteOnAllChatConfirmationBottomSheet(context, viewModel::onMuteOnAllChatConfirmed)
                .show()
        }

        viewModel.openProfileEditScreen.observe(this) {
            addFragment(context, EditProfileFragment.newInstance())
        }

        viewModel.openLoginScreen.observe(this) {
            addFragment(context, LoginFragment.newInstance())
        }

        // Your own profile opens UserCardsFragment.getOwnerCards(0). For another user,
        // OwnCardsFragment is opened with the emitted user's id and data.
        viewModel.openUserCardsScreen.observe(this) {
            if (viewModel.isMyself()) {
                addFragment(context, UserCardsFragment.getOwnerCards(0))
            } else {
                addFragment(context, OwnCardsFragment.newInstance(it.id, data = it))
            }
        }

        viewModel.openStreamScreen.observe(this) {
            addFragment(context, StreamPagerFragment.newInstance(it))
        }

        // Content is hidden and the spinner shown before any state observer is attached, so the
        // first frame never shows empty buttons.
        hideContent()
        requireView().findViewById<ProgressBar>(R.id.loadingView).isVisible = true

        // State observers: LiveData delivers the latest value when an observer attaches, so these
        // also restore state after the view is recreated.
        viewModel.isContentVisible.observe(this) { isVisible ->
            if (isVisible) {
                showContent()
            } else {
                hideContent()
            }
        }

        viewModel.isLoading.observe(this) {
            requireView().findViewById<ProgressBar>(R.id.loadingView).isVisible = it
        }

        viewModel.isRetryLoading.observe(this) {
            requireView().findViewById<ProgressBar>(R.id.retryProgress).isVisible = it
        }

        viewModel.isErrorVisible.observe(this) { visible ->
            requireView().findViewById<View>(R.id.errorStubView).isVisible = visible
        }

        viewModel.data.observe(this) { data ->
            requireView().findViewById<AvatarView>(R.id.avatarView).bind(data)

            // The verified icon follows the flag on every data update, so it can appear or
            // disappear as data changes.
            if (data.verified) {
                requireView().findViewById<ImageView>(R.id.verifiedIcon).isVisible = true
            } else {
                requireView().findViewById<ImageView>(R.id.verifiedIcon).isVisible = false
            }

            // A status that is empty or only whitespace hides the subtitle, and the header layout
            // is then rebuilt by constraints.
            val profileStatus = CompactTeaserType.MiniProfile.getTeaserText(data, requireContext())
            if (profileStatus.trim().isEmpty()) {
                requireView().findViewById<TextView>(R.id.subtitleText).isVisible = false
                // With no status and no avatar URL, the cards list is attached directly below the
                // title.
                if (data.avatarUrl.isNullOrEmpty()) {
                    requireView().findViewById<ConstraintLayout>(R.id.profileInfoLayout).apply layout@{
                        val constraintSet = ConstraintSet().apply {
                            clone(this@layout)
                            connect(
                                R.id.cardsRecyclerView,
                                ConstraintSet.TOP,
                                R.id.titleText,
                                ConstraintSet.BOTTOM
                            )
                        }
                        constraintSet.applyTo(this)
                    }
                } else {
                    // With an avatar but no status, the title's top and bottom are tied to the
                    // avatar view's top and bottom with zero top margin, which centers the title
                    // vertically beside the avatar.
                    requireView().findViewById<ConstraintLayout>(R.id.profileInfoLayout).apply layout@{
                        val constraintSet = ConstraintSet().apply {
                            clone(this@layout)
                            connect(
                                R.id.titleText,
                                ConstraintSet.TOP,
                                R.id.avatarDraweeView,
                                ConstraintSet.TOP
                            )
                            connect(
                                R.id.titleText,
                                ConstraintSet.BOTTOM,
                                R.id.avatarDraweeView,
                                ConstraintSet.BOTTOM
                            )
                            setMargin(R.id.titleText, ConstraintSet.TOP, 0)
                        }
                        constraintSet.applyTo(this)
                    }
                }
            } else {
                // The subtitle is made visible explicitly because hideContent may have set it
                // invisible.
                requireView().findViewById<TextView>(R.id.subtitleText).isVisible = true
                requireView().findViewById<TextView>(R.id.subtitleText).text = profileStatus
            }
            // Cards are only replaced when the list is non-null and non-empty, so an update with
            // no cards leaves the earlier items in place.
            data.cards?.takeIf { it.isNotEmpty() }?.let {
                cardsAdapter.setItems(data.cards ?: emptyList())
                // The visibility hint is posted to the list's message queue, so it runs after the
                // current update and not before the new items are set.
                requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).post {
                    cardsAdapter.onToggleVisibleScreen(isVisibleFragmentForUser)
                }
            }
            requireView().findViewById<ProfileStatisticsView>(R.id.profileStatisticsView).bind(data)
            // Called on every data update so the follow button follows isFollowedByYou after each
            // follow or unfollow.
            updateFollowBtn(data.isFollowedByYou)

            // The same button is reused for every update, so each branch sets text, color, icon,
            // padding and background. Otherwise, values from an earlier branch would stay.
            if (viewModel.isMyself()) {
                requireView().findViewById<Button>(R.id.ctaBtn).text = getString(R.string.profile_edit)
                requireView().findViewById<Button>(R.id.ctaBtn).setTextColor(getColor(R.color.colorPrimary))
                requireView().findViewById<Button>(R.id.ctaBtn).setDrawableStart(null)
                requireView().findViewById<Button>(R.id.ctaBtn).apply {
                    setPadding(
                        0,
                        paddingTop,
                        0,
                        paddingBottom
                    )
                }
                requireView().findViewById<Button>(R.id.ctaBtn).setBackgroundResource(R.drawable.bg_btn_round_secondary)
            } else if (viewModel.isOpenedByCaster()) {
                // When the sheet was opened by the caster, the button becomes a warning-styled
                // restrict/report action with a leading icon. Its horizontal padding is 8 dp at
                // the start and 30 dp at the end.
                requireView().findViewById<Button>(R.id.ctaBtn).text = getString(R.string.profile_restrict_report)
                requireView().findViewById<Button>(R.id.ctaBtn).setTextColor(getColor(R.color.red6))
                requireView().findViewById<Button>(R.id.ctaBtn).setDrawableStart(
                    getDrawable(
                        R.drawable.ic_restrict
                    )
                )
                requireView().findViewById<Button>(R.id.ctaBtn).apply {
                    setPadding(
                        dp(8),
                        paddingTop,
                        dp(30),
                        paddingBottom
                    )
                }
                requireView().findViewById<Button>(R.id.ctaBtn).setBackgroundResource(R.drawable.bg_btn_round_warning)
            } else {
                requireView().findViewById<Button>(R.id.ctaBtn).text = getString(R.string.profile_report_block)
                requireView().findViewById<Button>(R.id.ctaBtn).setTextColor(getColor(R.color.red6))
                requireView().findViewById<Button>(R.id.ctaBtn).setDrawableStart(null)
                requireView().findViewById<Button>(R.id.ctaBtn).apply {
                    setPadding(
                        0,
                        paddingTop,
                        0,
                        paddingBottom
                    )
                }
                requireView().findViewById<Button>(R.id.ctaBtn).setBackgroundResource(R.drawable.bg_btn_round_outline)
            }
        }

        // The title is rebuilt by Formatter.profileTitle from the combined name and age streams.
        combineLiveData(viewModel.name, viewModel.age, Formatter::profileTitle).observe(this) {
            requireView().findViewById<TextView>(R.id.titleText).text = it
        }

        viewModel.isInstagramButtonVisible.observe(this) {
            requireView().findViewById<ImageView>(R.id.instagramButton).isVisible = it
        }

        // Moderation visibility and label are computed once here, not observed, so they reflect
        // the view model state at view creation. The label depends on whether the user belongs to
        // the current stream.
        requireView().findViewById<Button>(R.id.moderationButton).isVisible = viewModel.isModerationAvailable()
        requireView().findViewById<Button>(R.id.moderationButton).text = if (viewModel.isUserOfCurrentStream()) {
            "Заблокировать эфир"
        } else {
            "Опции модератора"
        }

        // The cards visibility observer is attached only after 500 ms. When it attaches, it gets
        // the latest value at once, so any change made before then is applied in one step.
        view.postDelayed(
            {
                viewModel.isCardsListVisible.observe(this) {
                    requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView).isVisible = it
                    TransitionManager.beginDelayedTransition((view as ViewGroup))
                }
            },
            500
        )

        // The view model can close the sheet by emitting finish, which calls the base sheet's
        // hide.
        viewModel.finish.observe(this) {
            hide()
        }
    }

    /**
     * Used while loading. Your own profile sets message and follow to GONE so they take no space.
     * For others they become INVISIBLE and keep their space, so the layout does not shift when
     * content appears.
     */
    private fun hideContent() {
        // Returns early when the cards list is not in the view hierarchy, leaving every view
        // unchanged.
        if (requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView) == null) return
        requireView().findViewById<ProfileStatisticsView>(R.id.profileStatisticsView).isInvisible = true
        requireView().findViewById<TextView>(R.id.subtitleText).isInvisible = true
        if (viewModel.isMyself()) {
            requireView().findViewById<Button>(R.id.messageButton).isVisible = false
            requireView().findViewById<Button>(R.id.followBtn).isVisible = false
        } else {
            requireView().findViewById<Button>(R.id.messageButton).isInvisible = true
            requireView().findViewById<Button>(R.id.followBtn).isInvisible = true
        }
        requireView().findViewById<Button>(R.id.ctaBtn).isInvisible = true
    }

    /**
     * The mirror of hideContent. Message and follow stay gone on your own profile, and every other
     * view hidden while loading is made visible.
     */
    private fun showContent() {
        if (requireView().findViewById<RecyclerView>(R.id.cardsRecyclerView) == null) return
        requireView().findViewById<ProfileStatisticsView>(R.id.profileStatisticsView).isVisible = true
        requireView().findViewById<TextView>(R.id.subtitleText).isVisible = true
        if (viewModel.isMyself()) {
            requireView().findViewById<Button>(R.id.messageButton).isVisible = false
            requireView().findViewById<Button>(R.id.followBtn).isVisible = false
        } else {
            requireView().findViewById<Button>(R.id.messageButton).isVisible = true
            requireView().findViewById<Button>(R.id.followBtn).isVisible = true
        }
        requireView().findViewById<Button>(R.id.ctaBtn).isVisible = true
    }


    /**
     * The layout inflated as the sheet's content, which holds every view id looked up above.
     */
    override fun contentResId() = R.layout.dialog_profile_info

    /**
     * Every visibility change is forwarded to the cards adapter, but the external listener is only
     * told when the sheet becomes visible.
     */
    override fun onToggleVisibleFragment(isVisible: Boolean) {
        super.onToggleVisibleFragment(isVisible)
        cardsAdapter.onToggleVisibleScreen(isVisible)
        if (isVisible) {
            fragmentVisibilityChangedListener(isVisible)
        }
    }

    /**
     * Does nothing on your own profile, where showContent and hideContent keep the button gone.
     */
    private fun updateFollowBtn(isFollowed: Boolean) {
        if (!viewModel.isMyself()) {
            if (isFollowed) {
                // A 12x9 dp checkmark with a space on each side, then the "following" label is
                // appended.
                val text = checkDrawable.span(
                    width = dp(12),
                    height = dp(9),
                    padding = " "
                )
                // The result is the checkmark span followed by the following label, in primary
                // color on the secondary background.
                requireView().findViewById<Button>(R.id.followBtn).text = text.plus(getString(R.string.profile_following_btn))
                requireView().findViewById<Button>(R.id.followBtn).setTextColor(
                    getColor(R.color.colorPrimary)
                )
                requireView().findViewById<Button>(R.id.followBtn).setBackgroundResource(R.drawable.bg_btn_round_secondary)
            } else {
                // Unfollowed state: plain follow label in white on the primary background. The
                // span is replaced by plain text.
                requireView().findViewById<Button>(R.id.followBtn).text = getString(R.string.profile_follow_btn)
                requireView().findViewById<Button>(R.id.followBtn).setTextColor(
                    getColor(R.color.white)
                )
                requireView().findViewById<Button>(R.id.followBtn).setBackgroundResource(R.drawable.bg_btn_round_primary)
            }
        }
    }
}
