package cool.blaster.ui.camera

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.CameraError
import cool.blaster.api.data.CardData
import cool.blaster.api.data.Tag
import cool.blaster.app.CreateCardController
import cool.blaster.app.Fragment
import cool.blaster.app.IdeasController
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.Player
import cool.blaster.app.R
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.GradientOvalView
import cool.blaster.ui.widget.InterviewProgressView
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.hasPermission
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.postUI
import cool.blaster.util.putIntPref
import cool.blaster.util.runOnDraw
import cool.blaster.util.toast
import cool.blaster.util.ts
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
import cool.camera.BlasterFile
import kotlin.math.roundToInt

class CreateCardFragment : Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener,
    View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    private val multiVideoMinDurationRunnable: Runnable

    var currentTabPosition: Int = 0
    private var interviewTabState: TabState? = null
    private var multiVideoTabState: TabState? = null

    private var currentGradientPosition = 0

    private var gradientsLayoutManager: RecyclerView.LayoutManager? = null
    private var hashtag: Tag? = null
    private val musicPlayer = Player()

    init {
        // Posted when a multi-video part starts recording. Once the parts total 3 seconds it shows
        // the minimum-duration marker, applies the minimum to the record button and refreshes the
        // tab state.
        multiVideoMinDurationRunnable = Runnable {
            requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                ?.showMinDurationMarker = true
            requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                ?.invalidate()
            requireView().findViewById<NewRecordButton>(R.id.recordButton)
                .setMinRecordingDuration(CreateCardController.getMinRecordDuration())
            updateMultiVideoTabState(true)
        }
    }

    var startVideoMergeTime: Long = 0
    var camera: BlasterCameraView? = null
    private var completeMultipartVideo: Boolean = false

    /**
     * Per-tab recording UI state. The interview and multi-video tabs each keep their own value.
     */
    enum class TabState {
        RECORDING, RECORDING_TIMER, TUTORIAL, PERMISSIONS, DISABLED, DEFAULT
    }

    private fun openPreview(data: CardData, uri: Uri) {
        logd(msg = "openPreview. Card: $data; Uri: $uri")
        // Clears the description input before the editor opens.
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).setText("")
        // Tab 3 is the photo bio tab
        if (currentTabPosition == 3) {
            addFragment(
                EditorFragment.newInstancePhotoBio(
                    uri,
                    false,
                    EditorFragment.TextInfo(
                        data.text,
                        data.color
                    )
                )
            )
        } else {
            // The max-duration popup is only dismissed for the video tabs.
            maxVideoDurationPopup.dismiss()

            addFragment(EditorFragment.newInstance(uri, 1, false, null, hashtag))
        }
    }

    override fun onStartVideoRecord() {
        logd(msg = "onStartVideoRecord")
        // Closes the max-duration popup so it does not cover the screen during recording.
        if (maxVideoDurationPopup.isShowing) {
            maxVideoDurationPopup.dismiss()
        }
        // Tab scrolling is locked so the active tab cannot change while a part records.
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).setScrollable(false)
        when (currentTabPosition) {
            0 -> {
                // The new part's index equals the number of parts already saved.
                camera?.startRecord(InterviewController.interview.parts.size)
                requireView().findViewById<NewRecordButton>(R.id.recordButton)
                    .setMaxRecordingDuration(InterviewController.maxPartDuration)
                interviewTabState = TabState.RECORDING
                updateInterviewState(true)
            }
            1 -> {
                val pastDuration = MultipartVideoController.getVideoDuration()
                // Remaining time until the recorded parts reach 3 seconds
                val delayTime =
                    Math.max(0, 3000 - pastDuration)
                // Delay runs out when the recorded parts reach 3000 ms; with 1200 ms already saved
                // it fires after 1800 ms, and with 3000 ms or more it fires at once.
                postUI(multiVideoMinDurationRunnable, delayTime)
                camera?.startRecord(MultipartVideoController.multipartVideo.parts.size)
                requireView().findViewById<NewRecordButton>(R.id.recordButton)
                    .setMaxRecordingDuration(MultipartVideoController.maxPartDuration)
                multiVideoTabState = TabState.RECORDING
                updateMultiVideoTabState(true)
            }
        }
    }

    override fun onStartRecord() {
        val state =
            CreateCardController.getVideoTabState(currentTabPosition)
        // Without music the player is released. With music and the microphone off, the track plays
        // from the synced position. With the microphone on, the player is left untouched.
        if (state.music == null) {
            musicPlayer.release()
        } else if (!state.microphoneEnabled) {
            musicPlayer.prepare(state.music!!.uri)
            seekToMusic()
            musicPlayer.play()
        }
        logd(
            msg = "onStartRecord. Music: ${state.music?.name}; Micro: ${state.microphoneEnabled}"
        )
        requireView().findViewById<NewRecordButton>(
            R.id.recordButton
        ).startRecordAnimation()
    }

    override fun onEndRecord() {
        // Recording end time; merge analytics log (now - this) / 1000f, so 2500 ms is logged as
        // 2.5 seconds.
        startVideoMergeTime = ts()
        musicPlayer.pause()
        logd(msg = "onEndRecord")
        when (currentTabPosition) {
            0 -> {
                interviewTabState = TabState.DEFAULT
                updateInterviewState(true)
            }
            1 -> {
                multiVideoTabState = TabState.DEFAULT
                updateMultiVideoTabState(true)
            }
        }
    }

    override fun onVideoError(error: CameraError) {
        logd(msg = "onVideoError: ${error.localizedMessage}")
        logEvent("camera_record_error", "error", error.message)
        // Falls back to the plain message when there is no localized one.
        toast(error.localizedMessage ?: error.message)
        when (currentTabPosition) {
            0 -> {
                interviewTabState = TabState.DEFAULT
                updateInterviewState(true)
            }
            1 -> {
                multiVideoTabState = TabState.DEFAULT
                updateMultiVideoTabState(true)
            }
        }
        requireView().findViewById<NewRecordButton>(R.id.recordButton)
            .onEndRecord()
        // The music position is re-synced after both failed and saved parts.
        seekToMusic()
    }

    override fun onVideoSaved(index: Int, outputFile: BlasterFile, duration: Long) {
        logd(
            msg = "onVideoSaved. index: $index; outputFile: $outputFile; duration: $duration"
        )
        when (currentTabPosition) {
            0 -> {
                InterviewController.addVideoPart(
                    IdeasController.getIdeaId(IdeasController.currentInterviewQuestion),
                    duration,
                    outputFile
                )
                // Redraws the progress bar so the new part appears.
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.invalidate()
                updateTimeLeftCounter()
                val fullDuration = InterviewController.getInterviewDuration()
                interviewTabState = TabState.DEFAULT
                // Builds the preview automatically once the time left under the tab-0 maximum is
                // smaller than BlasterCamera.MIN_DURATION, since no further part could fit.
                if (fullDuration >=
                    CreateCardController.getMaxFinalVideoDuration(
                        0
                    ) - BlasterCamera.MIN_DURATION
                ) {
                    // Updated without animation because the screen is leaving for the preview.
                    buildInterviewAndOpenPreview()
                    updateInterviewState(false)
                } else {
                    updateInterviewQuestion()
                    updateInterviewState(true)
                }
                logEvent("camera_record_ok")
            }
            1 -> {
                MultipartVideoController.addVideoPart(duration, outputFile)
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.invalidate()
                updateTimeLeftCounter()
                val fullDuration = MultipartVideoController.getVideoDuration()
                multiVideoTabState = TabState.DEFAULT
                logEvent("camera_record_ok")
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.apply {
                        // Same limit check for tab 1. It sits inside ?.apply, so it only runs when
                        // the progress view is found.
                        if (fullDuration >=
                            CreateCardController.getMaxFinalVideoDuration(
                                1
                            ) - BlasterCamera.MIN_DURATION
                        ) {
                            buildMultipartVideoAndOpenPreview()
                            updateMultiVideoTabState(false)
                        } else {
                            updateMultiVideoTabState(true)
                        }
                    }
                // The completion request is consumed only after a part is saved, so the merge
                // includes that part.
                if (completeMultipartVideo) {
                    completeMultipartVideo = false
                    buildMultipartVideoAndOpenPreview()
                }
            }
        }
        seekToMusic()
    }

    /**
     * Refreshes the counter, the loading indicator and the per-tab UI, then resumes the camera
     * only when the needed permissions are granted.
     */
    fun updateCurrentRecyclerTabState(position: Int, animate: Boolean) {
        updateTimeLeftCounter()
        hideTrackLoading(false)
        when (position) {
            0 -> updateInterviewState(animate)
            1 -> updateMultiVideoTabState(animate)
            2 -> updateLiveTabState(animate)
            3 -> updatePhotoBioTabState(animate)
        }
        // The photo bio tab only needs the camera permission
        val photoBioAllowed = position == 3 && hasPermission(context, "android.permission.CAMERA")
        // Every tab except photo bio needs both the camera and audio permissions before the camera
        // resumes.
        if ((hasPermission(context, "android.permission.CAMERA")
                    && hasPermission(context, "android.permission.RECORD_AUDIO")) || photoBioAllowed
        ) {
            camera?.onResume()
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        when (id) {
            // Swaps the "default" placeholder for the first melody. melodiesList!! throws if the
            // list is not loaded yet. The title only refreshes when tab 0 is showing and the
            // fragment is resumed.
            63 -> {
                if (CreateCardController.getVideoTabState(0).music != null) {
                    val music = CreateCardController.getVideoTabState(0).music!!
                    // Replace the placeholder "default" track with the first melody
                    if (music.name == "default") {
                        val videoTabState = CreateCardController.getVideoTabState(0)
                        val melodiesList = MusicController.melodiesList!!
                        videoTabState.music = melodiesList[0]
                        if (currentTabPosition == 0 && isResumed) {
                            updateMusicTitle()
                        }
                    }
                }
            }
            65 -> showTrackLoading(false)
            66 -> {
                hideTrackLoading(false)
                if (currentTabPosition != 3) {
                    setMusic(CreateCardController.getVideoTabState(currentTabPosition).music)
                }
            }
        }
    }

    private fun setGradient(position: Int, animation: Boolean) {
        requireView().findViewById<RecyclerListView>(R.id.gradients)?.runOnDraw {
            // Saved before the comparison, so reselecting the current gradient still persists it.
            putIntPref("createCardFragment.selected_last_gradient", position)
            // Same position: only re-marks the existing view as selected. Nothing else changes.
            if (currentGradientPosition == position) {
                (gradientsLayoutManager?.findViewByPosition(currentGradientPosition) as GradientOvalView?)
                    ?.toggleState(true, animation)
            } else {
                val previousView = gradientsLayoutManager?.findViewByPosition(currentGradientPosition)
                val selectedView = gradientsLayoutManager?.findViewByPosition(position)
                (previousView as GradientOvalView?)?.toggleState(false, animation)
                (selectedView as GradientOvalView?)?.toggleState(true, animation)
                currentGradientPosition = position
                if (currentTabPosition == 3) {
                    requireView().findViewById<View>(R.id.overlayColor).background =
                        GradientHelper.getGradient60(currentGradientPosition + 1)
                }
            }
        }
    }

    private fun updateTimeLeftCounter() {
        when (currentTabPosition) {
            0 -> {
                val timeLeft = if (isRecording()) InterviewController.partTimeLeft
                else (InterviewController.maxPartDuration.toInt() / 1000f).roundToInt()
                requireView().findViewById<TextView>(R.id.timeLeft)?.text =
                    getString(cool.blaster.R.string.interview_time_left, timeLeft)
            }
            1 -> {
                val timeLeft = if (isRecording()) MultipartVideoController.partTimeLeft
                else (MultipartVideoController.maxPartDuration.toInt() / 1000f).roundToInt()
                requireView().findViewById<TextView>(R.id.timeLeft)?.text =
                    getString(cool.blaster.R.string.camera_multi_time_left, timeLeft)
            }
        }
    }

    private fun buildInterviewAndOpenPreview() {
        if (InterviewController.interview.parts.isNotEmpty()) {
            // Rejects interviews shorter than 3000 ms, the same 3-second minimum the multi-video
            // tab marks; 2999 ms shows the toast and nothing is merged.
            if (InterviewController.getInterviewDuration() < 3000L) {
                logEvent("camera_record_error", "error", "This video is too short")
                toast(cool.blaster.R.string.toast_video_duration_min)
                return
            }
            // Music and camera are paused and the splash is shown before merging. Both merge
            // callbacks hide the splash again.
            musicPlayer.pause()
            camera?.onPause()
            showSplash(true, true)
            // camera is dereferenced with !! here, so this throws if no camera view is attached.
            camera!!.apply {
                // Parts are merged at the camera's width and height.
                InterviewController.createInterviewFromParts(
                    cameraWidth,
                    height,
                    { file ->
                        logEvent(
                            "camera_merge_success", mapOf(
                                "duration" to (ts() - startVideoMergeTime) / 1000f,
                                "type" to CreateCardController.getVideoTabNameById(
                                    currentTabPosition
                                )
                            )
                        )
                        hideSplash(true)
                        maxVideoDurationPopup.dismiss()
                        addFragment(
                            EditorFragment.newInstance(
                                Uri.fromFile(file), 0, false, InterviewController.allTimelines, hashtag
                            )
                        )
                    }, { errorText ->
                        logEvent(
                            "camera_merge_error",
                            mapOf(
                                "duration" to (ts() - startVideoMergeTime) / 1000f,
                                "error" to errorText
                            )
                        )
                        hideSplash(true)
                        toast(cool.blaster.R.string.toast_video_merge_fail)
                    }
                )
            }
        }
    }

}
