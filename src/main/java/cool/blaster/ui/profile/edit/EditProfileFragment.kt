/*
 * Shows the signed-in user's profile as an editable list and saves any card reordering back to the
 * server. createItems turns a UserData into the list rows, and ProfileItemsAdapter draws them and
 * reports taps through an action string. didReceivedNotification keeps the rows and the card strip
 * current while uploads and Instagram connection events arrive. Instagram results are held in
 * runWhenScreenVisible until onToggleVisibleFragment reports the screen as visible. The save icon
 * calls editProfile, which sends the new card positions, stores the returned user, broadcasts it
 * and closes the screen.
 */
package cool.blaster.ui.profile.edit

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.data.EditProfileRequestData
import cool.blaster.api.data.Gender
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendScreenName
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.Toolbar
import cool.blaster.ui.widget.bottom_sheet.ProfileInstagramSettingsBottomSheet
import cool.blaster.util.Text
import cool.blaster.util.activity
import cool.blaster.util.animateHide
import cool.blaster.util.dp
import cool.blaster.util.hideKeyboard
import cool.blaster.util.openFragmentByAction
import cool.blaster.util.postUI
import cool.blaster.util.setPadding
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Edit Profile Fragment.
 */
class EditProfileFragment :
    Fragment(),
    NotificationCenter.NotificationCenterDelegate {

    /**
     * The private action strings are matched against item.action in the adapter's click handler
     * and assigned in createItems, so a value changed here must match in both places.
     */
    companion object {
        const val USER_KEY = "user_key"

        private const val OPEN_CREATE_PHOTO = "open_create_photo"
        private const val DIALOG_VERIFIED = "dialog_verified"
        private const val DIALOG_NOT_VERIFIED = "dialog_not_verified"
        private const val DIALOG_ADD_DESCRIPTION_IMPOSSIBLE = "dialog_add_description_impossible"
        private const val INSTAGRAM_REAUTH = "instagram_reauth"
        private const val INSTAGRAM_SETTINGS = "instagram_settings"

        /**
         * Milliseconds between the success message and the opening of the Instagram settings sheet
         * after a first connection.
         */
        private const val DELAY_OPEN_INSTAGRAM_SETTINGS_AFTER_CONNECTED = 480L

        /**
         * Returns a new instance of EditProfileFragment.
         */
        fun newInstance() = EditProfileFragment()
    }

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.LEFT

    /**
     * Holds at most one pending Instagram result message; a later notification replaces an earlier
     * one that has not run yet.
     */
    private var runWhenScreenVisible: (() -> Unit)? = null

    /**
     * Starts as the account's user and is replaced by the arguments' user in onViewAvailable and
     * by each profileUpdateNotify.
     */
    private var user: UserData = AccountManager.user

    /**
     * The first callback shows or hides the save icon and the second routes row taps by action;
     * actions not listed fall through to openFragmentByAction, including "instagram_auth".
     */
    private val itemsAdapter = ProfileItemsAdapter(
        { show ->
            if (show) {
                view!!.findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).optionsIcon.apply {
                    // Fades in only from a hidden state, so repeated show calls do not restart the
                    // 150 ms animation.
                    if (visibility != View.VISIBLE) {
                        alpha = 0f
                        visibility = View.VISIBLE
                        AnimationController.newInstance()
                            .alpha(this, 1f)
                            .setDuration(150L)
                            .start()
                    }
                }
            } else {
                view!!.findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).optionsIcon.animateHide()
            }
        },
        { item ->
            when (item.action) {
                DIALOG_VERIFIED -> activity(context)?.showProfileOwnVerifiedPopup()
                DIALOG_ADD_DESCRIPTION_IMPOSSIBLE -> activity(context)?.showProfileAddDescriptionImpossiblePopup()
                INSTAGRAM_SETTINGS -> {
                    AccountManager.findInstagramCard()?.run {
                        ProfileInstagramSettingsBottomSheet(
                            context,
                            this
                        ).show()
                    }
                }
                INSTAGRAM_REAUTH -> activity(context)?.showProfileInstagramShouldReauthPopup()
                OPEN_CREATE_PHOTO -> {
                    activity(context)?.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_PHOTO))
                }
                DIALOG_NOT_VERIFIED -> activity(context)?.showProfileOwnNotVerifiedPopup()
                else -> context.openFragmentByAction(item.action)
            }
        }
    )

    override fun contentResId() = R.layout.fragment_profile_edit

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        arguments?.run {
            // When arguments are present they must carry a UserData under USER_KEY, or the !!
            // throws; without arguments the account's user is kept.
            user = getParcelable(USER_KEY)!!
        }
        view.findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).apply {
            setTitle(R.string.profile_edit_title)
            setNavigationIcon(R.drawable.ic_page_close)
            setOptionIcon(R.drawable.ic_page_save) { editProfile() }
            // The save icon stays hidden until the adapter's first callback asks for it.
            optionsIcon.visibility = View.INVISIBLE
            setTitleColorRes(R.color.title)
            setGravity(Gravity.CENTER)
        }
        view.findViewById<RecyclerView>(cool.blaster.app.R.id.recyclerView).apply {
            // Offsets the first row by 56 dp plus the status bar height.
            setPadding(top = dp(56) + statusBarHeight)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = itemsAdapter.apply {
                // Rows are built from whichever user the arguments step left in place.
                setItems(createItems(user))
            }
        }
        subscribeOnCardUploadingNotifications()
        sendScreenName("Edit Profile")
    }

    private fun subscribeOnCardUploadingNotifications() {
        // Each id added here must also be removed in unsubscribeFromCardUploadingNotifications,
        // since that method lists them one by one.
        NotificationCenter.addObserver(this, NotificationCenter.profileUpdateNotify)
        NotificationCenter.addObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.addObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.addObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.addObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.addObserver(this, NotificationCenter.updateProfileCard)
        NotificationCenter.addObserver(this, NotificationCenter.videoProcessing)

        // Instagram connection results
        NotificationCenter.addObserver(this, NotificationCenter.instagramCardCreatedOrUpdated)
        NotificationCenter.addObserver(this, NotificationCenter.instagramConnectionErrorAnotherAccount)
        NotificationCenter.addObserver(this, NotificationCenter.instagramConnectionErrorEmptyAccount)
        NotificationCenter.addObserver(this, NotificationCenter.instagramConnectionErrorUnknown)
    }

    private fun unsubscribeFromCardUploadingNotifications() {
        NotificationCenter.removeObserver(this, NotificationCenter.profileUpdateNotify)
        NotificationCenter.removeObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.removeObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.removeObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.updateProfileCard)
        NotificationCenter.removeObserver(this, NotificationCenter.videoProcessing)

        NotificationCenter.removeObserver(this, NotificationCenter.instagramCardCreatedOrUpdated)
        NotificationCenter.removeObserver(this, NotificationCenter.instagramConnectionErrorAnotherAccount)
        NotificationCenter.removeObserver(this, NotificationCenter.instagramConnectionErrorEmptyAccount)
        NotificationCenter.removeObserver(this, NotificationCenter.instagramConnectionErrorUnknown)
    }

    /**
     * Dropping the pending action and unsubscribing before super keeps later notifications and
     * visibility toggles from acting on a view that is gone.
     */
    override fun onDestroyView() {
        runWhenScreenVisible = null
        unsubscribeFromCardUploadingNotifications()
        hideKeyboard()
        super.onDestroyView()
    }

    /**
     * Each branch casts args by position, so a poster must send them in the order read here; a
     * wrong type throws ClassCastException inside the posted block.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        postUI({
            when (id) {
                NotificationCenter.profileUpdateNotify -> {
                    // With no argument, the stored account user is used instead, so a bare
                    // profileUpdateNotify simply rebuilds the rows from AccountManager.
                    user = if (args.isNotEmpty()) args[0] as UserData else AccountManager.user
                    itemsAdapter.setItems(createItems(user))
                }
                NotificationCenter.fakeCardCreated -> {
                    val card = args[0] as CardData
                    itemsAdapter.cardsAdapter.addUploadingCard(card)
                }
                NotificationCenter.progressUpload -> {
                    // This local id shadows the notification id parameter within the branch.
                    val id = args[0] as Long
                    val progress = args[1] as Float
                    itemsAdapter.cardsAdapter.updateUploadingProgress(id, progress)
                }
                NotificationCenter.errorCardUpload -> {
                    val id = args[0] as Long
                    itemsAdapter.cardsAdapter.showRetry(id)
                }
                NotificationCenter.updateProfileCard -> {
                    val id = args[0] as Long
                    itemsAdapter.cardsAdapter.updateCard(id)
                }
                NotificationCenter.videoProcessing -> {
                    val id = args[0] as Long
                    itemsAdapter.cardsAdapter.showProcessing(id)
                }
                NotificationCenter.instagramCardCreatedOrUpdated -> {
                    val card = args[0] as CardData
                    // The card is applied only when the screen next becomes visible. If
                    // replaceCard returns true, only the success message shows. Otherwise the card
                    // is added and the settings sheet opens 480 ms later.
                    runWhenScreenVisible = {
                        if (AccountManager.replaceCard(card)) {
                            activity(context)?.inAppNotification?.showSuccess(R.string.notif_connected_ig)
                        } else {
                            AccountManager.addCard(card)
                            activity(context)?.inAppNotification?.showSuccess(R.string.notif_connected_ig)
                            // postDelayed on a null view does nothing, so the sheet is skipped if
                            // the view is already gone.
                            this.view?.postDelayed(
                                {
                                    ProfileInstagramSettingsBottomSheet(context, card).show()
                                },
                                DELAY_OPEN_INSTAGRAM_SETTINGS_AFTER_CONNECTED
                            )
                        }
                    }
                }
                NotificationCenter.instagramConnectionErrorAnotherAccount -> {
                    runWhenScreenVisible = { activity(context)?.inAppNotification?.showWarning(R.string.notif_connection_err_another_acc) }
                }
                NotificationCenter.instagramConnectionErrorEmptyAccount -> {
                    runWhenScreenVisible = { activity(context)?.inAppNotification?.showWarning(R.string.notif_connection_err_empty) }
                }
                NotificationCenter.instagramConnectionErrorUnknown -> {
                    runWhenScreenVisible = { activity(context)?.inAppNotification?.showWarning(R.string.notif_connection_err) }
                }
            }
        })
    }

    override fun onToggleVisibleFragment(toggle: Boolean) {
        super.onToggleVisibleFragment(toggle)

        // Invoking and then clearing means each pending result runs once, on the first visible
        // toggle after it arrives.
        if (toggle) {
            runWhenScreenVisible?.invoke()
            runWhenScreenVisible = null
        }
        itemsAdapter.onToggleVisibleScreen(toggle)
    }

    /**
     * Builds the rows in a fixed order: card header, summary, verification, Instagram and bio. The
     * Instagram row is present only when the feature flag is on.
     */
    fun createItems(user: UserData): List<ProfileListItem> {
        val isInstagramEnableFeatureFlag = ToggleControl.isInstagramEnabled
        val primaryTextColor = ResourcesCompat.getColor(resources, R.color.buttonText, null)
        var gender = if (user.gender == Gender.FEMALE) {
            getString(R.string.profile_edit_gender_female)
        } else {
            getString(R.string.profile_edit_gender_male)
        }
        AccountManager.getUserLocation()?.run {
            // With a location, the gender string is wrapped by the summary subtitle format;
            // without one, it stays the plain gender label.
            gender = getString(R.string.profile_edit_summary_subtitle, gender, this)
        }
        // verifiedText is a plain string when verified and a colored Text when not, so the row
        // accepts either form.
        val verifiedText = if (user.verified) {
            getString(R.string.profile_edit_verified)
        } else {
            val title = getString(R.string.profile_edit_verify)
            Text(title).color(primaryTextColor)
        }

        // True when at least one card is a video that is neither fake nor hidden; a null card list
        // gives false. It decides the bio row's action.
        val isAllCardsFake = user.cards?.any {
            it.isVideo() && !it.isFakeCard() && !it.hide
        } ?: false

        val instagramCard = user.findInstagramCard()

        return listOf(
            ProfileListItem.HeaderItem(
                ArrayList<CardData>(AccountManager.fakeCards.size + (user.cards?.size ?: 0)).apply {
                    addAll(AccountManager.fakeCards)
                    addAll(user.cards ?: emptyList())
                }
            ),
            ProfileListItem.SummaryItem(user.getFullNameFormated(), gender, "profile_summary"),
            ProfileListItem.PrimaryItem(
                if (user.verified) {
                    ProfileListItem.Image.ResourceImage(R.drawable.ic_verified_badge_big)
                } else {
                    ProfileListItem.Image.ResourceImage(R.drawable.ic_verified_badge_big_inactive)
                },
                getString(R.string.profile_edit_verification),
                verifiedText,
                action = if (user.verified) DIALOG_VERIFIED else DIALOG_NOT_VERIFIED
            ),
            ProfileListItem.PrimaryItem(
                ProfileListItem.Image.ResourceImage(R.drawable.ic_other_instagram),
                getString(R.string.profile_edit_ig),
                instagramCard?.let { it.instagramNickname ?: "" } ?: run {
                    val title = getString(R.string.profile_edit_connect)
                    Text(title).color(primaryTextColor)
                },
                instagramCard?.meta?.shouldInstagramReauthenticate == true,
                instagramCard?.let {
                    // The reauthentication flag takes priority over settings; with no card at all
                    // the action is "instagram_auth".
                    when {
                        it.meta?.shouldInstagramReauthenticate == true -> INSTAGRAM_REAUTH
                        else -> INSTAGRAM_SETTINGS
                    }
                } ?: "instagram_auth"
            ).takeIf { isInstagramEnableFeatureFlag },
            ProfileListItem.PrimaryItem(
                ProfileListItem.Image.ResourceImage(R.drawable.ic_profile_empty_placeholder_2),
                getString(R.string.profile_edit_bio),
                Text(getString(R.string.profile_edit_bio_add)).color(primaryTextColor),
                action = if (isAllCardsFake) OPEN_CREATE_PHOTO else DIALOG_ADD_DESCRIPTION_IMPOSSIBLE
            )
        ).filterNotNull()
    }

    private fun editProfile() {
        // Saving stops with a hint when isFirstPhoto reports true, and no request is sent.
        if (itemsAdapter.cardsAdapter.isFirstPhoto()) {
            toast(R.string.toast_photobio_ordering)
            return
        }
        showSplash()
        // The coroutine runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val data = EditProfileRequestData(
                null,
                null,
                if (itemsAdapter.cardsAdapter.isCardsMoved) itemsAdapter.cardsAdapter.getCurrentCardsPositions() else null
            )
            AccountManager.editProfile(data)
                .catch {
                    val httpEx = it as? HttpException
                    hideSplash()
                    // Server errors (for example 503) get the upload error text. A 404, or any
                    // exception that is not an HttpException, gets the generic internal error.
                    if (httpEx != null && httpEx.code() >= 500) {
                        toast(R.string.card_uploading_error)
                    } else {
                        toast(R.string.toast_error_internal)
                    }
                }
                .collect { user ->
                    hideSplash()
                    toast(R.string.toast_applied_changes)
                    // Store the user before broadcasting profileUpdateNotify so any observer
                    // reading AccountManager.user sees the new data.
                    AccountManager.updateUser(user)
                    // This fragment is itself an observer of profileUpdateNotify, so it also
                    // receives this post unless it has already unsubscribed.
                    NotificationCenter.postNotificationUI(NotificationCenter.profileUpdateNotify, user)
                    finish()
                }
        }
    }
}
