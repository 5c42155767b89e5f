package cool.blaster.ui.camera

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import cool.blaster.R
import cool.blaster.api.data.Tag
import cool.blaster.app.CreateCardController
import cool.blaster.app.Fragment
import cool.blaster.app.IdeasController
import cool.blaster.app.InterviewController
import cool.blaster.app.MediaController
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.Player
import cool.blaster.app.SoundPlay
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.bottom_sheet.MusicDisableBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicSettingsBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.activity
import cool.blaster.util.cancel
import cool.blaster.util.getIntPref
import cool.blaster.util.hideKeyboard
import cool.blaster.util.logEvent
import cool.blaster.util.loge
import cool.blaster.util.openAppSettings
import cool.blaster.util.toast
import cool.blaster.util.ts
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView

import kotlinx.coroutines.launch

class CreateCardFragment :
    Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener,
    View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    enum class TabState {
        RECORDING, // when we are recording the card
        RECORDING_TIMER, // when timer before the record
        TUTORIAL, // when we show the info about the tab
        PERMISSIONS, // when we show the authorisation on the tab
        DISABLED, // when tab swipe is disabled
        DEFAULT
    }

    private lateinit var _musicBottomSheet: MusicListBottomSheet
    internal var camera: BlasterCameraView? = null

    private var hashtag: Tag? = null
    private val musicPlayer = Player()
    private lateinit var startRecordTimer: StartRecordTimer
    private lateinit var multiVideoMinDurationRunnable: Runnable
    private lateinit var startRecordTimerRunnable: Runnable
    internal var currentTabPosition = 0

    private val musicSettingsBottomSheet by lazy { MusicSettingsBottomSheet(requireContext()) }
    internal val disableMusicBottomSheet by lazy { MusicDisableBottomSheet(requireContext()) }
    internal val maxVideoDurationPopup by lazy { PopupWindow(requireContext()) }
    private val closeAlertDialog by lazy {
        AlertDialog.Builder(
                requireContext(),
                R.style.BlasterAlertDialogStyle_Dark,
        )
                .run {
                    // The dialog is built lazily, so opened_from is read once, on first use. When
                    // the argument is missing it counts as 1 and the discard dialog is built.
                    val openedFrom =
                            arguments?.getInt("createCardFragment.opened_from")
                                    ?: 1
                    if (openedFrom == 1) {
                        setTitle(R.string.alert_discard_title)
                        setMessage(R.string.alert_discard_message)
                        setNegativeButton(R.string.alert_discard_negative) { dialog, which ->
                            if (clickListener) return@setNegativeButton
                            clickListener = true
                            dialog.dismiss()
                            clickListener = false
                        }
                        setPositiveButton(R.string.alert_discard_positive) { dialog, which ->
                            if (clickListener) return@setPositiveButton
                            clickListener = true
                            dialog.dismiss()
                            // The back press runs 50 ms after dismiss() has been called, not
                            // inside the click handler.
                            postDelayed(50) { activity(requireContext())?.onBackPressed() }
                            clickListener = false
                        }
                    } else {
                        setTitle(R.string.reset_start_title)
                        setMessage(R.string.reset_start_description_default)
                        setNeutralButton(android.R.string.cancel) { dialog, which ->
                            if (clickListener) return@setNeutralButton
                            clickListener = true
                            dialog.dismiss()
                            clickListener = false
                        }
                        setNegativeButton(R.string.reset_start) { dialog, which ->
                            if (clickListener) return@setNegativeButton
                            clickListener = true
                            dialog.dismiss()
                            onClearTemporaryAssets(this@CreateCardFragment)
                            clickListener = false
                        }
                    }
                    create()
                }
    }

    /**
     * Does nothing when no parts are recorded: no toast and no log event.
     */
    private fun buildMultipartVideoAndOpenPreview() {
        if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {
            // shortest merged video that may be opened in the editor, in ms
            if (MultipartVideoController.getVideoDuration() >= 3000L) {
                musicPlayer.pause()
                camera?.onPause()
                showSplash(true, true)
                MultipartVideoController.createVideoFromParts(
                        camera!!.cameraWidth,
                        camera!!.cameraHeight,
                        { file ->
                            logEvent(
                                    "camera_merge_success",
                                    mapOf(
                                            "duration" to
                                                    (ts() - getStartVideoMergeTime()) / 1000f,
                                            "type" to
                                                    CreateCardController.getVideoTabNameById(
                                                            currentTabPosition
                                                    )
                                    )
                            )
                            hideSplash(true)
                            maxVideoDurationPopup.dismiss()
                            addFragment(
                                    EditorFragment.newInstance(
                                            Uri.fromFile(file),
                                            1,
                                            false,
                                            null,
                                            hashtag
                                    )
                            )
                        },
                        {
                            logEvent(
                                    "camera_merge_error",
                                    mapOf(
                                            "duration" to
                                                    (ts() - getStartVideoMergeTime()) / 1000f,
                                            "error" to it
                                    )
                            )
                            hideSplash(true)
                            toast(R.string.toast_video_merge_fail)
                        }
                )
            } else {
                // Shorter videos stay in the part list, so the user can keep recording and try
                // again.
                logEvent("camera_record_error", "error", "This video is too short")
                toast(R.string.toast_video_duration_min)
            }
        }
    }

    private fun updateInterviewQuestion() {
        // Resets the question index to 0 before showing it. This needs a live view.
        IdeasController.set_currentInterviewQuestion(0)
        view!!
                .findViewById<TextView>(cool.blaster.app.R.id.currentIdea)
                ?.text = IdeasController.currentInterviewQuestion
    }

    override fun isFragmentVisible(): Boolean {
        return isLastFragment()
    }

    override fun onDestroyView() {
        // Every step here needs the view and its lateinit runnables and timer to exist. Because of
        // that, super is called last.
        cancelTimer()
        // Reading isShowing creates the lazy popup if it was never shown.
        if (maxVideoDurationPopup.isShowing) {
            maxVideoDurationPopup.dismiss()
        }
        multiVideoMinDurationRunnable.cancel()
        musicPlayer.release()
        camera?.onDestroy()
        view!!.findViewById<PhotoCardInputLayout>(cool.blaster.app.R.id.cardDescription).hideKeyboard()
        NotificationCenter.removeObserver(this, 65)
        NotificationCenter.removeObserver(this, 66)
        NotificationCenter.removeObserver(this, 63)

        activity(context)?.setDefaultBrightness()

        super.onDestroyView()
    }

    override fun onPause() {
        cancelTimerAndAnimation()
        changeLastFragment()
        // Checks the lateinit field first, so the sheet is never touched before it is set. Music
        // is stopped only while the sheet is open.
        if (this::_musicBottomSheet.isInitialized) {
            if (musicBottomSheet.isShowing) {
                MusicController.stop()
            }
        }
        super.onPause()
    }

    override fun onStop() {
        this.loge(message = "onStop")
        // The button is reset and the interview and parts are saved to prefs on every stop, so
        // recorded state is kept once the screen is no longer visible.
        view!!.findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton).isRecording = false
        view!!.findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton).onEndRecord()
        InterviewController.saveInterviewToPrefs()
        MultipartVideoController.saveMultiPartsToPrefs()
        super.onStop()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        MediaController.init("CreateCardFragment.onRequestPermissionsResult")

        // After a denial, no rationale to show means the system will not ask again, so the app
        // settings screen is the only way left to grant it.
        if (permissions.contains(Manifest.permission.CAMERA)) {
            if (ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.CAMERA
                    ) !=
                            PackageManager
                                    .PERMISSION_GRANTED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    requireActivity(),
                                    Manifest.permission.CAMERA
                            )
            ) {
                this.openAppSettings()
            }
        }
        if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
            if (ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.RECORD_AUDIO
                    ) !=
                            PackageManager
                                    .PERMISSION_GRANTED &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    requireActivity(),
                                    Manifest.permission.RECORD_AUDIO
                            )
            ) {
                this.openAppSettings()
            }
        }
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Storage counts as denied if either read or write is missing, but only the write
            // rationale decides whether settings open.
            if ((
                    ContextCompat.checkSelfPermission(
                            context!!,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) !=
                            PackageManager
                                    .PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(
                                    context!!,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            ) !=
                            PackageManager
                                    .PERMISSION_GRANTED
                    )
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                ) {
                    this.openAppSettings()
                }
            }
        }
        // Tab states are rebuilt whatever the result, and the camera hears the result last, after
        // the tabs reflect the new permissions.
        initPermissionAll()
        initTabStates()
        updateCurrentRecyclerTabState(currentTabPosition, true)
        camera?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onCreateStreamClicked() {
        lifecycleScope.launch { onCreateStreamClickedBlock(requireContext() as BaseActivity) }
    }

    private fun cancelTimer(): Boolean {
        SoundPlay.stopCameraTimerSound()
        // The sound and the pending runnable are stopped even when no timer is running.
        startRecordTimerRunnable.cancel()
        // This is true only if a running timer was actually stopped. A second call returns false
        // and leaves wasInterrupted false.
        val result = startRecordTimer.isInProgress.compareAndSet(true, false)
        startRecordTimer.wasInterrupted = result
        return result
    }

    internal fun seekToMusic() {
        // Keeps the music in step with what is already recorded. For example, 4200 recorded seeks
        // to 4200. Tabs other than 0 and 1 seek to 0.
        musicPlayer.seekTo(getDuration())
    }

    // recorded length of the current tab: 0 is the interview tab, 1 the multipart video tab
    private fun getDuration(): Long {
        return when (currentTabPosition) {
            0 -> InterviewController.getDuration()
            1 -> MultipartVideoController.getDuration()
            else -> {
                0L
            }
        }
    }

    private fun setMediaPreview(isCameraViewVisible: Boolean) {}

    companion object {
        fun newInstance(
                openedFrom: Int = 1,
                ideaId: Long = -1,
                ideaName: String? = null,
                hashtag: Tag? = null
        ): CreateCardFragment {
            // 3 is only an initial capacity, and up to four entries may be added.
            val args =
                    Bundle(3).apply {
                        putInt("createCardFragment.opened_from", openedFrom)
                        // The idea id and name are stored together or not at all. An id of 0 or
                        // less, or a null name, drops both.
                        if (ideaId > 0 && ideaName != null) {
                            putLong("createCardFragment.idea_id", ideaId)
                            putString("createCardFragment.idea_name", ideaName)
                        }
                        hashtag?.let { putParcelable("createCardFragment.tag", it) }
                    }
            return CreateCardFragment().apply { arguments = args }
        }

        fun getColorIdSelected(): Int {
            // The pref is 0-based and the returned id is 1-based. The default 0 gives 1, and a
            // stored 2 gives 3.
            return getIntPref("createCardFragment.selected_last_gradient", 0) + 1
        }
    }

    override fun contentResId(): Int {
        return R.layout.fragment_create_card
    }
}
