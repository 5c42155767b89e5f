package cool.blaster.ui.camera

import android.view.View
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.IdeasController
import cool.blaster.app.InterviewController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.logd
import cool.camera.BlasterCamera
import kotlinx.android.synthetic.main.fragment_create_card.view.*

class CreateCardFragment : Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener,
    View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    // This is null until a state is assigned. A null state takes the empty branch of the switch
    // below.
    private var interviewTabState: TabState? = null

    enum class TabState {
        RECORDING, RECORDING_TIMER, TUTORIAL, PERMISSIONS, DISABLED, DEFAULT
    }

    // A single controller serves every transition of this fragment, which is why each branch
    // clears it first.
    private val animationController = AnimationController.newInstance()

    // Shows, hides or animates the camera screen views for the current interview tab state.
    private fun updateInterviewState(animate: Boolean) {
        // The synthetic accessor yields null once the fragment's view is gone or not yet created.
        // In that case nothing is changed and only a log line is written.
        view.interviewProgressView ?: run {
            logd(message = "Can't update multi video tab state. Reason: View is null")
            return
        }
        // This runs before the state switch, so it applies to every state, including null and
        // DISABLED.
        view.interviewProgressView.setVideoPartsController(0)

        view.photoPermissions.visibility = View.GONE
        // The video permission views and the gallery button are left untouched only in
        // PERMISSIONS, where the title gets the video-specific text. The photo permission view is
        // hidden in every state.
        if (interviewTabState != TabState.PERMISSIONS) {
            view.videoPermissions.visibility = View.GONE
            view.openGallery.visibility = View.GONE
        } else {
            view.videoPermissionsTitleTextView.setText(R.string.camera_access_required_video)
        }

        // A null state and DISABLED fall through to the empty branch, so only the permission views
        // above are changed.
        when (interviewTabState) {
            TabState.TUTORIAL -> {
                view.bottomTabsRecycler.setScrollable(true)

                view.interviewTitle.setText(R.string.camera_tab_interview)
                updateCtaBtnState()
                view.overlayColor.setBackgroundResource(R.color.gray_mmm_80)
                // The record button stays disabled while the 250 ms fade runs and is re-enabled in
                // the end callback. The safe call there covers the view being destroyed before the
                // animation finishes.
                view.recordButton.isEnabled = false
                if (animate) {
                    // Each transition starts with clear(), so only the targets chained below
                    // belong to this run of the shared controller.
                    animationController.clear()
                    animationController
                        .alpha(view.overlayColor, 1f)
                        .alpha(view.closeBtn, 1f)
                        .alpha(view.soundBtn, 0f)
                        .alpha(view.cameraSwitch, 0f)
                        .alpha(view.cameraSwitchTextView, 0f)
                        .alpha(view.timerSwitch, 0f)
                        .alpha(view.timerSwitchText, 0f)
                        .alpha(view.currentIdea, 0f)
                        .alpha(view.interviewTitle, 1f)
                        .alpha(view.interviewDescription, 1f)
                        .alpha(view.interviewHelpPager, 1f)
                        .alpha(view.interviewPagerDots, 1f)
                        .alpha(view.streamName, 0f)
                        .alpha(view.streamAvatar, 0f)
                        .alpha(view.ctaBtn, 1f)
                        .alpha(view.cardDescription, 0f)
                        .alpha(view.gradients, 0f)
                        .alpha(view.actionBtnLeft, 0f)
                        .alpha(view.actionBtnLeftDescription, 0f)
                        .alpha(view.recordButton, 0f)
                        .alpha(view.actionBtnRight, 0f)
                        .alpha(view.actionBtnRightDescription, 0f)
                        .alpha(view.removeBtn, 0f)
                        .alpha(view.doneBtn, 0f)
                        .alpha(view.timeLeft, 0f)
                        .alpha(view.interviewProgressView, 0f)
                        .alpha(view.bottomTabsRecycler, 1f)
                        .setDuration(250L)
                        .start {
                            view.recordButton?.isEnabled = true
                        }
                } else {
                    // Without animation there is no pending fade, so the button is enabled at
                    // once. The animated branches only target alpha values, while this path sets
                    // visibility directly.
                    view.recordButton.isEnabled = true
                    view.overlayColor.visibility = View.VISIBLE
                    view.closeBtn.visibility = View.VISIBLE
                    view.soundBtn.visibility = View.GONE
                    view.cameraSwitch.visibility = View.GONE
                    view.cameraSwitchTextView.visibility = View.GONE
                    view.timerSwitch.visibility = View.GONE
                    view.timerSwitchText.visibility = View.GONE
                    view.currentIdea.visibility = View.GONE
                    view.interviewTitle.visibility = View.VISIBLE
                    view.interviewDescription.visibility = View.VISIBLE
                    view.interviewHelpPager.visibility = View.VISIBLE
                    view.interviewPagerDots.visibility = View.VISIBLE
                    view.streamName.visibility = View.GONE
                    view.streamAvatar.visibility = View.GONE
                    view.cardDescription.visibility = View.GONE
                    view.gradients.visibility = View.GONE
                    view.actionBtnLeft.visibility = View.GONE
                    view.actionBtnLeftDescription.visibility = View.GONE
                    view.recordButton.visibility = View.GONE
                    view.actionBtnRight.visibility = View.GONE
                    view.actionBtnRightDescription.visibility = View.GONE
                    view.removeBtn.visibility = View.GONE
                    view.doneBtn.visibility = View.GONE
                    view.timeLeft.visibility = View.GONE
                    view.interviewProgressView.visibility = View.GONE
                    view.bottomTabsRecycler.visibility = View.VISIBLE
                    view.ctaBtn.visibility = View.VISIBLE
                }
            }

            // Both recording states share one layout. Scrolling the bottom tabs is turned off so
            // the tab cannot change during a recording. The overlay, the tutorial texts and the
            // CTA button are not touched here and keep whatever the previous state left.
            TabState.RECORDING, TabState.RECORDING_TIMER -> {
                view.bottomTabsRecycler.setScrollable(false)
                if (animate) {
                    // The button is disabled until the fade ends, the same as in the other
                    // animated branches.
                    view.recordButton.isEnabled = false

                    animationController.clear()
                    animationController
                        .alpha(view.closeBtn, 0f)
                        .alpha(view.soundBtn, 0f)
                        .alpha(view.cameraSwitch, 0f)
                        .alpha(view.cameraSwitchTextView, 0f)
                        .alpha(view.timerSwitch, 0f)
                        .alpha(view.timerSwitchText, 0f)
                        .alpha(view.currentIdea, 1f)
                        .alpha(view.actionBtnLeft, 0f)
                        .alpha(view.actionBtnLeftDescription, 0f)
                        .alpha(view.recordButton, 1f)
                        .alpha(view.actionBtnRight, 0f)
                        .alpha(view.actionBtnRightDescription, 0f)
                        .alpha(view.removeBtn, 0f)
                        .alpha(view.doneBtn, 0f)
                        .alpha(view.timeLeft, 0f)
                        .alpha(view.interviewProgressView, 0f)
                        .alpha(view.bottomTabsRecycler, 0f)
                        .setDuration(250L)
                        .start {
                            view.recordButton.isEnabled = true
                        }
                } else {
                    view.recordButton.isEnabled = true
                    view.closeBtn.visibility = View.GONE
                    view.soundBtn.visibility = View.GONE
                    view.cameraSwitch.visibility = View.GONE
                    view.cameraSwitchTextView.visibility = View.GONE
                    view.timerSwitch.visibility = View.GONE
                    view.timerSwitchText.visibility = View.GONE
                    view.currentIdea.visibility = View.VISIBLE
                    view.actionBtnLeft.visibility = View.GONE
                    view.actionBtnLeftDescription.visibility = View.GONE
                    view.recordButton.visibility = View.VISIBLE
                    view.actionBtnRight.visibility = View.GONE
                    view.actionBtnRightDescription.visibility = View.GONE
                    view.removeBtn.visibility = View.GONE
                    view.doneBtn.visibility = View.GONE
                    view.timeLeft.visibility = View.GONE
                    view.interviewProgressView.visibility = View.GONE
                    view.bottomTabsRecycler.visibility = View.GONE
                }
            }

            TabState.DEFAULT -> {
                // Texts and icons are filled in before the fade or the visibility change, so the
                // views never show content from the previous question.
                updateMusicTitle()
                view.currentIdea.text = IdeasController.getCurrentInterviewQuestion()
                view.actionBtnLeft.setImageResource(R.drawable.ic_camera_shuffle)
                view.actionBtnLeftDescription.setText(R.string.interview_question)

                if (animate) {
                    view.recordButton.isEnabled = false

                    animationController.clear()
                    animationController
                        .alpha(view.closeBtn, 1f)
                        .alpha(view.overlayColor, 0f)
                        .alpha(view.soundBtn, 1f)
                        .alpha(view.interviewTitle, 0f)
                        .alpha(view.interviewDescription, 0f)
                        .alpha(view.interviewHelpPager, 0f)
                        .alpha(view.interviewPagerDots, 0f)
                        .alpha(view.streamName, 0f)
                        .alpha(view.streamAvatar, 0f)
                        .alpha(view.ctaBtn, 0f)
                        .alpha(view.cameraSwitch, 1f)
                        .alpha(view.cameraSwitchTextView, 1f)
                        .alpha(view.timerSwitch, 1f)
                        .alpha(view.timerSwitchText, 1f)
                        .alpha(view.currentIdea, 1f)
                        .alpha(view.cardDescription, 0f)
                        .alpha(view.gradients, 0f)
                        .alpha(view.actionBtnLeft, 1f)
                        .alpha(view.actionBtnLeftDescription, 1f)
                        .alpha(view.recordButton, 1f)
                        .setDuration(250L)

                    // Once the interview holds at least one recorded part, the bottom tabs are
                    // locked. Remove, done, time left and the progress view fade in in place of
                    // the right action button. With no parts the reverse holds, and the tabs stay
                    // scrollable.
                    if (InterviewController.interview.parts.isEmpty()) {
                        view.actionBtnRight.setImageResource(R.drawable.ic_camera_what)
                        view.actionBtnRightDescription.setText(R.string.camera_what)
                        view.bottomTabsRecycler.setScrollable(true)
                        animationController
                            .alpha(view.removeBtn, 0f)
                            .alpha(view.doneBtn, 0f)
                            .alpha(view.actionBtnRight, 1f)
                            .alpha(view.actionBtnRightDescription, 1f)
                            .alpha(view.timeLeft, 0f)
                            .alpha(view.interviewProgressView, 0f)
                            .alpha(view.bottomTabsRecycler, 1f)
                    } else {
                        view.bottomTabsRecycler.setScrollable(false)

                        animationController
                            .alpha(view.removeBtn, 1f)
                            .alpha(view.doneBtn, 1f)
                            .alpha(view.actionBtnRight, 0f)
                            .alpha(view.actionBtnRightDescription, 0f)
                            .alpha(view.timeLeft, 1f)
                            .alpha(view.interviewProgressView, 1f)
                            .alpha(view.bottomTabsRecycler, 0f)
                    }

                    animationController.start {
                        view.recordButton?.isEnabled = true
                    }
                } else {
                    view.recordButton.isEnabled = true
                    view.closeBtn.visibility = View.VISIBLE
                    view.overlayColor.visibility = View.GONE

                    view.interviewTitle.visibility = View.GONE
                    view.interviewDescription.visibility = View.GONE
                    view.interviewHelpPager.visibility = View.GONE
                    view.interviewPagerDots.visibility = View.GONE
                    view.streamName.visibility = View.GONE
                    view.streamAvatar.visibility = View.GONE
                    view.ctaBtn.visibility = View.GONE

                    view.soundBtn.visibility = View.VISIBLE
                    view.cameraSwitch.visibility = View.VISIBLE
                    view.cameraSwitchTextView.visibility = View.VISIBLE
                    view.timerSwitch.visibility = View.VISIBLE
                    view.timerSwitchText.visibility = View.VISIBLE
                    view.currentIdea.visibility = View.VISIBLE

                    view.cardDescription.visibility = View.GONE
                    view.gradients.visibility = View.GONE
                    view.actionBtnLeft.visibility = View.VISIBLE
                    view.actionBtnLeftDescription.visibility = View.VISIBLE
                    view.recordButton.visibility = View.VISIBLE
                    // This is the same parts rule as the animated branch, applied through
                    // visibility instead of alpha.
                    if (InterviewController.interview.parts.isEmpty()) {
                        view.bottomTabsRecycler.setScrollable(true)
                        view.removeBtn.visibility = View.GONE
                        view.doneBtn.visibility = View.GONE
                        view.actionBtnRight.visibility = View.VISIBLE
                        view.actionBtnRightDescription.visibility = View.VISIBLE
                        view.timeLeft.visibility = View.GONE
                        view.interviewProgressView.visibility = View.GONE
                        view.bottomTabsRecycler.visibility = View.VISIBLE
                    } else {
                        view.bottomTabsRecycler.setScrollable(false)
                        view.removeBtn.visibility = View.VISIBLE
                        view.doneBtn.visibility = View.VISIBLE
                        view.actionBtnRight.visibility = View.GONE
                        view.actionBtnRightDescription.visibility = View.GONE
                        view.timeLeft.visibility = View.VISIBLE
                        view.interviewProgressView.visibility = View.VISIBLE
                        view.bottomTabsRecycler.visibility = View.GONE
                    }
                }
            }

            // The permission title was already set above, before the switch.
            TabState.PERMISSIONS -> permissionsState()
            else -> {
            }
        }
    }
}
