package cool.blaster.ui.camera

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.airbnb.lottie.LottieAnimationView
import cool.blaster.app.CreateCardController
import cool.blaster.app.Fragment
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.app.SoundPlay
import cool.blaster.ui.widget.BlasterViewPager
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.InterviewProgressView
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.dp
import cool.blaster.util.hasPermission
import cool.blaster.util.postUI
import cool.blaster.util.toast
import cool.camera.BlasterCamera

/**
 * Hosts the camera tabs and acts as the listener for notifications, shakes, clicks, tab scrolling,
 * saved videos, the record button and the music sheet.
 */
class CreateCardFragment : Fragment(), NotificationCenter.NotificationCenterDelegate, ShakeDetector.Listener,
        View.OnClickListener, CameraTabsRecycler.ScrollListener, BlasterCamera.OnRecordVideoSavedListener,
        NewRecordButton.Callback, MusicListBottomSheet.Callback, CardMediaView.FragmentCardProvider {

    /**
     * Tab 0 drives interviewTabState, tab 1 drives multiVideoTabState, and tab 2 shows the streams
     * texts and button.
     */
    internal var currentTabPosition = 0

    /**
     * Null until a tab state is first assigned.
     */
    private var interviewTabState: TabState? = null
    private var multiVideoTabState: TabState? = null

    enum class TabState {
        RECORDING,
        RECORDING_TIMER,
        TUTORIAL,
        PERMISSIONS,
        DISABLED,
        DEFAULT
    }

    /**
     * Shows the video permission panel and hides every capture control. The tab strip stays
     * visible and scrollable, so the user can still switch tabs.
     */
    private fun permissionsState() {
        // Tab 2 asks for stream access, and every other tab asks for video access.
        requireView().findViewById<TextView>(R.id.videoPermissionsTitleTextView).setText(
            if (currentTabPosition != 2)
                cool.blaster.R.string.camera_access_required_video
            else
                cool.blaster.R.string.camera_access_required_streams)
        initPermissionAll()
        requireView().findViewById<LinearLayout>(R.id.videoPermissions).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility =
            if (currentTabPosition != 2) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.VISIBLE
        updateMusicTitle()
        requireView().findViewById<ImageView>(R.id.closeBtn).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.overlayColor).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.overlayColor).setBackgroundResource(cool.blaster.R.drawable.gray_background)
        requireView().findViewById<TextView>(R.id.interviewTitle).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.interviewDescription).visibility = View.GONE
        requireView().findViewById<BlasterViewPager>(R.id.interviewHelpPager).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.interviewPagerDots).visibility = View.GONE
        requireView().findViewById<EditText>(R.id.streamName).visibility = View.GONE
        requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.soundBtn).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.cameraSwitch).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.cameraSwitchTextView).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.timerSwitch).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.timerSwitchText).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.currentIdea).visibility = View.GONE
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).visibility =
            View.GONE
        requireView().findViewById<RecyclerListView>(R.id.gradients).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.actionBtnLeft).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.actionBtnLeftDescription).visibility = View.GONE
        requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.GONE
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).setScrollable(true)
        requireView().findViewById<ImageView>(R.id.removeBtn).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.doneBtn).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.actionBtnRight).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.actionBtnRightDescription).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.timeLeft).visibility = View.GONE
        requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView).visibility =
            View.GONE
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).visibility =
            View.VISIBLE
    }

    private lateinit var startRecordTimer: StartRecordTimer

    /**
     * Starts the countdown that comes before recording.
     */
    private fun startRecordingTimer() {
        // Cancels any earlier countdown first, so two runnables never end up posted at once.
        cancelTimer()

        val music = CreateCardController.getVideoTabState(currentTabPosition).music

        // A track that is not downloaded stops the countdown and starts a download instead. The
        // user has to press record again once it is ready.
        if (music != null && !music.isDownloaded) {
            toast(cool.blaster.R.string.toast_music_downloading)
            MusicController.downloadTrack(music)
            return
        }

        if (maxVideoDurationPopup.isShowing) maxVideoDurationPopup.dismiss()

        // Locks tab scrolling for the countdown, because the tab states below are chosen by
        // currentTabPosition.
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).setScrollable(false)
        // Only tabs 0 and 1 keep a TabState. Tab 2 skips this step.
        if (currentTabPosition == 0) {
            interviewTabState = TabState.RECORDING_TIMER
            updateInterviewState(false)
        } else if (currentTabPosition == 1) {
            multiVideoTabState = TabState.RECORDING_TIMER
            updateMultiVideoTabState(false)
        }
        // The button is disabled as well as hidden, so a second tap cannot start a second
        // countdown.
        requireView().findViewById<NewRecordButton>(R.id.recordButton).setEnabled(false)
        requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.GONE

        // Only moves the flag from false to true. If it is already true, it stays true.
        startRecordTimer.isInProgress.compareAndSet(false, true)
        // The runnable fires after delayMs. The sound and animation below start at the same
        // moment, so they stay in step with it.
        postUI(startRecordTimerRunnable, startRecordTimer.delayMs)
        SoundPlay.playCameraTimerSound(startRecordTimer)

        requireView().findViewById<LottieAnimationView>(R.id.timerAnimationView).apply {
            setAnimation(startRecordTimer.getLottieAnimationName())
            visibility = View.VISIBLE
            playAnimation()
        }
    }

    /**
     * Must be assigned before startRecordingTimer runs, or reading it throws
     * UninitializedPropertyAccessException. The same applies to startRecordTimer.
     */
    private lateinit var startRecordTimerRunnable: Runnable

    /**
     * Tab 0 always shows the button. Tab 2 shows it only when both CAMERA and RECORD_AUDIO are
     * granted. Other tabs leave the button as it was.
     */
    private fun updateCtaBtnState() {
        when (currentTabPosition) {
            0 -> {
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setText(cool.blaster.R.string.interview_btn)
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(cool.blaster.R.drawable.ic_profile_create_video, 0, 0, 0)
                // Uses 11dp padding at the start and 37dp at the end.
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setPadding(dp(11), 0, dp(37), 0)
            }
            2 -> {
                if (hasPermission(context, Manifest.permission.CAMERA)
                        && hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                            .setText(cool.blaster.R.string.streams_start_final)
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn).setCompoundDrawablesRelativeWithIntrinsicBounds(cool.blaster.R.drawable.ic_profile_create_video, 0, 0, 0)
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn).setPadding(dp(11), 0, dp(37), 0)
                } else {
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.GONE
                }
            }
        }
    }
}
