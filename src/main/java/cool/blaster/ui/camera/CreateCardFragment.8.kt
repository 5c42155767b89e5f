package cool.blaster.ui.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import cool.blaster.R
import cool.blaster.api.data.Tag
import cool.blaster.app.AnimationController
import cool.blaster.app.CreateCardController
import cool.blaster.app.Fragment
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.gallery.GalleryFragment
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.dp
import cool.blaster.util.hideKeyboard
import cool.blaster.util.logEvent
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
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

    // Per-tab UI state. The fields using it stay null until a state is first assigned.
    enum class TabState {
        RECORDING,
        RECORDING_TIMER,
        TUTORIAL,
        PERMISSIONS,
        DISABLED,
        DEFAULT
    }

    internal var camera: BlasterCameraView? = null

    internal val animationController = AnimationController.newInstance()

    private var interviewTabState: TabState? = null
    private var multiVideoTabState: TabState? = null
    private var photoBioTabState: TabState? = null
    // Set only when Done is tapped while the camera is still recording. Cleared when Done builds
    // the multipart video directly.
    private var completeMultipartVideo = false
    internal var currentTabPosition = 0
    private var hashtag: Tag? = null
    private var _musicBottomSheet: MusicListBottomSheet? = null
    // Built once, on first access. currentTabPosition is taken at that moment, and later tab
    // changes do not reach this instance. Dismissing the sheet calls seekToMusic().
    private val musicBottomSheet: MusicListBottomSheet
        get() {
            if (_musicBottomSheet == null) {
                _musicBottomSheet = MusicListBottomSheet(
                    context,
                    this,
                    currentTabPosition
                ).apply {
                    setOnDismissListener { seekToMusic() }
                }
            }
            // Non-null here because it is assigned above when empty.
            return _musicBottomSheet!!
        }


    override fun onBackPressed(): Boolean {
        // Returning false keeps this screen open and true lets it close. A back press never closes
        // the screen while either video tab is recording.
        if (interviewTabState == TabState.RECORDING || multiVideoTabState == TabState.RECORDING) {
            // back press is ignored while recording
            return false
        } else if (InterviewController.interview.parts.isEmpty()
            && MultipartVideoController.multipartVideo.parts.isEmpty()
        ) {
            // With no recorded parts, a back press during the timer countdown only cancels the
            // timer and its animation, so it takes a second press to leave.
            if (interviewTabState == TabState.RECORDING_TIMER || multiVideoTabState == TabState.RECORDING_TIMER) {
                cancelTimerAndAnimation()
                return false
            }
            requireView().musicLoadingProgress?.isVisible = false
            // Shared card state is cleared only on the path that lets the screen close.
            CreateCardController.clearState()
            return true
        }

        // Once any interview or multipart part exists, the screen stays open behind a confirmation
        // dialog so recorded parts are not dropped silently.
        closeAlertDialog.show()
        return false
    }

    private fun removeLastVideoPart() {
        // Treated as empty when removeLastPart() returns false or the tab is neither 0 nor 1, so
        // the controls fall back to their no-parts layout.
        val partsEmpty = when (currentTabPosition) {
            0 -> {
                InterviewController.run {
                    if (removeLastPart()) interview.parts.isEmpty()
                    else true
                }
            }
            1 -> {
                MultipartVideoController.run {
                    if (removeLastPart()) multipartVideo.parts.isEmpty()
                    else true
                }
            }
            else -> true
        }

        if (partsEmpty) {
            // There are no parts, so hide the remove and done buttons
            requireView().bottomTabsRecycler.isScrollable = true
            requireView().removeBtn?.apply {
                if (isVisible)
                    // The isVisible guard skips the fade for views already hidden. The view is
                    // hidden only after the 150 ms fade ends.
                    AnimationController.newInstance()
                        .alpha(this, 0f)
                        .setDuration(150)
                        .start { isVisible = false }
            }

            requireView().doneBtn?.apply {
                if (isVisible)
                    AnimationController.newInstance()
                        .alpha(this, 0f)
                        .setDuration(150)
                        .start { isVisible = false }
            }

            // The left action button and its description are brought back on tab 1 only.
            if (currentTabPosition == 1) {
                // Restore the left action button and its description
                requireView().actionBtnLeft?.apply {
                    if (!isVisible) {
                        // Alpha is zeroed before the view is made visible so the fade-in starts
                        // from transparent instead of flashing at full opacity.
                        alpha = 0f
                        isVisible = true
                        AnimationController.newInstance()
                            .alpha(this, 1f)
                            .setDuration(150)
                            .start()
                    }
                }

                requireView().actionBtnLeftDescription?.apply {
                    if (!isVisible) {
                        alpha = 0f
                        isVisible = true
                        AnimationController.newInstance()
                            .alpha(this, 1f)
                            .setDuration(150)
                            .start()
                    }
                }
            }

            requireView().actionBtnRight?.apply {
                if (!isVisible) {
                    alpha = 0f
                    isVisible = true
                    AnimationController.newInstance()
                        .alpha(this, 1f)
                        .setDuration(150)
                        .start()
                }
            }

            requireView().actionBtnRightDescription?.apply {
                if (!isVisible) {
                    alpha = 0f
                    isVisible = true
                    AnimationController.newInstance()
                        .alpha(this, 1f)
                        .setDuration(150)
                        .start()
                }
            }

            requireView().timeLeft?.apply {
                if (isVisible)
                    AnimationController.newInstance()
                        .alpha(this, 0f)
                        .setDuration(150)
                        .start { isVisible = false }
            }

            requireView().interviewProgressView?.apply {
                if (isVisible)
                    AnimationController.newInstance()
                        .alpha(this, 0f)
                        .setDuration(150)
                        .start { isVisible = false }
            }

            requireView().bottomTabsRecycler?.apply {
                if (!isVisible) {
                    alpha = 0f
                    isVisible = true
                    AnimationController.newInstance()
                        .alpha(this, 1f)
                        .setDuration(150)
                        .start()
                }
            }
        } else {
            // update progress bar to reflect current number of video parts
            updateTimeLeftCounter()
            requireView().interviewProgressView?.invalidate()
        }

        // Runs whether or not parts remain.
        seekToMusic()
    }

    private fun showTrackLoading(animate: Boolean) {
        // If the sound name is hidden, the loader is hidden without animation instead of shown.
        if (!requireView().soundName.isVisible) {
            hideTrackLoading(false)
            return
        }

        // The compound drawables are removed and the start padding (37dp) is wider than the end
        // padding (15dp) while loading.
        requireView().soundName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        requireView().soundName.setPadding(dp(37), dp(7), dp(15), dp(7))

        if (animate) {
            requireView().musicLoadingProgress.apply {
                if (!isVisible) {
                    alpha = 0f
                    isVisible = true
                    AnimationController.newInstance()
                        .alpha(this, 1f)
                        .setDuration(150)
                        .start()
                }
            }
        } else {
            requireView().musicLoadingProgress.isVisible = true
        }
    }



    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> {
                view?.hideKeyboard()
                activity?.onBackPressed()
            }

            R.id.cameraSwitch -> {
                // Taps on a view that animationController is still animating are ignored. The same
                // guard is used for the other controls below.
                if (animationController.isContainsViews(requireView().cameraSwitch)) return
                camera?.switchCamera()
                requireView().cameraSwitch.clickAnim()
            }

            R.id.soundBtn -> {
                if (animationController.isContainsViews(requireView().soundBtn)) return
                // Once a track is chosen for this tab, the button opens the music settings instead
                // of the track list.
                val tabState = CreateCardController.getVideoTabState(currentTabPosition)
                if (tabState.music != null) {
                    if (!musicSettingsBottomSheet.isShowing) {
                        musicSettingsBottomSheet.show(currentTabPosition)
                    }
                } else {
                    showMusicListBottomSheet()
                }
            }

            R.id.actionBtnLeft, R.id.actionBtnLeftDescription -> {
                if (animationController.isContainsViews(
                        requireView().actionBtnLeft,
                        requireView().actionBtnLeftDescription
                    )
                ) return
                when (currentTabPosition) {
                    0 -> {
                        logEvent("interview_question")
                        updateInterviewQuestion()
                        // show the current question
                        requireView().currentIdea?.apply {
                            // If the question is already visible it is left as is, so the fade-in
                            // is not restarted.
                            if (isVisible) return@apply
                            alpha = 0f
                            isVisible = true
                            AnimationController.newInstance()
                                .alpha(this, 1f)
                                .setDuration(150)
                                .start()
                        }
                    }

                    1 -> {
                        // Open the ideas list
                        maxVideoDurationPopup.dismiss()
                        logEvent("ideas_open", "from", "camera_button")
                        addFragment(IdeasFragment.newInstance(true))
                    }
                }
            }

            R.id.actionBtnRight, R.id.actionBtnRightDescription -> {
                if (animationController.isContainsViews(
                        requireView().actionBtnRight,
                        requireView().actionBtnRightDescription
                    )
                ) return
                when (currentTabPosition) {
                    0 -> {
                        // On tab 0 the right button shows the tutorial instead of the gallery.
                        interviewTabState = TabState.TUTORIAL
                        updateInterviewState(true)
                    }
                    1 -> {
                        maxVideoDurationPopup.dismiss()
                        logEvent("gallery_open", "from", "camera")
                        // The camera is paused before the gallery opens on top of this screen.
                        camera?.onPause()
                        addFragment(GalleryFragment.newInstance(2, hashtag))
                    }
                    3 -> {
                        logEvent("gallery_open", "from", "camera")
                        camera?.onPause()
                        addFragment(GalleryFragment.newInstance(1, hashtag))
                    }
                }
            }

            R.id.ctaBtn -> {
                // A tap is ignored while the record button is disabled, so starting a tab cannot
                // run alongside a disabled recorder.
                if (animationController.isContainsViews(requireView().ctaBtn) ||
                    !requireView().recordButton.isEnabled
                ) return
                when (currentTabPosition) {
                    0 -> {
                        logEvent("interview_start")
                        interviewTabState = TabState.DEFAULT
                        updateInterviewState(true)
                    }

                    1 -> {
                        multiVideoTabState = TabState.DEFAULT
                        updateMultiVideoTabState(true)
                    }

                    2 -> {
                        onCreateStreamClicked()
                    }
                }
            }

            R.id.cameraAccess -> {
                // Every permission request here uses request code 0, so results cannot be told
                // apart by code alone.
                requestPermissions(arrayOf(CAMERA), 0)
            }

            R.id.microphoneAccess -> {
                requestPermissions(arrayOf(RECORD_AUDIO), 0)
            }

            R.id.galleryAccess -> {
                // Gallery access asks for write and read storage in a single request.
                requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), 0)
            }

            R.id.removeBtn -> {
                if (animationController.isContainsViews(requireView().removeBtn)) return
                // The last part is removed only after confirmation. Cancel does nothing.
                AlertDialog.Builder(context, R.style.AppAlertDialog)
                    .setMessage(R.string.alert_remove_part)
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_confirm, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            removeLastVideoPart()
                        }
                    })
                    .show()
            }

            R.id.doneBtn -> {
                when (currentTabPosition) {
                    0 -> {
                        // On tab 0 the animation guard comes first. On tab 1 it is checked only
                        // after the recording check.
                        if (animationController.isContainsViews(requireView().doneBtn)) return
                        logEvent("camera_merge_tap")
                        buildInterviewAndOpenPreview()
                    }

                    1 -> {
                        logEvent("camera_merge_tap")
                        // A Done tap during recording first ends the recording and sets
                        // completeMultipartVideo, even while doneBtn is animating, and the video
                        // is not built here.
                        if (camera?.isRecording == true) {
                            completeMultipartVideo = true
                            requireView().recordButton.onEndRecord()
                            return
                        }
                        // The flag is reset whenever the video is built directly from this tap.
                        completeMultipartVideo = false
                        if (animationController.isContainsViews(requireView().doneBtn)) return
                        buildMultipartVideoAndOpenPreview()
                    }
                }
            }

            R.id.timerSwitch -> {
                if (animationController.isContainsViews(requireView().timerSwitch)) return
                onTimerClicked()
            }

            R.id.cameraPhotoAccess -> {
                when(currentTabPosition) {
                    3 -> {
                        // When the photo tab is DISABLED this button moves to tab 1 instead of
                        // asking for the camera.
                        if (photoBioTabState == TabState.DISABLED) {
                            requireView().bottomTabsRecycler.setPosition(1, true)
                        } else {
                            requestPermissions(arrayOf(CAMERA), 0)
                        }
                    }

                    2 -> {
                        // The current tab index is set before the recycler scrolls to tab 1.
                        setCurrentTabPosition(1)
                        requireView().bottomTabsRecycler.setPosition(1, true)
                    }
                }
            }

            R.id.openGallery -> {
                maxVideoDurationPopup.dismiss()
                logEvent("gallery_open", "from", "camera")
                // The gallery mode argument is 1 on tab 3 and 2 on every other tab.
                addFragment(
                    GalleryFragment.newInstance(
                        if (currentTabPosition == 3) 1
                        else 2,
                        hashtag
                    )
                )
            }
        }
    }
}
