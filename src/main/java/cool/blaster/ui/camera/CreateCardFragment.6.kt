package cool.blaster.ui.camera

import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.camera.BlasterCamera
import kotlinx.android.synthetic.main.fragment_create_card.view.*

class CreateCardFragment : Fragment(), NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener,
    View.OnClickListener, CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener, NewRecordButton.Callback,
    MusicListBottomSheet.Callback, CardMediaView.FragmentCardProvider {

    internal val animationController = AnimationController.newInstance()
    // Stays null until a state is assigned. Null takes no branch in updateMultiVideoTabState.
    private var multiVideoTabState: TabState? = null

    enum class TabState { RECORDING,
        RECORDING_TIMER, TUTORIAL, PERMISSIONS, DISABLED, DEFAULT }

    // Shows the controls for the current multi-video tab state, either animated or at once.
    // The record button stays disabled until the animation has finished.
    private fun updateMultiVideoTabState(animated: Boolean) {
        view.interviewProgressView.setVideoPartsController(1)
        view.photoPermissions.isVisible = false
        // Permission views stay as they are in the PERMISSIONS state so that permissionsState()
        // alone decides them. Every other state hides them here, before the state-specific branch
        // runs.
        if (multiVideoTabState != TabState.PERMISSIONS) {
            view.videoPermissions.isVisible = false
            view.openGallery.isVisible = false
        }

        // DISABLED, DEFAULT and a null state fall through to the empty else branch. In those cases
        // only the common resets above apply.
        when (multiVideoTabState) {
            TabState.RECORDING, TabState.RECORDING_TIMER -> {
                // Tab scrolling stays off in both recording states, whether or not the change is
                // animated.
                view.bottomTabsRecycler.isScrollable = false
                if (animated) {
                    // The record button is disabled for the length of the transition and
                    // re-enabled only in the start callback, so taps are ignored while the
                    // controls are still fading.
                    view.recordButton.isEnabled = false

                    animationController.apply {
                        // Called before any targets are queued, so only the alphas listed in this
                        // branch feed the next start call.
                        clear()
                        alpha(view.closeBtn, 0f)
                        alpha(view.soundBtn, 0f)
                        alpha(view.cameraSwitch, 0f)
                        alpha(view.cameraSwitchTextView, 0f)
                        alpha(view.timerSwitch, 0f)
                        alpha(view.timerSwitchText, 0f)
                        alpha(view.currentIdea, 0f)
                        alpha(view.actionBtnLeft, 0f)
                        alpha(view.actionBtnLeftDescription, 0f)
                        alpha(view.recordButton, 1f)
                        alpha(view.actionBtnRight, 0f)
                        alpha(view.actionBtnRightDescription, 0f)
                        alpha(view.removeBtn, 0f)
                        alpha(view.doneBtn, 0f)
                        alpha(view.timeLeft, 0f)
                        alpha(view.interviewProgressView, 0f)
                        alpha(view.bottomTabsRecycler, 0f)
                        setDuration(250L)
                        start { view.recordButton?.isEnabled = true }
                    }

                } else {
                    // Without an animation, nothing re-enables the button later, so it is enabled
                    // right away. The visibility changes below mirror the alpha targets of the
                    // animated path.
                    view.recordButton.isEnabled = true
                    view.closeBtn.isGone = true
                    view.soundBtn.isGone = true
                    view.cameraSwitch.isGone = true
                    view.cameraSwitchTextView.isGone = true
                    view.timerSwitch.isGone = true
                    view.timerSwitchText.isGone = true
                    view.currentIdea.isGone = true
                    view.actionBtnLeft.isGone = true
                    view.actionBtnLeftDescription.isGone = true
                    view.recordButton.isVisible = true
                    view.actionBtnRight.isGone = true
                    view.actionBtnRightDescription.isGone = true
                    view.removeBtn.isGone = true
                    view.doneBtn.isGone = true
                    view.timeLeft.isGone = true
                    view.interviewProgressView.isGone = true
                    view.bottomTabsRecycler.isGone = true
                }
            }
            TabState.TUTORIAL -> {
                updateMusicTitle()
                view.actionBtnLeft?.setImageResource(R.drawable.ic_camera_ideas)
                view.actionBtnLeftDescription?.setText(R.string.camera_ideas)
                view.actionBtnRight?.setImageResource(R.drawable.ic_camera_gallery)
                view.actionBtnRightDescription?.setText(R.string.camera_gallery)

                if (animated) {
                    // Disabled until the callback passed to start at the end of this branch runs.
                    view.recordButton.isEnabled = false

                    animationController.apply {
                        // The TUTORIAL branch keeps adding targets to this same controller below,
                        // so clear() must come first and must not be repeated there.
                        clear()
                        alpha(view.overlayColor, 0f)
                        alpha(view.closeBtn, 1f)
                        alpha(view.soundBtn, 1f)
                        alpha(view.cameraSwitch, 1f)
                        alpha(view.cameraSwitchTextView, 1f)
                        alpha(view.timerSwitch, 1f)
                        alpha(view.timerSwitchText, 1f)
                        alpha(view.currentIdea, 0f)
                        alpha(view.interviewTitle, 0f)
                        alpha(view.interviewDescription, 0f)
                        alpha(view.interviewHelpPager, 0f)
                        alpha(view.interviewPagerDots, 0f)
                        alpha(view.streamName, 0f)
                        alpha(view.streamAvatar, 0f)
                        alpha(view.ctaBtn, 0f)
                        alpha(view.cardDescription, 0f)
                        alpha(view.gradients, 0f)
                        alpha(view.recordButton, 1f)
                        setDuration(250L)
                    }

                    // Recorded parts exist, so the editing controls are shown instead of the ideas
                    // and gallery actions, and tab scrolling is locked. This keeps the tabs from
                    // being switched while parts are pending. The non-animated branch below must
                    // show and hide the same views.
                    if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {

                        view.bottomTabsRecycler.isScrollable = false

                        animationController.apply {
                            alpha(view.actionBtnLeft, 0f)
                            alpha(view.actionBtnLeftDescription, 0f)
                            alpha(view.actionBtnRight, 0f)
                            alpha(view.actionBtnRightDescription, 0f)
                            alpha(view.removeBtn, 1f)
                            alpha(view.doneBtn, 1f)
                            alpha(view.timeLeft, 1f)
                            alpha(view.interviewProgressView, 1f)
                            alpha(view.bottomTabsRecycler, 0f)
                        }

                    } else {

                        view.bottomTabsRecycler.isScrollable = true

                        animationController.apply {
                            alpha(view.actionBtnLeft, 1f)
                            alpha(view.actionBtnLeftDescription, 1f)
                            alpha(view.actionBtnRight, 1f)
                            alpha(view.actionBtnRightDescription, 1f)
                            alpha(view.removeBtn, 0f)
                            alpha(view.doneBtn, 0f)
                            alpha(view.timeLeft, 0f)
                            alpha(view.interviewProgressView, 0f)
                            alpha(view.bottomTabsRecycler, 1f)
                        }

                    }
                    // Starts the TUTORIAL animation only after both the common targets above and
                    // one of the parts-dependent target sets have been queued, so all of them run
                    // together over the 250 ms duration.
                    animationController.start { view.recordButton?.isEnabled = true }

                } else {
                    view.recordButton.isEnabled = true
                    view.overlayColor.isGone = true
                    view.closeBtn.isVisible = true
                    view.soundBtn.isVisible = true
                    view.cameraSwitch.isVisible = true
                    view.cameraSwitchTextView.isVisible = true
                    view.timerSwitch.isVisible = true
                    view.timerSwitchText.isVisible = true
                    view.currentIdea.isGone = true
                    view.interviewTitle.isGone = true
                    view.interviewDescription.isGone = true
                    view.interviewHelpPager.isGone = true
                    view.interviewPagerDots.isGone = true
                    view.streamName.isGone = true
                    view.streamAvatar.isGone = true
                    view.ctaBtn.isGone = true
                    view.cardDescription.isGone = true
                    view.gradients.isGone = true
                    view.recordButton.isVisible = true

                    // Mirrors the animated parts check above. Keep the two view lists in step, or
                    // the final layout will depend on whether the change was animated.
                    if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {
                        view.bottomTabsRecycler.isScrollable = false

                        view.actionBtnLeft.isGone = true
                        view.actionBtnLeftDescription.isGone = true
                        view.actionBtnRight.isGone = true
                        view.actionBtnRightDescription.isGone = true
                        view.removeBtn.isVisible = true
                        view.doneBtn.isVisible = true
                        view.timeLeft.isVisible = true
                        view.interviewProgressView.isVisible = true
                        view.bottomTabsRecycler.isGone = true
                    } else {
                        view.bottomTabsRecycler.isScrollable = true

                        view.actionBtnLeft.isVisible = true
                        view.actionBtnLeftDescription.isVisible = true
                        view.actionBtnRight.isVisible = true
                        view.actionBtnRightDescription.isVisible = true
                        view.removeBtn.isGone = true
                        view.doneBtn.isGone = true
                        view.timeLeft.isGone = true
                        view.interviewProgressView.isGone = true
                        view.bottomTabsRecycler.isVisible = true
                    }
                }
            }
            TabState.PERMISSIONS -> {
                permissionsState()
            }
            else -> {
            }
        }
    }
}
