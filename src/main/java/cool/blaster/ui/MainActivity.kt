/*
 * Hosts the app's screens as a stack of fragments in one container and routes back presses, launch
 * and push intents, deep links and shared gallery images onto that stack. Fragment changes all end
 * by calling updateFeedCard and changeLastFragment on every app Fragment, which keeps the feed's
 * visibility flag and the status bar style in step with what is on top. Between onStart and onStop
 * the activity observes NotificationCenter events and reacts through didReceivedNotification, for
 * example with banners, toasts, splash progress, match screens and subscription lists. It also
 * owns the splash overlay, a custom toast, an offline status-bar label, lazily built popups, Play
 * Core flexible updates and subscription purchase validation. Coroutines run in a main-thread
 * scope that onDestroy cancels.
 */
package cool.blaster.ui

import android.Manifest
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.SkuDetails
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import cool.ToggleControl
import cool.blaster.R
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.CardData
import cool.blaster.api.data.EmotionData
import cool.blaster.api.data.MessageData
import cool.blaster.api.data.ReactionsData
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.method.ActivateHyperBlasterRequest
import cool.blaster.api.socket.WebSocketManager
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Application
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.im.MessagesController
import cool.blaster.push.PushNotification
import cool.blaster.system.billing.BillingManager
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.auth.signup.SignUpFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.feed.FeedFragment
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.followers.FollowersFragment
import cool.blaster.ui.gallery.GalleryFragment
import cool.blaster.ui.ideas.idea_cards.IdeaCardsFragment
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.license.LicenseDetailFragment
import cool.blaster.ui.license.LicensesFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.match.MatchFragment
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.cards.UserCardsFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.profile.quality.ProfileQualityFragment
import cool.blaster.ui.reactions.FeedReactionsFragment
import cool.blaster.ui.store.StoreFragment
import cool.blaster.ui.store.WebViewFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.stream.base.BaseStreamFragment
import cool.blaster.ui.subscription.HyperBlasterDialog
import cool.blaster.ui.terms.TermsFragment
import cool.blaster.ui.widget.CustomToastView
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.HyperBlasterSubsView
import cool.blaster.ui.widget.InAppNotificationView
import cool.blaster.ui.widget.ProgressBar
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.CoinsGotAllTimeBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ComplainBottomSheet
import cool.blaster.ui.widget.bottom_sheet.FollowersRatingBottomSheet
import cool.blaster.ui.widget.bottom_sheet.HyperBlasterInfoDialog
import cool.blaster.ui.widget.bottom_sheet.KickStreamUserBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MessagingUnavailableBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileActionsBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileAddDescriptionImpossibleBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileHowEditBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileInstagramShouldReauthBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileOwnNotVerifiedBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileOwnVerifiedBottomSheet
import cool.blaster.ui.widget.bottom_sheet.ProfileVerifiedBottomSheet
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.ui.widget.bottom_sheet.StarsFaqBottomSheet
import cool.blaster.ui.widget.bottom_sheet.StarsGotAllTimeBottomSheet
import cool.blaster.ui.widget.bottom_sheet.StarsWithdrawBottomSheet
import cool.blaster.ui.widget.bottom_sheet.UnfollowConfirmationBottomSheet
import cool.blaster.util.*

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Coroutine scope comes from MainScope(), so every launch here runs on the main thread, and the
 * single cancel() in onDestroy stops them all. The remaining interfaces let fragments ask for
 * navigation, let NotificationCenter deliver events, and let Play Core report download progress of
 * a flexible update.
 */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope(), Fragment.OnFragmentListener, NotificationCenter.NotificationCenterDelegate, InstallStateUpdatedListener {
    /**
     * Captured in onWindowAttributesChanged and reused by setBrightness. Until that callback has
     * run once it stays null, and brightness changes are ignored.
     */
    private var windowLayoutParams: WindowManager.LayoutParams? = null
    /**
     * Created on first use and then shared by every banner call here. The view model observers
     * also use it. NONE lazy mode means no locking, which holds because only the main thread
     * touches these views.
     */
    val inAppNotification by lazy(LazyThreadSafetyMode.NONE) { InAppNotificationView(this) }
    /**
     * Used both by setFragment when replacing and by init when looking up the existing root. The
     * two must use the same tag, or init would create a second MainFragment after recreation.
     */
    private val rootFragmentTag = "rootFragment"
    /**
     * Lazily built. showToast re-adds it over the whole content area each time it is shown.
     */
    private val customToast by lazy(LazyThreadSafetyMode.NONE) { CustomToastView(this) }

    private val viewModel: MainViewModel by viewModels()

    /**
     * Kept as one instance so cancel(runnableToastHide) can find and remove a pending hide. A
     * fresh Runnable per toast would leave older hides queued, and they would cut a newer toast
     * short.
     */
    private val runnableToastHide by lazy(LazyThreadSafetyMode.NONE, {
        Runnable {
            hideToast()
        }
    })
    /**
     * Play Core update manager. onCreate registers the activity as its listener, and both
     * onStateUpdate and onDestroy unregister it.
     */
    private val appUpdateManager by lazy(LazyThreadSafetyMode.NONE) { AppUpdateManagerFactory.create(this) }
    /**
     * Built on first access by MainActivityBillingManagerProvider. onCreate attaches it before any
     * billing coroutine is launched.
     */
    internal val billingManager by lazy(MainActivityBillingManagerProvider)

    /**
     * Each call restarts the full cycle: a pending hide is cancelled, the toast fades in over 220
     * ms, and hideToast is scheduled 3000 ms after the fade ends. A second toast arriving
     * mid-display therefore stays up for a full 3 s plus its fade.
     */
    private fun showToast() {
        cancel(runnableToastHide)

        customToast.apply {
            alpha = 0f
            visibility = View.VISIBLE

            AnimationController.newInstance()
                    .alpha(this, 1f)
                    .setDuration(220)
                    .start {
                        postUI(runnableToastHide, 3000L)
                    }

            // Removing and then adding again makes the toast the last child of the content view,
            // so it draws above any fragments or overlays added since the last toast.
            window?.decorView?.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)?.run {
                removeView(customToast)
                addView(customToast, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            }
        }
    }

    /**
     * Fades out over 150 ms and sets GONE only at the end. An already hidden toast is left alone,
     * so a late scheduled hide does nothing.
     */
    internal fun hideToast() {
        customToast.apply {
            if (visibility == View.VISIBLE) {
                AnimationController.newInstance()
                        .alpha(this, 0f)
                        .setDuration(150)
                        .start { visibility = View.GONE }
            }
        }
    }

    /**
     * White, centered 12 sp label holding the connection-error text, created fully transparent.
     * toggleStatusBar places it over the status bar area, and the status icon methods fade it in
     * or out.
     */
    private val statusBarTitle by lazy(LazyThreadSafetyMode.NONE) {
        TextView(this).apply {
            setTextColor(Color.WHITE)

            // Skips font loading when the view is drawn in the layout editor preview.
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            }
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            text = getString(R.string.toast_error_connection)
            alpha = 0f
        }
    }

    /**
     * Needs both the dialog's own isShowing and a visible decor view. Several methods here only
     * call hide() on lastDialog, which is why the decor view's visibility is checked as well. A
     * null lastDialog gives false.
     */
    fun isDialogShowing(): Boolean =
            (lastDialog?.isShowing ?: false) && lastDialog?.window?.decorView?.visibility == View.VISIBLE

    /**
     * Any open action sheet is hidden first so it cannot sit above the splash. With animation, the
     * fade from 0 to 1 over 150 ms starts only when the splash is not yet visible, so repeated
     * calls do not flicker it back to transparent.
     */
    fun showSplash(animated: Boolean = true, determinate: Boolean = false) {
        lastDialog?.hide()

        val splashView = findViewById<FrameLayout>(R.id.splash)

        if (animated) {
            if (splashView.visibility != View.VISIBLE) {
                splashView.alpha = 0f
                splashView.visibility = View.VISIBLE

                AnimationController.newInstance()
                        .alpha(splashView, 1f)
                        .setDuration(150)
                        .start()
            }
        } else {
            splashView.visibility = View.VISIBLE
        }

        if (determinate) {
            // The progress bar type follows the determinate flag. setSplashProgress events drive
            // the bar's progress later.
            findViewById<ProgressBar?>(R.id.progress)?.type = 1
        } else {
            findViewById<ProgressBar?>(R.id.progress)?.type = 2
        }

        // Restarts the bar's animation so a reopened splash does not resume mid-cycle.
        findViewById<ProgressBar?>(R.id.progress)?.resetAnimation()

        // Fragments are unchanged here, but the feed visibility and status bar style are
        // recomputed after every splash change.
        updateFeedCard()
    }

    /**
     * The mirror of showSplash. An animated hide fades out over 150 ms and sets GONE only when the
     * fade ends, and only if the splash was visible. The progress animation is stopped in both
     * modes.
     */
    fun hideSplash(animated: Boolean = true) {
        lastDialog?.hide()

        if (animated) {
            val splashView = findViewById<FrameLayout>(R.id.splash)
            if (splashView.visibility == View.VISIBLE) {
                AnimationController.newInstance()
                        .alpha(splashView, 0f)
                        .setDuration(150)
                        .start { splashView.visibility = View.GONE }
            }
        } else {
            findViewById<FrameLayout>(R.id.splash).visibility = View.GONE
        }

        findViewById<ProgressBar?>(R.id.progress)?.stopAnimation()

        updateFeedCard()
    }

    /**
     * Treats a missing splash view as not showing.
     */
    fun isSplashShowing(): Boolean = findViewById<FrameLayout>(R.id.splash)
            ?.visibility == View.VISIBLE

    /**
     * Back handling runs in a fixed order. A visible splash swallows the press. An empty fragment
     * manager does nothing. The topmost fragment may consume the press by returning false from
     * onBackPressed. After that, the stack is walked from top to bottom to find something to
     * close. super.onBackPressed runs only when nothing was finished or removed.
     */
    override fun onBackPressed() {
        val splashView = findViewById<FrameLayout>(R.id.splash)
        splashView?.let {
            if (splashView.visibility == View.VISIBLE) {
                loge(msg = "Can't do onBackPressed. Reason: Splash is showing")
                return
            }
        }

        val fms = supportFragmentManager.fragments
        if (fms.isEmpty()) {
            return
        }

        // This local holds the top fragment of any kind. When the top is not an app Fragment, the
        // consume check is skipped and the walk below handles it.
        val lastFragment = fms.last()
        if (lastFragment is Fragment && !lastFragment.onBackPressed()) {
            loge(msg = "Can't do onBackPressed. Reason: Fragment override onBackPressed")
            return
        }

        (fms.size - 1 downTo 0).forEach {
            // forEach is inline, so each return inside it leaves onBackPressed itself. The walk
            // closes exactly one fragment: the first listed screen type, or the first plain
            // androidx fragment, found from the top.
            val fragment = fms[it]

            when (fragment) {
                is ChatFragment -> {
                    fragment.finish()
                    return
                }

                is ProfileQualityFragment -> {
                    fragment.finish()
                    return
                }

                is FeedReactionsFragment -> {
                    fragment.finish()
                    return
                }

                is CreateCardFragment -> {
                    fragment.finish()
                    return
                }

                is IdeasFragment -> {
                    fragment.finish()
                    return
                }

                is EditProfileFragment -> {
                    fragment.finish()
                    return
                }

                is IdeaCardsFragment -> {
                    fragment.finish()
                    return
                }

                is SignUpFragment -> {
                    fragment.finish()
                    return
                }

                is GalleryFragment -> {
                    fragment.finish()
                    return
                }

                is MatchFragment -> {
                    fragment.finish()
                    return
                }

                is OwnCardsFragment -> {
                    fragment.finish()
                    return
                }

                is UserCardsFragment -> {
                    fragment.finish()
                    return
                }

                is TermsFragment -> {
                    fragment.finish()
                    return
                }

                is LicensesFragment -> {
                    fragment.finish()
                    return
                }

                is LicenseDetailFragment -> {
                    fragment.finish()
                    return
                }

                is BaseStreamFragment -> {
                    fragment.finish()
                    return
                }

                is LoginFragment -> {
                    fragment.finish()
                    return
                }

                is FollowersFragment -> {
                    fragment.finish()
                    return
                }

                // Any fragment that is not an app Fragment is removed through removeFragment
                // rather than finished, because it has no finish().
                !is Fragment -> {
                    removeFragment(fragment)
                    return
                }
            }

            // An app Fragment not named above is finished only if its swipeType() is not NONE.
            // Otherwise the walk moves down to the fragment under it. Example: for an unlisted top
            // fragment with NONE, the fragment below it may be closed instead.
            if (fragment is Fragment) {
                when (fragment.swipeType()) {
                    Fragment.SwipeType.NONE -> Unit
                    else -> {
                        fragment.finish()
                        return
                    }
                }
            }
        }

        // Reached only when every fragment has swipe type NONE and none was matched above, for
        // example a stack holding just such a root fragment.
        super.onBackPressed()
    }

    /**
     * Re-adding the Lottie view as the last child draws it above everything currently shown. A
     * running animation is not restarted.
     */
    fun showConfetti() {
        viewToTop(confettiView)

        if (!confettiView.isAnimating) {
            confettiView.playAnimation()
        }
    }

    //region BottomSheet

    //region CardActions

    fun showCardActionsDialog(card: CardData, userId: Long, onDismiss: (() -> Unit)? = null) {
        // Sheet items depend on the viewer. The owner gets save, edit profile, edit card and
        // remove for a photo. A video drops edit card. An isInstagram() card keeps only edit
        // profile and remove. The checks run in that order, and an owner's card matching none of
        // them falls to the else branch.
        val data: MutableList<SheetItem> =
                when {
                    userId == AccountManager.user.id && card.isPhoto() -> mutableListOf(
                            SheetItem(R.string.actions_save, R.drawable.ic_actions_download),
                            SheetItem(R.string.actions_edit_profile, R.drawable.ic_actions_edit_profile),
                            SheetItem(R.string.actions_edit_card, R.drawable.ic_actions_edit_card),
                            SheetItem(R.string.actions_remove_card, R.drawable.ic_actions_remove, titleColor = R.color.red4))
                    userId == AccountManager.user.id && card.isVideo() -> mutableListOf(
                            SheetItem(R.string.actions_save, R.drawable.ic_actions_download),
                            SheetItem(R.string.actions_edit_profile, R.drawable.ic_actions_edit_profile),
                            SheetItem(R.string.actions_remove_card, R.drawable.ic_actions_remove, titleColor = R.color.red4))
                    userId == AccountManager.user.id && card.isInstagram() -> mutableListOf(
                            SheetItem(R.string.actions_edit_profile, R.drawable.ic_actions_edit_profile),
                            SheetItem(R.string.actions_remove_card, R.drawable.ic_actions_remove, titleColor = R.color.red4))
                    else -> mutableListOf(
                            SheetItem(R.string.actions_save, R.drawable.ic_actions_download).takeIf {
                                AccountManager.isAuthorized()
                            },
                            SheetItem(R.string.actions_report, R.drawable.ic_actions_report, titleColor = R.color.red4),
                            SheetItem(R.string.actions_block, R.drawable.ic_actions_block, titleColor = R.color.red4).takeIf {
                                AccountManager.isAuthorized()
                            }).filterNotNull().toMutableList()
                }

        //region Moderator actions
        if (AccountManager.isModerator && ToggleControl.isModeratorModeEnabled) {
            // Moderators with moderator mode switched on get three extra items after the regular
            // ones. Item order matters to CardActionsItemClickListener, which receives the list
            // through the sheet.
            data += mutableListOf(
                    SheetItem(R.string.bff, R.drawable.ic_actions_report, titleColor = R.color.red4),
                    SheetItem(R.string.ban_card, R.drawable.ic_actions_report, titleColor = R.color.red4),
                    SheetItem(R.string.silent_ban, R.drawable.ic_actions_report, titleColor = R.color.red4)
            )
        }
        //endregion

        lastDialog = when {
            // isInstagram() cards use a plain list sheet. All others use the share sheet, which
            // takes its own ArrayList copy of the items. Both sheets route clicks to
            // CardActionsItemClickListener with the card and userId.
            card.isInstagram() -> BottomSheetDialog.createList(this, R.string.actions_title, items = data,
                    onItemClickListener = CardActionsItemClickListener(this, card, userId), data = card)
            else -> BottomSheetDialog.createShare(this, R.string.actions_share, ArrayList(data),
                    CardActionsItemClickListener(this, card, userId), card)
        }

        // Storing the sheet in lastDialog lets later navigation, splash and fragment calls hide
        // it. The caller's optional onDismiss runs through CardActionsDismissListener.
        lastDialog?.setOnDismissListener(CardActionsDismissListener(onDismiss))
        lastDialog?.show()
    }

    //endregion

