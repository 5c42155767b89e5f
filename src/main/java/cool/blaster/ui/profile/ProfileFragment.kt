/*
 * Shows the user's profile tab: their cards, star and coin balances, verification badge,
 * statistics and a rotating banner, and sends taps to sub-screens or option sheets.
 * onViewAvailable wires the views, builds the horizontal cards list, then observes
 * ProfileViewModel LiveData, so the view model decides visibility, refresh state and one-off
 * navigation or dialog events. The NotificationCenter ids subscribed there are removed again in
 * onDestroyView, and each delivered notification triggers a refresh on the UI thread. updateBanner
 * and updateQualityLevel share the banner views (challengesTitle, challengesIcon,
 * qualityAlertIcon) and fade the alert icon in or out. Visibility changes pass a single flag that
 * gates refresh and animations to when this page is the last one in its parent.
 */
package cool.blaster.ui.profile

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.GenericDraweeHierarchy
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.AppFragmentPage
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.ProfileQuality
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.adapter.ProfileCardsAdapter
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.license.LicensesFragment
import cool.blaster.ui.notification.NotificationCenterFragment
import cool.blaster.ui.other.OtherFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.profile.statistics.StreamStatisticsFragment
import cool.blaster.ui.stream.obs.StreamFromObsFragment
import cool.blaster.ui.terms.TermsFragment
import cool.blaster.ui.widget.bottom_sheet.AuthConnectBottomSheet
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.util.Formatter
import cool.blaster.util.GovnoUtils
import cool.blaster.util.Text
import cool.blaster.util.activity
import cool.blaster.util.alert
import cool.blaster.util.contactMeDialog
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.postUI
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.android.synthetic.main.fragment_profile.*

