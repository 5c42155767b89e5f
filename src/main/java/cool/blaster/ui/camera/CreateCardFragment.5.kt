package cool.blaster.ui.camera

import android.Manifest
import android.view.View
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.hasPermission
import cool.camera.BlasterCamera
import kotlinx.android.synthetic.main.fragment_create_card.*

class CreateCardFragment : Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener,
    View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    enum class TabState {
        RECORDING,
        RECORDING_TIMER,
        TUTORIAL,
        PERMISSIONS,
        DISABLED,
        DEFAULT
    }

    // A single controller is reused for every transition, so each animated branch clears it before
    // queueing new targets.
    private val animationController = AnimationController.newInstance()

    // This must be assigned before updateLiveTabState runs. Reading it unassigned throws
    // UninitializedPropertyAccessException.
    private lateinit var liveTabState: TabState

    // Shows or hides the live tab controls for the current tab state, fading them when animate is set.
    private fun updateLiveTabState(animate: Boolean) {

        if (liveTabState == TabState.PERMISSIONS) {
            videoPermissionsTitleTextView.setText(R.string.camera_access_required_streams)
            // The permission prompt is only made visible when something is missing. If both
            // permissions are granted, this branch leaves its visibility as it was.
            if (
                !hasPermission(context, Manifest.permission.CAMERA) ||
                !hasPermission(context, Manifest.permission.RECORD_AUDIO)
            ) {
                videoPermissions.visibility = View.VISIBLE
            }
            galleryAccess.visibility = View.GONE
        } else {
            videoPermissions.visibility = View.GONE
        }

        // The photo permission block is hidden for every state. Only the immediate DISABLED branch
        // makes it visible again.
        photoPermissions.visibility = View.GONE

        updateCtaBtnState()

        openGallery.visibility = View.GONE

        // The authorization check comes first so getUser() is only called for an authorized
        // account. A null or empty avatarUrl counts as no avatar.
        val userHasAvatar = AccountManager.isAuthorized() &&
                AccountManager.getUser().avatarUrl.isNullOrEmpty().not()

        // Both camera and microphone are required. Holding only one counts the same as holding
        // neither.
        val hasPermissions = hasPermission(context, Manifest.permission.CAMERA) &&
                hasPermission(context, Manifest.permission.RECORD_AUDIO)

        // The gray overlay background is set for every state. Whether the overlay shows is decided
        // in the branches below.
        overlayColor.setBackgroundResource(R.drawable.gray_background)

        // Only DISABLED has its own layout here. RECORDING, RECORDING_TIMER, TUTORIAL, PERMISSIONS
        // and DEFAULT all fall into the else branch, so PERMISSIONS differs only in the permission
        // prompt handled above.
        when (liveTabState) {
            TabState.DISABLED -> {
                photoPermissionsText.setText(R.string.live_locked)
                photoPermissionsIcon.setImageResource(R.drawable.ic_camera_video_noaccess)
                cameraPhotoAccess.setText(R.string.photobio_locked_btn)
                cameraPhotoAccess.setBackgroundResource(R.drawable.rounded_btn_gray)

                // The animated path only changes alpha and never touches visibility. The immediate
                // path below sets visibility instead.
                if (animate) {
                    // Clearing first keeps targets queued by an earlier call from running in the
                    // same animation as the new ones.
                    animationController.clear()
                    animationController
                        .alpha(recordButton, 0.0f)
                    animationController
                        .alpha(closeBtn, 1.0f)
                        .alpha(soundBtn, 0.0f)
                        .alpha(cameraSwitch, 0.0f)
                        .alpha(cameraSwitchTextView, 0.0f)
                        .alpha(timerSwitch, 0.0f)
                        .alpha(timerSwitchText, 0.0f)
                        .alpha(currentIdea, 0.0f)
                        .alpha(interviewTitle, 0.0f)
                        .alpha(interviewDescription, 0.0f)
                        .alpha(interviewHelpPager, 0.0f)
                        .alpha(interviewPagerDots, 0.0f)
                        .alpha(cardDescription, 0.0f)
                        .alpha(gradients, 0.0f)
                        .alpha(overlayColor, 1.0f)
                        .alpha(photoPermissions, 1.0f)
                        .alpha(actionBtnLeft, 0.0f)
                        .alpha(actionBtnLeftDescription, 0.0f)
                        .alpha(recordButton, 0.0f)
                        .alpha(actionBtnRight, 0.0f)
                        .alpha(actionBtnRightDescription, 0.0f)
                        .alpha(removeBtn, 0.0f)
                        .alpha(doneBtn, 0.0f)
                        .alpha(ctaBtn, 0.0f)
                        .alpha(streamName, 0.0f)
                        .alpha(streamAvatar, 0.0f)
                        .alpha(timeLeft, 0.0f)
                        .alpha(interviewProgressView, 0.0f)
                        .alpha(bottomTabsRecycler, 1.0f)
                        .setDuration(250)
                    // The safe call matters because this callback runs once the 250 ms fade ends,
                    // and the view lookup can return null if the fragment's view is gone by then.
                    animationController.start { recordButton?.setEnabled(true) }

                } else {
                    closeBtn.visibility = View.VISIBLE
                    soundBtn.visibility = View.GONE
                    cameraSwitch.visibility = View.GONE
                    cameraSwitchTextView.visibility = View.GONE
                    timerSwitch.visibility = View.GONE
                    timerSwitchText.visibility = View.GONE
                    currentIdea.visibility = View.GONE
                    gradients.visibility = View.GONE
                    cardDescription.visibility = View.GONE
                    interviewTitle.visibility = View.GONE
                    interviewDescription.visibility = View.GONE
                    interviewHelpPager.visibility = View.GONE
                    interviewPagerDots.visibility = View.GONE
                    ctaBtn.visibility = View.GONE
                    streamName.visibility = View.GONE
                    streamAvatar.visibility = View.GONE
                    overlayColor.visibility = View.VISIBLE
                    overlayColor.setBackgroundResource(R.drawable.gray_background)
                    photoPermissions.visibility = View.VISIBLE
                    cardDescription.visibility = View.GONE
                    gradients.visibility = View.GONE
                    actionBtnLeft.visibility = View.GONE
                    actionBtnLeftDescription.visibility = View.GONE
                    recordButton.visibility = View.GONE
                    actionBtnRight.visibility = View.GONE
                    actionBtnRightDescription.visibility = View.GONE
                    removeBtn.visibility = View.GONE
                    doneBtn.visibility = View.GONE
                    timeLeft.visibility = View.GONE
                    interviewProgressView.visibility = View.GONE
                    bottomTabsRecycler.visibility = View.VISIBLE
                }
            }
            else -> {

                if(animate) {
                    // Clearing first keeps targets queued by an earlier call from running in the
                    // same animation as the new ones.
                    animationController.clear()
                    animationController
                        .alpha(recordButton, 0.0f)
                    // With both permissions granted, the overlay is hidden at once instead of
                    // faded, so the camera preview shows through for the whole fade.
                    if (hasPermissions) {
                        overlayColor.visibility = View.GONE
                    }
                    animationController
                        .alpha(closeBtn, 1.0f)
                        .alpha(soundBtn, 0.0f)
                        .alpha(cameraSwitch, 0.0f)
                        .alpha(cameraSwitchTextView, 0.0f)
                        .alpha(timerSwitch, 0.0f)
                        .alpha(timerSwitchText, 0.0f)
                        .alpha(currentIdea, 0.0f)
                        .alpha(interviewTitle, 0.0f)
                        .alpha(interviewDescription, 0.0f)
                        .alpha(interviewHelpPager, 0.0f)
                        .alpha(interviewPagerDots, 0.0f)
                        .alpha(cardDescription, 0.0f)
                        .alpha(gradients, 0.0f)
                        .alpha(photoPermissions, 0.0f)
                        .alpha(actionBtnLeft, 0.0f)
                        .alpha(actionBtnLeftDescription, 0.0f)
                        .alpha(recordButton, 0.0f)
                        .alpha(actionBtnRight, 0.0f)
                        .alpha(actionBtnRightDescription, 0.0f)
                        .alpha(removeBtn, 0.0f)
                        .alpha(doneBtn, 0.0f)
                        .alpha(timeLeft, 0.0f)
                        .alpha(interviewProgressView, 0.0f)
                        .alpha(bottomTabsRecycler, 1.0f)
                        .setDuration(250)
                    // Without camera and audio permission, ctaBtn, streamName and streamAvatar get
                    // no alpha target, so they keep whatever alpha they had before this call.
                    if (hasPermissions) {
                        animationController.alpha(ctaBtn, 1.0f)
                        animationController.alpha(streamName, 1.0f)
                        if (userHasAvatar) {
                            animationController.alpha(streamAvatar, 1.0f)
                        } else {
                            animationController.alpha(streamAvatar, 0.0f)
                        }
                    }

                    animationController.start { recordButton?.setEnabled(true) }
                } else {
                    closeBtn.visibility = View.VISIBLE
                    soundBtn.visibility = View.GONE
                    cameraSwitch.visibility = View.GONE
                    cameraSwitchTextView.visibility = View.GONE
                    timerSwitch.visibility = View.GONE
                    timerSwitchText.visibility = View.GONE
                    currentIdea.visibility = View.GONE
                    gradients.visibility = View.GONE
                    cardDescription.visibility = View.GONE
                    interviewTitle.visibility = View.GONE
                    interviewDescription.visibility = View.GONE
                    interviewHelpPager.visibility = View.GONE
                    interviewPagerDots.visibility = View.GONE
                    // The CTA and stream name need both permissions. Without them, the gray
                    // overlay covers the preview instead.
                    if (hasPermissions) {
                        ctaBtn.visibility = View.VISIBLE
                        streamName.visibility = View.VISIBLE
                        if (userHasAvatar) {
                            streamAvatar.visibility = View.VISIBLE
                        } else {
                            streamAvatar.visibility = View.GONE
                        }
                        overlayColor.visibility = View.GONE
                    } else {
                        ctaBtn.visibility = View.GONE
                        streamName.visibility = View.GONE
                        streamAvatar.visibility = View.GONE
                        overlayColor.visibility = View.VISIBLE
                        overlayColor.setBackgroundResource(R.drawable.gray_background)
                    }
                    cardDescription.visibility = View.GONE
                    gradients.visibility = View.GONE
                    actionBtnLeft.visibility = View.GONE
                    actionBtnLeftDescription.visibility = View.GONE
                    recordButton.visibility = View.GONE
                    actionBtnRight.visibility = View.GONE
                    actionBtnRightDescription.visibility = View.GONE
                    removeBtn.visibility = View.GONE
                    doneBtn.visibility = View.GONE
                    timeLeft.visibility = View.GONE
                    interviewProgressView.visibility = View.GONE
                    bottomTabsRecycler.visibility = View.VISIBLE
                }
            }
        }
    }

}