//region Report

    fun reportDialog(userId: Long, cardId: Long = -1, streamId: Long = -1) {
        // cardId and streamId default to -1 when the report is not about a card or stream. All
        // three ids go unchanged to ReportDialogCallback, which receives the tapped reason.
        val data = arrayListOf(
                SheetItem(R.string.report_reason_10, icon = R.drawable.ic_actions_report_10),
                SheetItem(R.string.report_reason_20, icon = R.drawable.ic_actions_report_20),
                SheetItem(R.string.report_reason_30, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_reason_40, icon = R.drawable.ic_actions_report_40),
                SheetItem(R.string.report_reason_50, icon = R.drawable.ic_actions_report_50),
                SheetItem(R.string.report_reason_other, icon = R.drawable.ic_actions_report_other)
        )

        // showList displays the sheet at once. It is not kept in lastDialog, so fragment changes
        // do not hide it.
        BottomSheetDialog.showList(this, R.string.actions_report, R.string.report_desc, items = data,
                onItemClickListener = ReportDialogCallback(this, userId, cardId, streamId))
    }

    /**
     * Moderator-only variant with its own reason list. ModeratorReportCallback gets the user and
     * card ids.
     */
    fun moderatorReportDialog(userId: Long, cardId: Long) {
        val data = arrayListOf(
                SheetItem(R.string.report_moder_2, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_moder_3, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_moder_4, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_moder_5, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_moder_6, icon = R.drawable.ic_actions_report_30),
                SheetItem(R.string.report_moder_7, icon = R.drawable.ic_actions_report_10),
                SheetItem(R.string.report_reason_other, icon = R.drawable.ic_actions_report_other)
        )

        // The subtitle shows the raw user and card ids as plain text, so the moderator can see
        // which content is being acted on.
        BottomSheetDialog.createList(this, this.getString(R.string.actions_report), "User id: $userId; Card id: $cardId", items = data,
                onItemClickListener = ModeratorReportCallback(this, userId, cardId)).show()
    }

    fun showReportNotification() {
        inAppNotification.showSuccess(R.string.notif_sent_report)
    }

    //endregion

    fun showUserBlockNotification() = inAppNotification.showSuccess(R.string.notif_block_user_done)

    /**
     * The positive button runs the caller's action through DisconnectPositiveListener. The neutral
     * button carries the cancel label.
     */
    fun showDisconnectInstagramDialog(onPositiveClicks: () -> Unit) {
        AlertDialog.Builder(this, R.style.AppAlertDialog).apply {
            setTitle(R.string.profile_edit_disconnect)
            setMessage(R.string.profile_edit_disconnect_desc_ig)
            setPositiveButton(R.string.profile_edit_disconnect_short, DisconnectPositiveListener(onPositiveClicks))
            setNeutralButton(R.string.general_cancel, DisconnectNeutralListener)

            show()
        }
    }

    /**
     * Each popup below is a lazily created instance that is reused. The isShowing guard stops a
     * second show call while it is open, for example from a quick double tap.
     */
    fun showActiveHyperBlasterPopup() {
        if (!activeHyperBlasterPopup.isShowing) {
            activeHyperBlasterPopup.show()
        }
    }

    /**
     * streamReportPopup is built with isBan false. The caller's isBan and nullable ids pass
     * straight to the sheet, which reports the chosen reason through onReasonChoosed.
     */
    fun showStreamReportPopup(streamId: Long?, userId: Long?, isBan: Boolean, onReasonChoosed: (reason: Int) -> Unit) {
        if (!streamReportPopup.isShowing) {
            streamReportPopup.show(streamId, userId, isBan, onReasonChoosed)
        }
    }

    /**
     * Uses a separate sheet instance built with isBan true and always passes true, so a ban and a
     * report can have different sheets open at the same time.
     */
    fun showBanUserPopup(userId: Long, streamId: Long, onReasonChoosed: (reason: Int) -> Unit) {
        if (!banUserFromStreamPopup.isShowing) {
            banUserFromStreamPopup.show(userId, streamId, true, onReasonChoosed)
        }
    }

    /**
     * Caller-supplied flags decide which actions the profile sheet offers, and none are read from
     * AccountManager here.
     */
    fun showProfileActionsPopup(user: UserData, cardsCount: Long, isModerator: Boolean, isBlasterLove: Boolean) {
        if (!profileActionsPopup.isShowing) {
            profileActionsPopup.show(user, cardsCount, isModerator, isBlasterLove)
        }
    }

    fun showMessagingRestrictedPopup(reason: String?) {
        if (!messagingRestrictedPopup.isShowing) {
            messagingRestrictedPopup.show(reason)
        }
    }

    fun showUnfollowConfirmationPopup(userName: String?, unfollowClicked: () -> Unit) {
        if (!unfollowConfirmationDialog.isShowing) {
            unfollowConfirmationDialog.show(userName, unfollowClicked)
        }
    }

    //endregion

    //region Menu Bottom Sheet

    fun showProfileVerifiedPopup() {
        if (!profileVerifiedPopup.isShowing) {
            profileVerifiedPopup.show()
        }
    }

    fun showProfileOwnVerifiedPopup() {
        if (!profileOwnVerifiedPopup.isShowing) {
            profileOwnVerifiedPopup.show()
        }
    }

    fun showProfileOwnNotVerifiedPopup() {
        if (!profileOwnNotVerifiedPopup.isShowing) {
            profileOwnNotVerifiedPopup.show()
        }
    }

    fun showProfileHowEditPopup() {
        if (!profileHowEditPopup.isShowing) {
            profileHowEditPopup.show()
        }
    }

    fun showProfileAddDescriptionImpossiblePopup() {
        if (!profileAddDescriptionImpossiblePopup.isShowing) {
            profileAddDescriptionImpossiblePopup.show()
        }
    }

    fun showProfileInstagramShouldReauthPopup() {
        if (!profileInstagramShouldReauthPopup.isShowing) {
            profileInstagramShouldReauthPopup.show()
        }
    }

    fun showKickStreamUserPopup(kickClicked: (def: Boolean) -> Unit) {
        if (!kickStreamUserPopup.isShowing) {
            kickStreamUserPopup.show(kickClicked)
        }
    }

    fun showStarsFaqPopup() {
        if (!starsFaqPopup.isShowing) {
            starsFaqPopup.show()
        }
    }

    fun showStarsGotAllTimePopup(starsGot: Int) {
        if (!starsGotAllTimePopup.isShowing) {
            starsGotAllTimePopup.show(starsGot)
        }
    }

    fun showStarsWithdrawPopup(starsGot: Int) {
        if (!starsWithdrawPopup.isShowing) {
            // Shown only when a user is loaded and carries withdrawRules. Otherwise the call does
            // nothing, with no message.
            AccountManager.userOrNull?.withdrawRules?.let {
                starsWithdrawPopup.show(starsGot, it)
            }
        }
    }

    fun showCoinsGotAllTimePopup(starsGot: Int) {
        if (!coinsGotAllTimePopup.isShowing) {
            coinsGotAllTimePopup.show(starsGot)
        }
    }

    fun showFollowersRatingPopup(followOnBlasterClicked: Boolean) {
        if (!followersRatingPopup.isShowing) {
            followersRatingPopup.show(followOnBlasterClicked)
        }
    }

    //endregion

    fun showSuccessNotification(res: Int) {
        // Resolves the string resource here and shows the same success banner as the String
        // overload.
        inAppNotification.showSuccess(getString(res))
    }

    fun showSuccessNotification(text: String) {
        inAppNotification.showSuccess(text)
    }

    /**
     * Called after a message is sent. Nothing happens while the chat with that message's dialog
     * user is open. Outside the main fragment's CHAT page, MessagesController fetches the full
     * dialog and SendMessageDialogCallback handles it. lastFragment throws when no app Fragment is
     * attached.
     */
    private fun showSendMessageNotification(msg: MessageData) {
        val fragment = lastFragment

        if (fragment is ChatFragment && fragment.userId == msg.userIdDialog) {
            return
        }

        if (fragment !is MainFragment || fragment.currentPage != MainPage.CHAT) {
            MessagesController.needFullDialog(msg.dialogId, SendMessageDialogCallback)
        }
    }

    /**
     * Same visibility rule as for sent messages. Here the new-message banner is shown directly for
     * incoming messages, which didReceivedNotification has already filtered by isFollowing().
     */
    private fun showMessageNotification(msg: MessageData) {
        val fragment = lastFragment

        if (fragment is ChatFragment && fragment.userId == msg.userIdDialog) {
            return
        }

        if (fragment !is MainFragment || fragment.currentPage != MainPage.CHAT) {
            inAppNotification.showNewMessage(msg)
        }
    }

    //region Fragments

    override fun setFragment(fragment: androidx.fragment.app.Fragment) {
        // Any error in the transaction is reported through sendThrowable rather than crashing the
        // activity.
        try {
            lastDialog?.hide()

            hideKeyboard(this)

            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // replace removes every fragment currently in the container, so after this call the
            // given fragment is the only one there. It is tagged so init can find it again.
            fragmentTransaction.replace(R.id.container, fragment, rootFragmentTag)
            // commitNow runs synchronously, so updateFeedCard and changeLastFragment below already
            // see the new fragment set.
            fragmentTransaction.commitNow()

            updateFeedCard()

            // Every attached app Fragment is told that the top of the stack changed, not only the
            // new one.
            blasterFragments.forEach { it.changeLastFragment() }

            (fragment as? Fragment)?.onToggleVisibleFragment(true)
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    }

    private fun updateFragmentOptions(fragment: androidx.fragment.app.Fragment?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
    }

    /**
     * Adds a screen on top of the stack. The previous top is marked invisible, the new one
     * visible, and open dialogs and the keyboard are dismissed before the transaction commits.
     */
    override fun addFragment(fragment: androidx.fragment.app.Fragment) {
        val blasterFragmentsAll = supportFragmentManager.fragments
        val fromTag = blasterFragmentsAll.lastOrNull()

        // A fragment of the same class as the current top is ignored. A second OwnCardsFragment
        // directly above one is dropped even when it is for another user.
        if (fromTag?.javaClass == fragment.javaClass) {
            return
        }

        val isBlasterFragment = fragment is Fragment

        // Transition animator ids come from the app Fragment itself. They become 0, meaning no
        // animation, for plain fragments or when ToggleControl.isGovnoDevice is set.
        val fragmentOpen = (fragment as? Fragment)
                ?.enterAnimatorResId
                ?.takeIf { !ToggleControl.isGovnoDevice } ?: 0
        val fragmentClose = (fragment as? Fragment)
                ?.exitAnimatorResId
                ?.takeIf { !ToggleControl.isGovnoDevice } ?: 0

        // Must run before the commit. toggleLastVisibleFragment targets blasterFragments.last(),
        // which would be the new fragment once it is added.
        toggleLastVisibleFragment(false)

        if (isBlasterFragment) {
            (fragment as Fragment).onToggleVisibleFragment(true)
        }

        lastDialog?.hide()

        hideKeyboard(this)

        supportFragmentManager.beginTransaction().apply {
            // Any existing CreateCardFragment is removed in the same transaction, so at most one
            // stays in the stack.
            if (fragment is CreateCardFragment) {
                val fragments = supportFragmentManager.fragments
                if (fragments.isNotEmpty()) {
                    fragments.forEach {
                        if (it is CreateCardFragment) {
                            remove(it)
                        }
                    }
                }
            }

            setCustomAnimations(fragmentOpen, fragmentClose)
            add(R.id.container, fragment)
            // Allowing state loss lets this run after onSaveInstanceState, for example from a push
            // intent or a notification callback, without an IllegalStateException. Such additions
            // are not restored after process death.
            commitNowAllowingStateLoss()
        }

        updateFragmentOptions(fragment)
        updateFeedCard()

        blasterFragments.forEach { it.changeLastFragment() }
    }

    /**
     * Uses the removed fragment's own animator ids. After the synchronous commit, the new top app
     * Fragment is marked visible. Transaction errors go to sendThrowable, and the feed and
     * changeLastFragment refresh still run.
     */
    override fun removeFragment(fragment: androidx.fragment.app.Fragment) {
        val fragmentOpen = (fragment as? Fragment)
                ?.enterAnimatorResId
                ?.takeIf { !ToggleControl.isGovnoDevice } ?: 0
        val fragmentClose = (fragment as? Fragment)
                ?.exitAnimatorResId
                ?.takeIf { !ToggleControl.isGovnoDevice } ?: 0

        try {
            lastDialog?.hide()

            hideKeyboard(this)

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(fragmentOpen, fragmentClose)
                remove(fragment)
                commitNowAllowingStateLoss()
            }

            toggleLastVisibleFragment(true)
            updateFragmentOptions(lastFragment)
        } catch (e: Throwable) {
            sendThrowable(e)
        }

        updateFeedCard()

        blasterFragments.forEach { it.changeLastFragment() }
    }

    /**
     * No separate onboarding screen exists: the first-run flag is cleared, so the feed shows its
     * filters showcase and the first-card swipe intro again, as for a new user.
     */
    fun showOnBoardingFragment() {
        FeedManager.isFeedFiltersShowcaseShowed = false
    }

    /**
     * The feed lives among MainFragment's children. The isAdded check matters because reading
     * childFragmentManager of an unattached fragment throws.
     */
    fun findFeedFragment(): FeedFragment? {
        findMainFragment()?.let {
            if (it.isAdded) {
                return it.childFragmentManager.fragments.filterIsInstance<FeedFragment>().firstOrNull()
            }
        }

        return null
    }

    /**
     * While FeedReactionsFragment is on top, the feed's state is left untouched. Otherwise the
     * feed is told whether it is on screen, and the status bar is set light exactly when the feed
     * is not shown.
     */
    fun updateFeedCard() {
        findFeedFragment()?.let {
            if (lastFragment is FeedReactionsFragment) {
                return
            }

            it.onToggleVisibleFragment(isFeedView())

            toggleStyleStatusBar(!isFeedView())
        }
    }

    /**
     * Returns the nearest app Fragment below the given one in manager order. position < 1 covers
     * both "not found" (-1) and "bottom of the stack" (0). Example: for [MainFragment, plain
     * fragment, ChatFragment], the ChatFragment at 2 skips index 1 and returns MainFragment.
     */
    override fun getParentFragment(currentFragment: androidx.fragment.app.Fragment): Fragment? {
        val fragments = supportFragmentManager.fragments
        val position = fragments.indexOf(currentFragment)

        if (position < 1) {
            return null
        }

        (1..position)
                .forEach {
                    val fragment = fragments[position - it]

                    if (fragment is Fragment) {
                        return fragment
                    }
                }
        return null
    }

    /**
     * last() throws on an empty list, for example before the root fragment exists. That error is
     * reported instead of propagating.
     */
    private fun toggleLastVisibleFragment(visible: Boolean) {
        try {
            blasterFragments.last().onToggleVisibleFragment(visible)
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    }

    /**
     * False whenever the activity is paused. True when FeedReactionsFragment is on top. Otherwise
     * true only if MainFragment is the sole app Fragment and shows the FEED page. Example:
     * MainFragment plus an open ChatFragment gives a count of 2, so false.
     */
    fun isFeedView(): Boolean {
        if (!isAppOnScreen) return false

        val mainFm = findMainFragment()

        return if (mainFm != null) {
            when {
                lastFragment is FeedReactionsFragment -> true
                else -> fixCountFragments() == 1 && mainFm.currentPage == MainPage.FEED
            }
        } else {
            false
        }
    }

    /**
     * Counts only app Fragments. Plain androidx fragments in the manager do not affect isFeedView.
     */
    private fun fixCountFragments(): Int = blasterFragments.size

    /**
     * First MainFragment in manager order, or null before init has run.
     */
    private fun findMainFragment(): MainFragment? {
        val fragments = supportFragmentManager.fragments
        fragments.forEach {
            if (it is MainFragment) {
                return it
            }
        }

        return null
    }

    /**
     * Builds a new list on every read, in manager order and holding only app Fragments. Callers
     * get a snapshot, so changes made during iteration do not affect it.
     */
    private val blasterFragments: ArrayList<Fragment>
        get() {
            val fragments = arrayListOf<Fragment>()
            supportFragmentManager.fragments.forEach {
                if (it is Fragment) {
                    fragments += it
                }
            }

            return fragments
        }

    /**
     * Throws NoSuchElementException when no app Fragment is attached. lastOrNullFragment returns
     * null in that case instead.
     */
    val lastFragment: Fragment
        get() = blasterFragments.last()

    val lastOrNullFragment: Fragment?
        get() = blasterFragments.lastOrNull()

    /**
     * Removes everything except MainFragment with no animations. commitAllowingStateLoss is
     * asynchronous, so openScreen changes the page before the removal has run. The method itself
     * runs no updateFeedCard or changeLastFragment.
     */
    private fun backToMainFragment() {
        val transaction = supportFragmentManager.beginTransaction()

        supportFragmentManager.fragments.forEach {
            if (it !is MainFragment) {
                transaction.remove(it)
            }
        }

        transaction.commitAllowingStateLoss()
    }

//endregion

    //region Notifications

    internal fun createNotificationsChannels() {
        // Channels exist only from API 26. The main channel is always created. The
        // mutual-reaction, reaction and chat-message channels are created only for an authorized
        // user with the matching AccountManager flag set. Creating an id that already exists does
        // not add a duplicate, and turning a flag off does not delete its channel here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(NotificationManager::class.java)

            mNotificationManager.createNotificationChannel(
                    NotificationChannel(
                            getString(R.string.notification_channel_id_main),
                            getString(R.string.notification_channel_name_main),
                            NotificationManager.IMPORTANCE_HIGH
                    )
            )

            if (AccountManager.isAuthorized()) {
                if (AccountManager.mutualNotification) {
                    mNotificationManager.createNotificationChannel(
                            NotificationChannel(
                                    getString(R.string.notification_channel_id_mutual_reaction),
                                    getString(R.string.notification_channel_name_mutual_reaction),
                                    NotificationManager.IMPORTANCE_HIGH
                            )
                    )
                }

                if (AccountManager.newReactionsNotifications) {
                    mNotificationManager.createNotificationChannel(
                            NotificationChannel(
                                    getString(R.string.notification_channel_id_reaction),
                                    getString(R.string.notification_channel_name_reaction),
                                    NotificationManager.IMPORTANCE_HIGH
                            )
                    )
                }

                if (AccountManager.newMessageNotifications) {
                    mNotificationManager.createNotificationChannel(
                            NotificationChannel(
                                    getString(R.string.notification_channel_id_chat_message),
                                    getString(R.string.notification_channel_name_chat_message),
                                    NotificationManager.IMPORTANCE_HIGH
                            )
                    )
                }
            }
        }
    }