class ProfileFragment : AppFragmentPage(), View.OnClickListener, NotificationCenter.NotificationCenterDelegate,
    Fragment.IgnoreIsFakeBars {

    // Assigned only in onViewAvailable, so updateProfile and onToggleVisibleFragment must not run
    // before the view exists or lateinit access throws. It is internal so other code in this
    // module that holds the fragment can reach it.
    internal lateinit var cardsAdapter: ProfileCardsAdapter

    // viewModels() scopes the view model to this fragment, so its LiveData state outlives view
    // re-creation while the observers below are re-attached to each new viewLifecycleOwner.
    private val viewModel by viewModels<ProfileViewModel>()

    override val swipeType = Fragment.SwipeType.NONE

    // Built on the first tap of authCredentialsBtn, and that same sheet instance is shown on every
    // later tap.
    internal val linkedAccountsBottomSheet: AuthConnectBottomSheet by lazy { AuthConnectBottomSheet() }

    // Created once per fragment, so each AdviceItem banner takes the next tip: 1, 3, 4, 1, 3 and
    // so on. The strings are resolved on first access, which needs an attached fragment.
    private val bannerAdviceTextIterator: Iterator<String> by lazy { listOf(
        getString(R.string.profile_tip_quality_idea_1),
        getString(R.string.profile_tip_quality_idea_3),
        getString(R.string.profile_tip_quality_idea_4)
    ).let { tips ->
        // Cycles through the advice tips endlessly
        sequence {
            // The list always holds three entries, so next() never runs out. An empty list here
            // would make next() loop without ever yielding.
            while (true) {
                yieldAll(tips)
            }
        }
    }.iterator() }

    companion object {

        const val DELAY_OPEN_LINKED_ACCOUNTS_POPUP_AFTER_CONNECTED = 480L

        /**
         * The tag travels in the arguments Bundle built by AppFragmentPage.buildParams, which the
         * framework restores when it re-creates the fragment.
         */
        fun newInstance(tagDataBuilder: Int): ProfileFragment {
            val fragment = ProfileFragment()
            fragment.arguments = AppFragmentPage.buildParams(tagDataBuilder)
            return fragment
        }
    }

    override fun onViewAvailable(view: View, savedViewState: Bundle?) {

        // The top padding is reapplied each time insets are dispatched, keeping the content below
        // the status bar.
        doOnApplyWindowInsets(view) { _, _ ->
            view.updatePadding(top = systemWindowInsetTop)
        }

        // Only the bottom padding changes. It is set to the home tabs height so the last rows can
        // scroll clear of the bottom tab bar.
        scrollContainer.setPadding(
            scrollContainer.paddingLeft,
            scrollContainer.paddingTop,
            scrollContainer.paddingRight,
            resources.getDimensionPixelSize(R.dimen.home_tabs_height)
        )

        notificationView.radius(dpF(6))

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // Pull-to-refresh only asks the view model. The spinner is switched off by the
        // isRefreshing observer below, not here.
        swipeRefresh.setOnRefreshListener { viewModel.refresh() }

        // Each of these views routes to onClick(view), which dispatches on view.id. The three
        // after them use their own lambdas instead.
        notificationView.setOnClickListenerWithLock(this)
        challengesBtn.setOnClickListenerWithLock(this)
        editProfileBtn.setOnClickListenerWithLock(this)
        forDevsBtn.setOnClickListenerWithLock(this)
        notificationsBtn.setOnClickListenerWithLock(this)
        writeToDevBtn.setOnClickListenerWithLock(this)
        infoBtn.setOnClickListenerWithLock(this)
        otherBtn.setOnClickListenerWithLock(this)
        verifiedIcon.setOnClickListenerWithLock(this)
        statisticBtn.setOnClickListenerWithLock { viewModel.onStatisticClicked() }
        obsBtn.setOnClickListenerWithLock { addFragment(StreamFromObsFragment()) }
        // Shown on the parent's fragment manager under a fixed tag, using the lazily created
        // sheet.
        authCredentialsBtn.setOnClickListenerWithLock { linkedAccountsBottomSheet.show(parentFragmentManager, "AuthConnectBottomSheet") }

        balanceCardView.setOnClickListenerWithLock {
            viewModel.onBalanceClicked()
        }

        cardsAdapter = ProfileCardsAdapter(true, true)

        // Cards scroll horizontally, with a 3 dp margin decoration between items.
        cardsRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        cardsRecyclerView.addItemDecoration(MarginItemDecoration(dp(3)))
        cardsRecyclerView.adapter = cardsAdapter

        // Checked once, when the view is created, so a change of role appears only after the view
        // is rebuilt.
        if (AccountManager.isModerator) {
            showDeveloperBtn()
        }

        // With this flag set, banner changes appear instantly: the icon's cross-fade is zero and
        // the title loses its in and out animations.
        if (GovnoUtils.isFrescoAnimationDisabled) {
            (challengesIcon.hierarchy as GenericDraweeHierarchy).setFadeDuration(0)
            challengesTitle.inAnimation = null
            challengesTitle.outAnimation = null
        }

        // Paired with the removals in onDestroyView. Both lists must hold the same ids, or the
        // fragment stays registered after its view is gone.
        subscribeOnCardUploadingNotifications()

        // Only false is acted on. A user pull already shows the spinner, while a refresh started
        // elsewhere shows none.
        viewModel.isRefreshing.observe(viewLifecycleOwner) {
            if (!it) swipeRefresh.isRefreshing = false
        }

        // A null value counts as disabled.
        viewModel.isRefreshEnabled.observe(
            viewLifecycleOwner,
            object : Observer<Boolean?> {
                override fun onChanged(enabled: Boolean?) {
                    swipeRefresh.isEnabled = enabled ?: false
                }
            }
        )

        // A null value hides the profile content.
        viewModel.isContentVisible.observe(
            viewLifecycleOwner,
            object : Observer<Boolean?> {
                override fun onChanged(visible: Boolean?) {
                    profileContentView.visibility =
                        if (visible ?: false) View.VISIBLE else View.GONE
                }
            }
        )

        // A null value hides the login stub.
        viewModel.isAuthRequiredStubVisible.observe(
            viewLifecycleOwner,
            object : Observer<Boolean?> {
                override fun onChanged(visible: Boolean?) {
                    authRequiredStubView.visibility = if (visible ?: false) View.VISIBLE
                    else View.GONE
                }
            }
        )

        // A null, zero or negative count hides the badge. A count of 3 shows the badge with the
        // text "3".
        viewModel.unseenNotificationCount.observe(
            viewLifecycleOwner,
            object : Observer<Int?> {
                override fun onChanged(count: Int?) {
                    if (count != null && count > 0) {
                        notificationView.visibility =
                            View.VISIBLE
                        notificationView.setText(count.toString())
                    } else {
                        notificationView.visibility =
                            View.GONE
                    }
                }
            }
        )

        // Each new user value rebuilds the card list, the title, the verified icon and the
        // statistics.
        viewModel.user.observe(viewLifecycleOwner) {
            updateProfile(it)
        }

        viewModel.balance.observe(viewLifecycleOwner) {
            updateBalance(it)
        }

        viewModel.banner.observe(viewLifecycleOwner) {
            updateBanner(it)
        }

        // Each emitted message opens an alert dialog on the current context.
        viewModel.showErrorMsg.observe(
            viewLifecycleOwner,
            object : Observer<String?> {
                override fun onChanged(message: String?) {
                    alert(context, message!!)
                }
            }
        )

        // The emitted value is ignored. If no activity can be found from the context, nothing is
        // shown.
        viewModel.showHyperBlasterDialog.observe(viewLifecycleOwner) {
            activity(context)?.showHyperBlasterDialog()
        }

        viewModel.showActiveHyperBlasterInfoDialog.observe(viewLifecycleOwner) {
            activity(context)?.showActiveHyperBlasterPopup()
        }

        // The event is a pair whose first and second parts are passed unchanged to
        // openFragmentByAction.
        viewModel.openScreenByAction.observe(viewLifecycleOwner) {
            context.openFragmentByAction(it.first, it.second)
        }

        // The emitted value becomes the argument of the statistics screen.
        viewModel.showProfileStatsScreen.observe(viewLifecycleOwner) {
            this.addFragment(StreamStatisticsFragment.newInstance(it))
        }

        // The login stub's button opens the login screen.
        authRequiredStubView.button.setOnClickListenerWithLock {
            addFragment(LoginFragment.newInstance())
        }
    }

    // Server cards keep their order. Then each fake card is appended if it is a photo and inserted
    // at index 0 otherwise. For server [A, B] and fakes [N1, P1, N2], where only P1 is a photo,
    // the list becomes [N2, N1, A, B, P1], so non-photo fakes lead in reverse order.
    private fun updateProfile(profileData: UserData) {
        cardsAdapter.setItems(mutableListOf<CardData>().apply {

            addAll(profileData.cards ?: emptyList())

            AccountManager.fakeCards.forEach {
                if (it.isPhoto()) add(it) else add(0, it)
            }

        })

        // title is reached through a safe call, so when it is null the name and the verified icon
        // are both left untouched.
        title?.let {
            it.text = profileData.getFullNameFormated()
            if (profileData.verified) {
                verifiedIcon.visibility = View.VISIBLE
            } else {
                verifiedIcon.visibility = View.GONE
            }
        }

        profileStatisticsView.bind(profileData)
    }

    private fun showDeveloperBtn() {
        forDevsBtn.visibility = View.VISIBLE
        forDevs.visibility = View.VISIBLE
        forDevsIcon.visibility = View.VISIBLE
    }

    // A paused account overrides the quality level and returns early. Otherwise each level sets
    // the icon, a coloured second line and the alert icon. Only LOWEST and LOW show the alert
    // icon: its alpha is set to 0, it is made visible and it fades to 1 over 150 ms. Every other
    // level fades it to 0 and then sets it GONE. Checking visibility first keeps a repeated update
    // from restarting a fade that has already happened.
    private fun updateQualityLevel() {
        val challengesText: Text
        val accountIsPaused = AccountManager.isPaused
        if (accountIsPaused) {
            // The paused text is set on its own, without the shared header that the other paths
            // add at the end.
            challengesTitle.setText(getString(R.string.profile_tip_acc_paused))
            challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_lowest)
            if (qualityAlertIcon.visibility == View.VISIBLE) {
                AnimationController
                    .newInstance()
                    .alpha(qualityAlertIcon, 0f)
                    .setDuration(150)
                    .start { qualityAlertIcon.visibility = View.GONE }
            }
            return
        }
        // Every branch assigns challengesText, which lets the val be read after the when.
        when (AccountManager.getProfileQualityLevel()) {
            ProfileQuality.LOWEST -> {
                challengesText =
                    Text(getString(R.string.profile_tip_quality_1)).color(getColor(R.color.red7))
                        .medium()
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_lowest)
                if (qualityAlertIcon.visibility != View.VISIBLE) {
                    qualityAlertIcon.alpha = 0f
                    qualityAlertIcon.visibility = View.VISIBLE
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 1f)
                        .setDuration(150)
                        .start()
                }
                // The alert image is set on every LOWEST update, including when the icon was
                // already visible and skipped the fade.
                qualityAlertIcon.setActualImageResource(R.drawable.ic_profile_quality_lowest_alert)
            }

            ProfileQuality.LOW -> {
                challengesText =
                    Text(getString(R.string.profile_tip_quality_2)).color(getColor(R.color.orange3))
                        .medium()
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_low)
                if (qualityAlertIcon.visibility != View.VISIBLE) {
                    qualityAlertIcon.alpha = 0f
                    qualityAlertIcon.visibility = View.VISIBLE
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 1f)
                        .setDuration(150)
                        .start()
                }
                qualityAlertIcon.setActualImageResource(R.drawable.ic_profile_quality_low_alert)
            }

            // BASIC is the only named level whose text is not made medium weight.
            ProfileQuality.BASIC -> {
                challengesText =
                    Text(getString(R.string.profile_tip_quality_3)).color(getColor(R.color.itemSubtitle))
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_basic)
                if (qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }

            ProfileQuality.GOOD -> {
                challengesText =
                    Text(getString(R.string.profile_tip_quality_4)).color(getColor(R.color.green))
                        .medium()
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_good)
                if (qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }

            ProfileQuality.TOP -> {
                challengesText =
                    Text(getString(R.string.profile_tip_quality_5)).color(getColor(R.color.orange4))
                        .medium()
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_top)
                if (qualityAlertIcon != null && qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }
            else -> {

                // An unmatched level loads a resource-scheme URI through a Fresco controller with
                // autoplay turned on. It replaces the icon's controller instead of setting a
                // resource id as the other branches do.
                val builder = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse("res:///2131231330"))

                builder.setAutoPlayAnimations(true)
                val controller = builder.build()

                challengesText =
                    Text(getString(R.string.profile_tip_quality_unknown)).color(getColor(R.color.itemSubtitle))
                        .medium()

                challengesIcon.controller = controller

                if (qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }

        }
        // Joins the shared header, a newline and the level-specific line. TextUtils.concat keeps
        // styling spans carried by the parts, so the colour and weight of the second line remain.
        challengesTitle.setText(
            TextUtils.concat(
                Text(getString(R.string.profile_tip_quality)),
                "\n",
                challengesText
            )
        )
    }

    // The progress bars become INVISIBLE rather than GONE, so they keep their layout space. Stars
    // are converted to Float for CurrencyFormat, while coins go through Formatter.formatNumber.
    private fun updateBalance(balance: UserBalance) {
        coinsProgressBar.visibility = View.INVISIBLE
        starsProgressBar.visibility = View.INVISIBLE

        starsBalanceText.text = CurrencyFormat.getFormattedStars(balance.star.value.toFloat())
        coinsBalanceText.text = Formatter.formatNumber(balance.coin.value)
    }

    // Only the QualityItem path can leave the alert icon visible. Every other banner fades it out
    // if it is showing.
    private fun updateBanner(banner: ProfileBannerListItem) {
        when (banner) {
            is ProfileBannerListItem.PremiumOfferItem -> {
                val text = TextUtils.concat(
                    getString(R.string.profile_banner_hyper_title),
                    "\n",
                    Text(getString(R.string.profile_banner_hyper_desc))
                        .size(13)
                        .color(getColor(R.color.gray_5))
                )

                // Only the title changes here, so challengesIcon keeps whatever image the previous
                // banner set.
                challengesTitle.setText(text)

                if (qualityAlertIcon != null && qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }

            is ProfileBannerListItem.QualityItem -> {
                // Quality content is computed from AccountManager state, not from the banner item.
                updateQualityLevel()
            }

            is ProfileBannerListItem.AdviceItem -> {
                // Every AdviceItem emission advances the shared iterator, so the same banner
                // emitted again shows the next tip.
                challengesTitle.setText(bannerAdviceTextIterator.next())
                challengesIcon.setActualImageResource(R.drawable.ic_profile_quality_idea)

                if (qualityAlertIcon != null && qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }

            is ProfileBannerListItem.PromoItem -> {
                // The icon is loaded from the promo's URL and the title is set from the promo's
                // text.
                challengesIcon.setImageURI(banner.promo.iconUrl)
                challengesTitle.setText(banner.promo.text)

                if (qualityAlertIcon.visibility == View.VISIBLE) {
                    AnimationController
                        .newInstance()
                        .alpha(qualityAlertIcon, 0f)
                        .setDuration(150)
                        .start { qualityAlertIcon.visibility = View.GONE }
                }
            }
        }
    }

    // Nine ids are registered. The same nine are removed in onDestroyView.
    private fun subscribeOnCardUploadingNotifications() {
        NotificationCenter.addObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.addObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.addObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.addObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.addObserver(this, NotificationCenter.updateProfileCard)
        NotificationCenter.addObserver(this, NotificationCenter.videoProcessing)
        NotificationCenter.addObserver(this, NotificationCenter.tabTo)
        NotificationCenter.addObserver(this, NotificationCenter.phoneConnected)
        NotificationCenter.addObserver(this, NotificationCenter.topScrollProfile)
    }

    // Every subscribed id triggers a full refresh and then its own handling by id in
    // ProfileFragmentDidReceivedNotification. Posting it keeps both on the UI thread whichever
    // thread sends the notification. profileUpdateNotify is not subscribed: the refresh's own user
    // load posts it.
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        postUI({
            viewModel.refresh()
            // The varargs are spread into a fresh array, and the handler object is constructed and
            // then invoked at once.
            ProfileFragmentDidReceivedNotification(this, id, arrayOf(*args))()
        })
    }

    // Only views registered with this fragment as their listener reach here. Unmatched ids do
    // nothing.
    override fun onClick(view: View) {
        when (view.id) {
            R.id.addCardBtn -> {
                addFragment(CreateCardFragment.newInstance())
            }

            R.id.challengesBtn -> {
                viewModel.onBannerClicked()
            }

            R.id.editProfileBtn -> {
                addFragment(EditProfileFragment.newInstance())
            }

            // Items are built in order, with two that depend on conditions: the moderator-mode
            // switch only for moderators, and the dev-server entry only when the dev server is in
            // use. Switch states are read when the sheet opens.
            R.id.forDevsBtn -> {
                val items = ArrayList<SheetItem>()

                items.add(
                    SheetItem(
                        R.string.dev_settings_title, 0
                    )
                )

                if (AccountManager.isModerator) {
                    items.add(
                        SheetItem(
                            R.string.rejim_modera,
                            0,
                            hasSwitch = true,
                            isChecked = ToggleControl.isModeratorModeEnabled
                        )
                    )
                }

                items.add(
                    SheetItem(
                        R.string.vklyuchit_svaypbek,
                        0,
                        hasSwitch = true,
                        isChecked = ToggleControl.isSwypebackEnabled
                    )
                )

                if (ToggleControl.isUseDevServer) {
                    items.add(
                        SheetItem(R.string.fichi_dev_serva, 0)
                    )
                }

                items.add(
                    SheetItem(R.string.chistka_ne_otpr, 0)
                )

                items.add(
                    SheetItem(R.string.pokaz_emo, 0)
                )

                items.add(
                    SheetItem(R.string.sto_matchey, 0)
                )

                items.add(
                    SheetItem(R.string.napisat_devkam, 0)
                )

                items.add(
                    SheetItem(R.string.sink, 0)
                )

                items.add(
                    SheetItem(R.string.vihod, 0)
                )

                // The sheet is titled with profile_options_dev and shows the user id as its second
                // line. Clicks go to ProfileFragmentDevOptionsClick, which receives this fragment.
                BottomSheetDialog.createList(
                    context, getString(R.string.profile_options_dev), AccountManager.user.id.toString(),
                    items,
                    ProfileFragmentDevOptionsClick(this)).show()
            }
            // Each item's id is its title string resource, which is why the listener switches on
            // R.string values. The indexes 0, 1 and 2 choose the privacy, community and terms
            // pages. The version item has no branch, so tapping it leaves the sheet open.
            R.id.infoBtn -> {
                BottomSheetDialog.showList(
                    context,
                    R.string.profile_options_info,
                    0,
                    arrayListOf(
                        SheetItem(R.string.settings_info_privacy, R.drawable.ic_settings_info_privacy),
                        SheetItem(R.string.settings_info_community, R.drawable.ic_settings_info_rules),
                        SheetItem(R.string.terms_terms, R.drawable.ic_settings_info_terms),
                        SheetItem(R.string.settings_info_licenses, R.drawable.ic_settings_info_licenses),
                        SheetItem(R.string.settings_info_version, titleColor = R.color.itemSubtitle)
                    ),
                    object : OnBottomSheetItemClickListener {
                        override fun onSheetItemClick(
                            dialog: BottomSheetDialog,
                            sheetId: Int,
                            checked: Boolean
                        ) {
                            when (sheetId) {

                                R.string.settings_info_privacy -> {
                                    addFragment(TermsFragment.newInstance(0))
                                    dialog.dismiss()
                                }
                                R.string.settings_info_community -> {
                                    addFragment(TermsFragment.newInstance(1))
                                    dialog.dismiss()
                                }
                                R.string.terms_terms -> {
                                    addFragment(TermsFragment.newInstance(2))
                                    dialog.dismiss()
                                }
                                R.string.settings_info_licenses -> {
                                    addFragment(LicensesFragment.newInstance())
                                    dialog.dismiss()
                                }
                            }
                        }
                    }
                )
            }
            // Tapping the unseen-count badge opens the notification center.
            R.id.notificationView -> {
                addFragment(NotificationCenterFragment())
            }

            // The three switches show the AccountManager values read when the sheet opens. Toggles
            // are handled by ProfileFragmentNotificationSettingsClick.
            R.id.notificationsBtn -> {
                BottomSheetDialog.showList(
                    context,
                    R.string.profile_options_notif,
                    0,
                    arrayListOf(
                        SheetItem(
                            R.string.settings_notif_mutual,
                            R.drawable.ic_settings_notifies_mutual,
                            hasSwitch = true,
                            isChecked = AccountManager.mutualNotification
                        ),
                        SheetItem(
                            R.string.settings_notif_reactions,
                            R.drawable.ic_settings_notifies_new,
                            hasSwitch = true,
                            isChecked = AccountManager.newReactionsNotifications
                        ),
                        SheetItem(
                            R.string.settings_notif_chat,
                            R.drawable.ic_settings_notifies_chat,
                            hasSwitch = true,
                            isChecked = AccountManager.newMessageNotifications
                        )
                    ),
                    ProfileFragmentNotificationSettingsClick()
                )
            }

            R.id.otherBtn -> {
                addFragment(OtherFragment.newInstance())
            }

            // If no activity can be found from the context, nothing is shown.
            R.id.verifiedIcon -> {
                activity(context)?.showProfileVerifiedPopup()
            }

            R.id.writeToDevBtn -> {
                contactMeDialog()
            }
        }
    }

    // Lists nine test actions, with the last one coloured red5, and sends clicks to
    // DevServerFeaturesClickListener. It is internal so other code in this module that holds the
    // fragment can open it.
    internal fun showDevServerFeaturesDialog() {
        BottomSheetDialog.showList(
            context,
            R.string.fichi_dev_serva,
            0,
            arrayListOf(
                SheetItem(R.string.test_sozdat_fake_dialog),
                SheetItem(R.string.test_sozdat_fake_dialog_soket),
                SheetItem(R.string.test_sozdat_fake_msg),
                SheetItem(R.string.test_sozdat_fake_msg_socket),
                SheetItem(R.string.test_sozdat_fake_reaction),
                SheetItem(R.string.test_sozdat_fake_reaction_socket),
                SheetItem(R.string.test_sozdat_fake_match),
                SheetItem(R.string.test_sozdat_fake_match_socket),
                SheetItem(R.string.test_drop_account, titleColor = R.color.red5),
            ),
            DevServerFeaturesClickListener()
        )
    }


    // The flag is true only when this page is visible and its parent is a Fragment reporting
    // isLastFragment. A null or differently typed parent gives false. The page refreshes only when
    // it becomes last, but the flag always reaches the view model, the adapter and both
    // animations. For example, a screen pushed on top gives false and pauses them.
    override fun onToggleVisibleFragment(visible: Boolean) {
        super.onToggleVisibleFragment(visible)

        val isLastFragment = visible && (parentFragment as? Fragment)?.isLastFragment() ?: false

        if (isLastFragment) {
            viewModel.refresh()
        }

        viewModel.onScreenVisibleChanged(isLastFragment)
        cardsAdapter.onToggleVisibleScreen(isLastFragment)

        // Safe calls skip these views when they are null.
        challengesIcon?.toggleAnimationState(isLastFragment)
        authRequiredStubView?.playImageAnim(isLastFragment)
    }

    // Removes the same nine ids registered in subscribeOnCardUploadingNotifications, and does so
    // before the base class tears down the view.
    override fun onDestroyView() {
        NotificationCenter.removeObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.removeObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.removeObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.videoProcessing)
        NotificationCenter.removeObserver(this, NotificationCenter.phoneConnected)
        NotificationCenter.removeObserver(this, NotificationCenter.updateProfileCard)
        NotificationCenter.removeObserver(this, NotificationCenter.tabTo)
        NotificationCenter.removeObserver(this, NotificationCenter.topScrollProfile)
        super.onDestroyView()
    }

    // Names the layout resource for this page.
    override fun contentResId() = R.layout.fragment_profile
}