//endregion

    //region Card saving

    private fun subscribeOnCardUploadingNotifications() {
        // These seven registrations must match the removals in
        // unsubscribeFromCardUploadingNotifications. onStart and onStop pair the two calls.
        NotificationCenter.addObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.addObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.addObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.addObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.addObserver(this, NotificationCenter.newInAppPush)
        NotificationCenter.addObserver(this, NotificationCenter.showCustomToast)
        NotificationCenter.addObserver(this, NotificationCenter.setSplashProgress)
    }

    private fun unsubscribeFromCardUploadingNotifications() {
        NotificationCenter.removeObserver(this, NotificationCenter.fakeCardCreated)
        NotificationCenter.removeObserver(this, NotificationCenter.progressUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.cardUploaded)
        NotificationCenter.removeObserver(this, NotificationCenter.errorCardUpload)
        NotificationCenter.removeObserver(this, NotificationCenter.newInAppPush)
        NotificationCenter.removeObserver(this, NotificationCenter.showCustomToast)
        NotificationCenter.removeObserver(this, NotificationCenter.setSplashProgress)
    }

    //endregion

    override fun onStart() {
        // Observers are active only between onStart and onStop, so events posted while the
        // activity is stopped are not seen here. Any exception during registration is dropped
        // without reporting.
        try {
            super.onStart()

            LocationUtil.setMainActivity(this)

            NotificationCenter.addObserver(this, NotificationCenter.networkNotify)
            NotificationCenter.addObserver(this, NotificationCenter.newMatch)
            NotificationCenter.addObserver(this, NotificationCenter.logout)
            NotificationCenter.addObserver(this, NotificationCenter.hyperBlasterAvailableNotify)
            NotificationCenter.addObserver(this, NotificationCenter.messagesNewItem)
            NotificationCenter.addObserver(this, NotificationCenter.messagesSendDone)
            NotificationCenter.addObserver(this, NotificationCenter.skuListNotify)

            subscribeOnCardUploadingNotifications()
        } catch (e: Throwable) {
            //nothing
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Each new intent goes through the same routing as the launch intent in onCreate.
        handleIntent(intent)
    }

    /**
     * Checks run in order: a shared gallery item (needs storage permission and a MIME type), then
     * push extras, then a "type" extra on intents with any other scheme, and finally http, https
     * or blaster links through openScreen. The trailing "basic" launch event is skipped only by
     * the early returns.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null) {
            try {
                if (isFromGallery(intent) && isStoragePermission() && intent.type != null) {
                    val type = intent.type ?: return

                    // EXTRA_STREAM wins over intent.data. The item counts as a video when its MIME
                    // type starts with "video/".
                    val uri = intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)

                    when {
                        uri != null -> openMedia(uri, type.startsWith("video/"))
                        intent.data != null -> openMedia(intent.data ?: return, type.startsWith("video/"))
                    }

                    logEvent("launch", "from", "gallery")
                    return
                }

                val extras = intent.extras
                if (extras != null && extras.containsKey("notification_key")) {
                    // Fragment.byAction gets the first chance to map the action to a screen.
                    // Otherwise the action and type strings are tested in the order written, and
                    // most of them post tabTo with a page number for MainFragment.
                    val notification = intent.getParcelableExtra<PushNotification>("notification_key")

                    val openFragment = Fragment.byAction(notification?.action)
                    when {
                        openFragment != null -> addFragment(openFragment)
                        notification?.action == "profile" -> NotificationCenter.postNotification(NotificationCenter.tabTo, MainPage.PROFILE.ordinal)
                        notification?.type == "match.new" -> addFragment(MatchFragment.newInstance(notification!!.userId, notification.name ?: ""))
                        notification?.action == "chat" || notification?.type == "reaction.new" -> NotificationCenter.postNotification(NotificationCenter.tabTo, 2)
                        notification?.action == "feed" -> NotificationCenter.postNotification(NotificationCenter.tabTo, 1)
                    }

                    logEvent("launch", "from", "push")
                } else if (intent.scheme != "blaster"
                        && intent.scheme != "https"
                        && intent.scheme != "http") {
                    // Non-link intents carrying a "type" extra. A missing type leaves the method
                    // at once, which also skips the launch event.
                    if (intent.extras != null) {
                        val fragment = lastFragment
                        val type = intent.extras?.getString("type") ?: return

                        when (type) {
                            "message.new", "dialog.new" -> {
                                // A missing user_id yields 0, so no dialog is requested below. A
                                // non-numeric one makes toLong throw, which the outer catch
                                // reports.
                                val targetUserId = intent.extras!!.getString("user_id")?.toLong() ?: 0L

                                // Already chatting with that user: the chat scrolls to the newest
                                // message and nothing else happens.
                                if (fragment is ChatFragment && fragment.userId == targetUserId) {
                                    fragment.scrollToBottom()
                                    return
                                }

                                if (fragment is ChatFragment) {
                                    // A chat with someone else is closed first, so the chat list
                                    // and then the target dialog open in its place.
                                    fragment.finish()
                                }

                                NotificationCenter.postNotification(NotificationCenter.tabTo, 2)

                                findMainFragment()?.currentPage = MainPage.CHAT

                                if (targetUserId > 0) {
                                    // MainActivityDialogHandler receives the dialog once
                                    // MessagesController has it, together with the original
                                    // intent.
                                    MessagesController.needDialog(targetUserId, callback = MainActivityDialogHandler(targetUserId, this, intent))
                                }
                            }
                            "stream.start" -> {
                                // Opens the user's stream with only a preview picture known. A
                                // missing or empty user_id skips this, and a non-numeric one is
                                // reported by the catch.
                                intent.extras?.getString("user_id")?.toLong()?.let { userId ->
                                    val pic = intent.extras?.getString("pic")

                                    addFragment(StreamPagerFragment.newInstance(userId, StreamData.Preview(null, pic, null)))
                                }
                            }
                        }
                    }
                } else {
                    // Covers the blaster, http and https schemes. In-app browsing is allowed
                    // because the link came from outside the app.
                    openScreen(intent.data ?: return, true)
                }
            } catch (e: Throwable) {
                sendThrowable(e)
            }
        }

        logEvent("launch", "from", "basic")
    }

    /**
     * Returns true once the link is handled by a screen, the in-app web view or an external app,
     * and false only when no activity accepts it. Invalid Base64 in an "S" link throws
     * IllegalArgumentException out of this method.
     */
    fun openScreen(uri: Uri, canOpenSystemBrowser: Boolean): Boolean {
        val uriStr = uri.toString()

        logd(msg = "Intent path " + uriStr)

        val isBlaster = isBlasterUrl(uri)
        val isWeb = isBlasterWebUrl(uri)

        if (isBlaster || isWeb) {
            var path = ""

            when {
                isBlaster -> {
                    path = uri.schemeSpecificPart ?: ""
                }
                isWeb -> {
                    path = uri.path ?: ""
                }
            }

            when {
                // Must stay before the "user/" check, because "stream/user/5" also contains
                // "user/5" and would otherwise open a profile. A non-numeric last segment falls
                // through to the fallback below.
                Regex("stream/user/[0-9]").containsMatchIn(path) -> {
                    uri.lastPathSegment?.toLongOrNull()?.let {
                        addFragment(StreamPagerFragment.newInstance(it))
                        return true
                    }
                }

                Regex("user/[0-9]").containsMatchIn(path) -> {
                    uri.lastPathSegment?.toLongOrNull()?.let {
                        addFragment(OwnCardsFragment.newInstance(it))
                        return true
                    }
                }

                uri.pathSegments.getOrNull(0) == "video_feed" -> {
                    // backToMainFragment commits asynchronously, so currentPage is set before the
                    // other fragments are actually gone.
                    backToMainFragment()
                    findMainFragment()?.currentPage = MainPage.FEED
                    return true
                }

                uri.pathSegments.getOrNull(0) == "store" -> {
                    addFragment(StoreFragment())
                    return true
                }

                uri.pathSegments.getOrNull(0) == "chat" -> {
                    backToMainFragment()
                    findMainFragment()?.currentPage = MainPage.CHAT
                    return true
                }

                uri.pathSegments.getOrNull(0) == "profile" -> {
                    backToMainFragment()
                    findMainFragment()?.currentPage = MainPage.PROFILE
                    return true
                }

                uri.pathSegments.getOrNull(0) == "S" -> {
                    uri.lastPathSegment?.let {
                        // Decoding uses the platform default charset. Only the text before the
                        // first ':' is used, and it must parse as a Long stream id. The preview
                        // URL is then built from NetworkModule.baseUrl.
                        val decodedStr = String(Base64.decode(it, Base64.DEFAULT))

                        decodedStr.split(":").getOrNull(0)?.let {
                            it.toLongOrNull()?.let {
                                val preview = StreamData.Preview(NetworkModule.baseUrl + "stream/preview/" + it, null, null)

                                addFragment(StreamPagerFragment.newInstance(it, preview))
                                return true
                            }
                        }
                    }
                }
            }
        }

        // Web links matching no route open in the in-app WebViewFragment when the flag is set.
        if (isWeb && canOpenSystemBrowser) {
            addFragment(WebViewFragment.newInstance(uriStr))
            return true
        }

        // Everything else is handed to the system as ACTION_VIEW. A missing handler, or any other
        // failure, is swallowed and reported as false.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            return true
        } catch (e: Throwable) {

        }

        return false
    }

    private fun openMedia(uri: Uri, isVideo: Boolean) {
        var card: CardData

        if (isVideo) {
            return
        }

        card = if (isVideo) {
            CardData(-TimeUtil.unixNow.toLong(), "video", AccountManager.getCardsCount(true), null, 0, 0,
                    ReactionsData(), CardData.buildFakeVideo(uri.toString(), 5f, true, 100, 400))
        } else {
            // The temporary card gets a negative id taken from the current unix time, plus the
            // color currently selected in CreateCardFragment. Only its text and color reach the
            // editor.
            CardData(-TimeUtil.unixNow.toLong(), "photo", AccountManager.getCardsCount(true), null,
                    CreateCardFragment.colorIdSelected, 0, ReactionsData(), photo = CardData.buildFakePhoto(uri))
        }

        // The editor opens 320 ms later on the UI thread, with the picked image uri.
        postUI({
            val tii = EditorFragment.TextInfo(card.text, card.color)
            addFragment(EditorFragment.newInstancePhotoBio(uri, true, tii))
        }, 320)
    }

    fun isBlasterUrl(uri: Uri?): Boolean = uri?.scheme == "blaster"

    /**
     * True only for a network URL, as judged by URLUtil.isNetworkUrl, whose host is the app's web
     * domain or a subdomain of it made of word-character or hyphen labels. A host that merely ends
     * in the domain text without a dot before it does not match.
     */
    fun isBlasterWebUrl(uri: Uri?): Boolean {
        uri?.run {
            if (host == null) {
                return false
            }

            val hostName = host ?: return false

            if (URLUtil.isNetworkUrl(toString())
                    && (hostName == "sparkwave.example" || Regex("^[\\w-]+(\\.[\\w-]+)*\\.sparkwave\\.example$").matches(hostName))) {
                return true
            }
        }

        return false
    }

    //region Permissions

    fun isStoragePermission() =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Because && binds tighter than ||, isStoragePermission is true before API 23 or when both
     * storage permissions are held. Camera and microphone are then required in every case.
     */
    fun isMediaPermission() =
            isStoragePermission()
                    && hasPermission(this, Manifest.permission.CAMERA)
                    && hasPermission(this, Manifest.permission.RECORD_AUDIO)

    /**
     * A no-op before API 23, where permissions are granted at install, so callers get no
     * onRequestPermissionsResult there.
     */
    fun requestStoragePermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        }
    }

    /**
     * Requests storage, camera and microphone together. The analytics events are logged before the
     * system dialog, whatever the user then chooses.
     */
    fun requestMediaPermission(requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logEvent("access_camera")
            logEvent("access_mic")

            requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                    requestCode
            )
        }
    }

    /**
     * Codes other than the location request go to super, which lets FragmentActivity pass
     * fragment-started requests on to their fragments.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // When location is granted, the nearby feed is requested. When the system will not
            // show a rationale, the location settings are checked. Otherwise notification
            // locationPlaceholderStateNotify is posted.
            LocationUtil.REQUEST_LOCATION_PERMISSIONS -> {
                logd(msg = "onRequestPermissionsResult(). REQUEST_LOCATION_PERMISSIONS")
                when {
                    LocationUtil.isOnRequestPermissionsResultSuccessed(requestCode, grantResults) -> {
                        FeedManager.requestNearbyFeed(false)
                    }
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        LocationUtil.checkLocationSettings(LocationSettingsCallback())
                    }
                    else -> {
                        NotificationCenter.postNotificationUI(NotificationCenter.locationPlaceholderStateNotify, 1)
                    }
                }
            }
            else -> {
                logd(msg = "onRequestPermissionsResult()")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * LocationUtil handles and consumes its own request codes. All other results go to super, so
     * fragments still receive theirs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        logd(msg = "onActivityResult()")

        when {
            LocationUtil.onActivityResult(requestCode, resultCode, intent) -> {
                /*nothing*/
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    /**
     * Applies only on devices where GovnoUtils.isMIUI is set, from API 23. Any pending style
     * change is cancelled and the new one runs after 36 ms, so several quick calls apply just the
     * last isLight value.
     */
    fun toggleStyleStatusBar(isLight: Boolean) {
        if (GovnoUtils.isMIUI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runnableStatusBar?.let { cancel(it) }

            runnableStatusBar = object : Runnable {
                override fun run() {
                    setStatusBarLight(window, isLight)
                    setStatusBarBackgroundColor(window, Color.TRANSPARENT)
                }
            }

            postUI(runnableStatusBar ?: return, 36L)
        }
    }

    private var runnableStatusBar: Runnable? = null

    //endregion

    override fun onResume() {
        // isAppOnScreen must be set before updateFeedCard, because isFeedView returns false while
        // the flag is off.
        logd(msg = "onResume")

        super.onResume()

        Anal.updateAdsId()

        isAppOnScreen = true
        LocationUtil.setMainActivity(this)
        WebSocketManager.onScreenVisibleStateChanged(true)

        updateFeedCard()

        MessagesController.updateDialogs()
    }

    /**
     * Offline shows the connection-error label. Online fades it out and restores the system UI.
     */
    private fun setNetworkState() = if (!NetworkModule.connectionLifecycle.isNetworkOnline()) toggleStatusBar(true) else toggleStatusBar(false)

    /**
     * Mirrors onStart's registrations and also stores the temporary cards. Errors are reported,
     * and they would skip super.onStop.
     */
    override fun onStop() {
        try {
            logd(msg = "onStop")

            WebSocketManager.onScreenVisibleStateChanged(false)
            AccountManager.saveFakeCardsToPrefs()
            unsubscribeFromCardUploadingNotifications()
            NotificationCenter.removeObserver(this, NotificationCenter.networkNotify)
            NotificationCenter.removeObserver(this, NotificationCenter.newMatch)
            NotificationCenter.removeObserver(this, NotificationCenter.logout)
            NotificationCenter.removeObserver(this, NotificationCenter.hyperBlasterAvailableNotify)
            NotificationCenter.removeObserver(this, NotificationCenter.messagesNewItem)
            NotificationCenter.removeObserver(this, NotificationCenter.messagesSendDone)
            NotificationCenter.removeObserver(this, NotificationCenter.skuListNotify)

            super.onStop()
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    }

    /**
     * The flag is cleared before updateFeedCard, so the feed is told it is not visible while the
     * activity is paused.
     */
    override fun onPause() {
        isAppOnScreen = false

        updateFeedCard()

        WebSocketManager.onScreenVisibleStateChanged(false)

        try {
            super.onPause()
        } catch (e: Throwable) {
            sendThrowable(e)
        }
    }

    /**
     * Raises brightness to full only while GovnoUtils.battery is above 20. Otherwise the current
     * setting stays.
     */
    fun setFullBrightness() {
        if (GovnoUtils.battery > 20) {
            setBrightness(1f)
        }
    }

    /**
     * BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
     */
    fun setDefaultBrightness() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
    }

    /**
     * The theme must be set before super.onCreate so views built during restoration use it. Window
     * flags are written before setContentView. Root fragment setup and the update check run only
     * on a fresh start, because after recreation the fragment manager restores the stack itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        setDisplaySize(this, resources.configuration)
        super.onCreate(savedInstanceState)

        billingManager.attach(this)
        launch {
            initMedia()
        }

        val params = window.attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 content may extend into display cutouts on the short edges.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so inputs stay visible.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        window.attributes = params

        Application.checkDisplaySize(this, resources.configuration)
        setContentView(R.layout.activity_main)

        if (savedInstanceState == null) {
            init()

            // The listener is registered only when a flexible update is available and allowed.
            // onStateUpdate then waits for the download. 228 is the request code handed to the
            // update flow.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager.registerListener(this)
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 228)
                }
            }
        }

        // The offline label starts out matching the current connection state. networkNotify
        // updates it later.
        setNetworkState()

        launch {
            watchAuthChanges()
        }

        findViewById<ProgressBar>(R.id.progress)?.run {
            setSize(dp(3))
            setColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
        }

        // The launch intent is routed on every creation, including recreation.
        handleIntent(intent)

        // Errors from loading billing data go to billingExceptionsHandler instead of crashing the
        // main scope.
        launch(billingExceptionsHandler) {
            loadBilling(this@MainActivity)
        }

        viewModel.showNotification.observe(
            this,
            {
                // A BalanceUpdated notification is dropped when BalanceUpdateCheck returns true
                // for the current fragments. Every other notification is shown.
                if (it is InAppNotification.BalanceUpdated && BalanceUpdateCheck(supportFragmentManager)
                ) {
                    return@observe
                }
                inAppNotification.show(it)
            }
        )

        viewModel.hideNotification.observe(
            this,
            {
                inAppNotification.hide()
            }
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Display metrics are refreshed before the framework applies the new configuration.
        Application.checkDisplaySize(this, newConfig)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Reuses the tagged root when it is already a MainFragment. In that case nothing is replaced,
     * and only changeLastFragment runs. Otherwise setFragment replaces the whole stack with a new
     * MainFragment.
     */
    private fun init() {
        var mainFragment = supportFragmentManager.findFragmentByTag(rootFragmentTag)

        if (mainFragment !is MainFragment) {
            mainFragment = MainFragment.newInstance()
            setFragment(mainFragment)
        }

        blasterFragments.forEach { it.changeLastFragment() }
    }

    /**
     * Does nothing until the window attributes have been captured. Assigning window.attributes
     * calls onWindowAttributesChanged again, which stores the same object.
     */
    fun setBrightness(screenBrightness: Float) {
        windowLayoutParams?.let {
            logd(msg = "Screen brightness has changed: $screenBrightness")

            windowLayoutParams?.screenBrightness = screenBrightness
            window.attributes = windowLayoutParams
        }
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        // Keeps the latest attributes for setBrightness, which changes them in place.
        windowLayoutParams = params

        super.onWindowAttributesChanged(params)
    }

    /**
     * Handles the events registered in onStart and subscribeOnCardUploadingNotifications. Each
     * poster must send the argument type cast here: PushNotification, UserData, MessageData, or
     * Float/Double for splash progress. A different type throws ClassCastException.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            NotificationCenter.networkNotify -> setNetworkState()
            NotificationCenter.newInAppPush -> {
                logd(msg = "New InAppPush")

                val notification = args[0] as PushNotification

                when (notification.type) {
                    "moderate.new" -> {
                        // A moderation push hides the card locally for any reason id. The banner
                        // is skipped only for reasonId 3.
                        AccountManager.markCardAsHidden(notification.cardId, notification.reasonId)

                        if (notification.reasonId != 3) {
                            inAppNotification.showCardHidden(notification.cardId, notification.reasonId)
                        }
                    }
                }
            }
            NotificationCenter.showCustomToast -> {
                customToast.setText(args[0].toString())
                showToast()
            }
            NotificationCenter.setSplashProgress -> {
                // Float and Double are both accepted for splash progress. Any other type is
                // ignored.
                if (args[0] is Float) {
                    findViewById<ProgressBar>(R.id.progress).setProgressAnimation(args[0] as Float)
                } else if (args[0] is Double) {
                    findViewById<ProgressBar>(R.id.progress).setProgressAnimation((args[0] as Double).toFloat())
                }
            }
            NotificationCenter.logout -> {
                // After logout the root is checked again, and a new MainFragment is installed if
                // the tagged root is not one.
                init()
            }
            NotificationCenter.newMatch -> (args[0] as UserData).let { addFragment(MatchFragment.newInstance(it.id, it.name)) }
            NotificationCenter.hyperBlasterAvailableNotify -> {
                // Accessing the lazy popup here creates it if it was never shown, and then
                // dismisses it. Confetti marks the new subscription.
                hyperBlasterPopup.dismiss()
                showConfetti()
            }
            NotificationCenter.messagesNewItem -> {
                val message = args[0] as MessageData

                if (!message.isFollowing()) {
                    showMessageNotification(message)
                }
            }
            NotificationCenter.messagesSendDone -> {
                val message = args[0] as MessageData
                showSendMessageNotification(message)
            }

            NotificationCenter.skuListNotify -> {
                // Keeps the order of BillingManager.SUBS_LIST and drops ids with no cached
                // SkuDetails. A null subscriptions view skips the binding.
                val skuDetailsList = BillingManager.SUBS_LIST.mapNotNull { billingManager.skuDetailsById[it] }
                hyperBlasterPopup.findViewById<HyperBlasterSubsView>(R.id.subscriptions)?.bindItems(skuDetailsList)
            }
        }
    }

    /**
     * isShowing true means offline. System UI goes low-profile and the error label fades in. The
     * label is removed and added again at status bar height, so exactly one copy sits on top.
     */
    private fun toggleStatusBar(isShowing: Boolean) {
        val decorView = window.decorView as ViewGroup
        val rootViewGroup = decorView.rootView as ViewGroup

        when {
            isShowing -> hideStatusBarIcons(rootViewGroup)
            else -> showStatusBarIcons(rootViewGroup)
        }

        decorView.apply {
            removeView(statusBarTitle)
            addView(statusBarTitle, ViewGroup.LayoutParams(MATCH_PARENT, statusBarHeight))
        }
    }

    private fun hideStatusBarIcons(rootViewGroup: ViewGroup) {
        val decorView = rootViewGroup

        decorView.apply {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
            // StatusBarVisibilityListener stays attached while offline. showStatusBarIcons clears
            // it.
            setOnSystemUiVisibilityChangeListener(StatusBarVisibilityListener(decorView))
        }

        // The label fades in over 1000 ms, starting from whatever alpha it has.
        AnimationController.newInstance()
                .alpha(statusBarTitle, 1f)
                .setDuration(1000)
                .start()
    }

    private fun showStatusBarIcons(rootView: ViewGroup) {
        val decorView = rootView

        decorView.apply {
            // Restores normal system UI and detaches the listener, so system UI changes are no
            // longer handled while online.
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            setOnSystemUiVisibilityChangeListener(null)
        }

        AnimationController.newInstance()
                .alpha(statusBarTitle, 0f)
                .setDuration(1000)
                .start()
    }

    /**
     * Removing and adding again moves the view to the end of the content view's children, so it
     * draws on top. This also works for a view that is not yet attached.
     */
    fun viewToTop(view: View) {
        val rootViewGroup = window.decorView.findViewById<ViewGroup>(Window.ID_ANDROID_CONTENT)
        rootViewGroup.removeView(view)
        rootViewGroup.addView(view)
    }

    //region Confetti Animation

    private val confettiView by lazy(LazyThreadSafetyMode.NONE) {
        // The confetti animation is loaded from the app assets and fills the screen, cropped from
        // the center.
        LottieAnimationView(this).apply {
            setAnimation("lottie_confetti.json")

            scaleType = ImageView.ScaleType.CENTER_CROP

            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    //endregion

    //region Popups

    //region Dialog popups

    private val profileVerifiedPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileVerifiedBottomSheet(this) }
    /**
     * Every popup here is built on first show and reused. That is what lets the isShowing guards
     * in the show methods work across calls.
     */
    private val profileOwnVerifiedPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileOwnVerifiedBottomSheet(this) }
    private val profileOwnNotVerifiedPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileOwnNotVerifiedBottomSheet(this) }
    private val profileHowEditPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileHowEditBottomSheet(this) }
    private val profileAddDescriptionImpossiblePopup by lazy(LazyThreadSafetyMode.NONE) { ProfileAddDescriptionImpossibleBottomSheet(this) }
    private val profileInstagramShouldReauthPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileInstagramShouldReauthBottomSheet(this) }
    private val kickStreamUserPopup by lazy(LazyThreadSafetyMode.NONE) { KickStreamUserBottomSheet(this) }
    private val messagingRestrictedPopup by lazy(LazyThreadSafetyMode.NONE) { MessagingUnavailableBottomSheet(this) }
    private val unfollowConfirmationDialog by lazy(LazyThreadSafetyMode.NONE) { UnfollowConfirmationBottomSheet(this) }
    private val starsFaqPopup by lazy(LazyThreadSafetyMode.NONE) { StarsFaqBottomSheet(this) }
    private val starsGotAllTimePopup by lazy(LazyThreadSafetyMode.NONE) { StarsGotAllTimeBottomSheet(this) }
    private val starsWithdrawPopup by lazy(LazyThreadSafetyMode.NONE) { StarsWithdrawBottomSheet(this) }
    private val coinsGotAllTimePopup by lazy(LazyThreadSafetyMode.NONE) { CoinsGotAllTimeBottomSheet(this) }
    private val followersRatingPopup by lazy(LazyThreadSafetyMode.NONE) { FollowersRatingBottomSheet(this) }

    /**
     * Shown by showActiveHyperBlasterPopup.
     */
    private val activeHyperBlasterPopup by lazy(LazyThreadSafetyMode.NONE) { HyperBlasterInfoDialog(this) }

    /**
     * Same sheet class with a false flag for stream reports and a true flag for bans, so the two
     * can be open independently.
     */
    private val streamReportPopup by lazy(LazyThreadSafetyMode.NONE) { ComplainBottomSheet(this, false) }
    private val banUserFromStreamPopup by lazy(LazyThreadSafetyMode.NONE) { ComplainBottomSheet(this, true) }

    private val profileActionsPopup by lazy(LazyThreadSafetyMode.NONE) { ProfileActionsBottomSheet(this) }

    //endregion

    private var lastDialog: Dialog? = null

    //endregion

    private var validatePurchaseRequest: ActivateHyperBlasterRequest? = null

    /**
     * Passed to every billing coroutine. MainScope uses a SupervisorJob, so a failing billing call
     * reaches this handler and does not cancel other coroutines.
     */
    val billingExceptionsHandler: CoroutineExceptionHandler = BillingExceptionHandler(this)

    /**
     * create() runs when the popup is first accessed, so the dialog is set up before skuListNotify
     * looks up its subscriptions view.
     */
    private val hyperBlasterPopup by lazy(LazyThreadSafetyMode.NONE) { HyperBlasterDialog(this).apply { create() } }

    /**
     * A null result does nothing. Listeners are notified only when at least three subscription
     * products came back.
     */
    suspend fun loadSubscriptions() {
        billingManager.querySubscriptionSkuDetails(BillingManager.SUBS_LIST)?.let {
            logd(msg = "Subscriptions has been loaded: ${it}")
            if (it.size >= 3) {
                NotificationCenter.postNotificationUI(NotificationCenter.skuListNotify)
            }
        }
    }

    /**
     * activeTabId selects the tab the dialog opens on. Calls made while it is already showing are
     * ignored.
     */
    fun showHyperBlasterDialog(activeTabId: Int = 0) {
        if (!hyperBlasterPopup.isShowing) {
            // Products are fetched only when none are cached. The dialog opens at once, and the
            // list fills in later through notification skuListNotify.
            if (billingManager.skuDetailsList.isNullOrEmpty()) {
                launch(billingExceptionsHandler) {
                    try {
                        loadSubscriptions()
                    } catch (e: Throwable) {
                        // loading failures are ignored, the dialog is shown anyway
                    }
                }
            }

            hyperBlasterPopup.show(activeTabId)
        }
    }

    /**
     * The purchase flow runs in the main scope. Its failures go to billingExceptionsHandler.
     */
    fun buySubscription(skuDetails: SkuDetails) {
        launch(billingExceptionsHandler) {
            billingManager.launchPurchaseFlow(skuDetails)
        }
    }

    /**
     * Only unacknowledged purchases are validated. validatePurchase returns early while a request
     * is running, so with two pending purchases only the first is sent in one pass.
     */
    suspend fun loadPurchases() {
        billingManager.queryProcessingSubscriptionPurchases()?.let {
            logd(msg = "Purchases list: ${it}")

            it.filter { !it.isAcknowledged }.forEach {
                validatePurchase(it.sku, it.purchaseToken)
            }
        }
    }

    /**
     * Skipped while a validation is in flight or premium is already active. The splash covers the
     * paywall only when it is open. The callback always hides the splash and clears the request,
     * whatever the result.
     */
    internal fun validatePurchase(id: String, token: String) {
        if (validatePurchaseRequest?.isActive() == true || AccountManager.isPremiumActivated) {
            return
        }

        if (hyperBlasterPopup.isShowing) {
            showSplash()
        }

        ActivateHyperBlasterRequest(id, token).apply {
            // Stored before execution, so calls arriving meanwhile see an active request and
            // return.
            validatePurchaseRequest = this

            executeUI { r, e ->
                this@MainActivity.logd(msg = "Purchase validation has been finished")

                // Success needs a response with a positive activeUntil. It becomes the user's
                // premiumAvailableUntil, and the event dismisses the paywall through
                // didReceivedNotification while observers are registered.
                if (r != null && r.activeUntil > 0) {
                    this@MainActivity.logd(msg = "Subscription has been successfully purchased. Active until: ${r.activeUntil}")

                    AccountManager.user.apply {
                        premiumAvailableUntil = r.activeUntil.toLong()
                        AccountManager.updateUser(this)
                    }

                    NotificationCenter.postNotificationUI(NotificationCenter.hyperBlasterAvailableNotify)
                } else {
                    this@MainActivity.loge(msg = "Error occurred on subscription validation: ${e?.httpCode} ${e?.message}")
                }

                hideSplash()

                validatePurchaseRequest = null
            }
        }
    }

    override fun onDestroy() {
        // The update listener is removed here as well, for the case where no download finished.
        appUpdateManager.unregisterListener(this)

        EmotionData.clearEmotionCache()

        try {
            // Cancels every coroutine launched from this activity: media init, the auth watcher
            // and billing work. Any exception from cancelling is ignored.
            cancel()
        } catch (exception: Throwable) {
        }

        super.onDestroy()
    }

    override fun onStateUpdate(state: InstallState) {
        // Unregistering on DOWNLOADED means the restart prompt appears only once per update.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            appUpdateManager.unregisterListener(this)

            popupSnackbarForCompleteUpdate()
        }
    }

    private fun popupSnackbarForCompleteUpdate() {
        // The indefinite snackbar stays until acted on. Its action calls completeUpdate, which
        // installs the downloaded update and restarts the app.
        Snackbar.make(
                findViewById<FrameLayout>(R.id.rootLayout),
                R.string.toast_update,
                Snackbar.LENGTH_INDEFINITE
        ).apply {
            setAction(R.string.toast_update_btn) { appUpdateManager.completeUpdate() }
            setActionTextColor(ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))

            show()
        }
    }
}
