package cool.blaster.ui.camera

import android.Manifest
import android.net.Uri
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.data.Music
import cool.blaster.api.data.ReactionsData
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.CreateCardController
import cool.blaster.app.Fragment
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.Player
import cool.blaster.ui.adapter.InterviewHelpPagerAdapter
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.ActionButton
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.TimeUtil
import cool.blaster.util.cancel
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.hasPermission
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.postUI
import cool.blaster.util.rangeFloat
import cool.blaster.util.scale
import cool.blaster.util.statusBarHeight
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
import kotlinx.android.synthetic.main.fragment_create_card.*
import kotlinx.android.synthetic.main.fragment_create_card.view.*
import java.io.File

class CreateCardFragment : Fragment(), NotificationCenter.NotificationCenterDelegate, ShakeDetector.Listener,
    View.OnClickListener, CameraTabsRecycler.ScrollListener, BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback, MusicListBottomSheet.Callback, CardMediaView.FragmentCardProvider {

    // region Camera features
    var camera: BlasterCameraView? = null

    private val musicPlayer = Player()
    private var startRecordTimer: StartRecordTimer = StartRecordTimer.Absent

    /**
     * Fired when a multipart clip reaches its limit: the button is forced unpressed first, then
     * recording stops through the same path as a manual stop.
     */
    private val multiVideoMinDurationRunnable = Runnable {
        recordButton?.lockUnpressed()
        stopRecordRunnable.run()
    }

    var currentTabPosition = 0
        /**
         * The switch is logged only when the tab really changes, but the record button and the
         * duration popup are updated on every assignment.
         */
        private set(value) {
            if (field != value) {
                logEvent("camera_tab_switch", mapOf("from" to CreateCardController.getVideoTabNameById(field), "to" to CreateCardController.getVideoTabNameById(value)))
            }
            field = value
            recordButton?.currentCreateCardTab = field
            getMaxVideoDurationPopup().dismiss()
        }
    private val outputPhotoFile: File
    private var currentGradientPosition = 0
    // endregion

    // region Lifecycle
    override fun onShake() {
        // shake video idea
        if (currentTabPosition == 0 && view!!.bottomTabsRecycler.scrollable) {
            // set next idea
            updateInterviewQuestion()
            // setup show animation
            val currentIdea = view!!.currentIdea
            // Fade in only when hidden; if the idea is already shown, only its text changes.
            if (currentIdea.visibility != View.VISIBLE) {
                currentIdea.alpha = 0f
                currentIdea.visibility = View.VISIBLE
                AnimationController.newInstance().alpha(currentIdea, 1f).setDuration(150).start()
            }
        } else {
            logd(this, message = "Couldn't intercept shake event. Reason: Current position is not Video Story or Camera pager is disabled")
        }
    }

    override fun changeLastFragment() {
        super.changeLastFragment()

        // change status bar style depend on is last
        toggleStyleStatusBar(!isLastFragment)

        // The mode checks run after the 120 ms delay, so they use the tab and permissions at that
        // moment rather than at the call.
        postUI({
            // Tabs 0 and 1 need media permission, tab 2 camera and microphone, tab 3 camera only.
            // The camera is touched only when the current tab's permissions are held.
            val cameraModes = setOf(0, 1)

            val mediaMode = currentTabPosition in cameraModes && isMediaPermission()
            val audioMode = currentTabPosition == 2 && hasPermission(context, Manifest.permission.CAMERA) && hasPermission(context, Manifest.permission.RECORD_AUDIO)
            val photoMode = currentTabPosition == 3 && hasPermission(context, Manifest.permission.CAMERA)
            // stop or resume camera depends on is last fragment
            if ((mediaMode || audioMode || photoMode) && camera != null) {
                if (isLastFragment) {
                    // While the splash is showing the camera stays paused, but music is still
                    // seeked.
                    if (!isSplashSowing) {
                        camera!!.onResume()
                    }
                    // Tab 3 takes photos, so no music is synced there.
                    if (currentTabPosition != 3) {
                        seekToMusic()
                    }
                } else {
                    camera!!.onPause()
                    musicPlayer.pause()
                }
            }
        }, 120)
    }

    override fun onResume() {
        super.onResume()

        changeLastFragment()
        // Permission rows and tab states are rebuilt only while a permission screen is visible.
        if (view!!.videoPermissions.visibility == View.VISIBLE ||
            view!!.photoPermissions.visibility == View.VISIBLE
        ) {
            initPermissionAll()
            initTabStates()
            updateCurrentRecyclerTabState(currentTabPosition, true)
        }

        // A countdown cut short by leaving the screen reopens the timer sheet.
        if (startRecordTimer.resetInterrupted()) {
            onTimerClicked()
        }
    }

    private fun initPermissionAll() {
        val isCameraPermission = hasPermission(context, Manifest.permission.CAMERA)
        val isRecordPermission = hasPermission(context, Manifest.permission.RECORD_AUDIO)
        val isStoragePermission = isStoragePermission()

        // Each access row stays tappable until its permission is granted, then shows the granted
        // icon.
        cameraAccess.isEnabled = !isCameraPermission
        if (isCameraPermission)
            cameraAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        microphoneAccess.isEnabled = !isRecordPermission
        if (isRecordPermission)
            microphoneAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        galleryAccess.isEnabled = !isStoragePermission
        if (isStoragePermission)
            galleryAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        galleryAccess.visibility = if (currentTabPosition != 2) View.VISIBLE else View.GONE
        galleryAccess.visibility = View.VISIBLE
    }
    // endregion

    // region Actions
    fun showMusicListBottomSheet() {
        if (getMusicBottomSheet().isShowing) {
            return
        }

        // Only tab 1 passes a length, in seconds (15000 becomes 15f); other tabs pass 0f.
        val duration = if (currentTabPosition == 1)
            MultipartVideoController.duration / 1000f
        else
            0f

        getMusicBottomSheet().show(currentTabPosition, duration)
    }

    fun showMaxVideoDurationPopup(sec: Int) {
        if (getMaxVideoDurationPopup().isShowing) {
            return
        }

        (getMaxVideoDurationPopup().contentView as AppCompatTextView).text = getString(R.string.music_tooltip_rec_ltd, sec)

        getMaxVideoDurationPopup().showAtLocation(zoomLayout, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, statusBarHeight + dp(48))

        // The popup closes itself after 3 s; switching tabs closes it sooner.
        postUI({
            getMaxVideoDurationPopup().dismiss()
        }, 3000)
    }
    // endregion

    // region Music
    override fun setMusic(music: Music?) {
        if (music == null) {
            musicPlayer.release()
        } else {
            // The previous track is released before preparing the new one, so one track at most is
            // loaded.
            musicPlayer.release()
            musicPlayer.prepare(music.getURI())

            seekToMusic()
        }
        updateMusicTitle()
    }
    fun updateMusicTitle() {
        // The title comes from the current tab's state; a tab without music shows the default
        // button text.
        CreateCardController.getVideoTabState(currentTabPosition).music?.run {
            soundName.text = title
        } ?: soundName.setText(R.string.music_btn)
    }
    // endregion Music

    // region Utils
    override fun getSwipeType(): Fragment.SwipeType = Fragment.SwipeType.NONE

    private fun getOval(position: Int): View = when (position) {
        0 -> view!!.pagerOval1
        1 -> view!!.pagerOval2
        2 -> view!!.pagerOval3
        else -> view!!.pagerOval1
    }

    private fun ovalState(position: Int, selected: Boolean) = getOval(position).run {
        if (selected) {
            alpha = 1f
            scale(this, 1f)
        } else {
            alpha = 0.3f
            scale(this, 0.7f)
        }
    }

    fun isRecording(): Boolean {
        // No camera counts as not recording.
        return camera?.isRecording ?: false
    }

    private fun onTimerClicked() {
        BottomSheetDialog.createList(context, R.string.camera_timer, actions = arrayListOf(
            SheetItem(R.string.camera_timer_3sec, R.drawable.ic_camera_countdown_3, selectIndicator = true, selected = startRecordTimer is StartRecordTimer.ThreeSeconds),
            SheetItem(R.string.camera_timer_10sec, R.drawable.ic_camera_countdown_10, selectIndicator = true, selected = startRecordTimer is StartRecordTimer.TenSeconds)
        ), itemClickListener = object : OnBottomSheetItemClickListener {
            override fun onSheetItemClick(dialog: BottomSheetDialog, id: Int, finishAfterClick: Boolean) {
                // Any item other than the 3 s one selects the 10 s countdown.
                startRecordTimer = if (id == R.string.camera_timer_3sec) {
                    StartRecordTimer.ThreeSeconds
                } else {
                    StartRecordTimer.TenSeconds
                }
            }
        }, approveButton = ActionButton.Action(R.string.camera_timer_start, callback = {
            it.dismiss()
            startRecordingTimer()
        })).show()
    }

    private fun initInterviewIntroPager() {
        val screenWidthPx = resources.displayMetrics.widthPixels
        logd(this, message = "Screen Width px: $screenWidthPx")
        logd(this, message = "Screen Height px: ${resources.displayMetrics.heightPixels}")
        // Side padding centres one page of maxImageWidth: a 1080 px screen with an 800 px image
        // gives (1080 - 800) / 2 = 140 px.
        val padding = Math.round((screenWidthPx - InterviewHelpPagerAdapter.maxImageWidth) / 2f)
        logd(this, message = "Titles pager padding: $padding")
        val margin = Math.round((screenWidthPx - InterviewHelpPagerAdapter.maxImageWidth) / 2f / 2f / 2f)
        logd(this, message = "Titles pager margin: $margin")
        view!!.interviewHelpPager.apply {
            // Without clipping to padding, neighbouring pages stay visible inside the side
            // padding.
            clipToPadding = false
            clipChildren = true
            pageMargin = 0
            setPadding(padding, dp(12), padding, dp(27))
            offscreenPageLimit = 3
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    for (i in 0..3) {
                        val selected = position == i
                        ovalState(i, selected)
                    }
                    view!!.interviewDescription.setText(when (position) {
                        0 -> R.string.interview_intro_desc_1
                        1 -> R.string.interview_intro_desc_3
                        else -> R.string.interview_intro_desc_4
                    })
                }

                override fun onPageScrollStateChanged(state: Int) {}
                // The incoming oval gets positionOffset and the outgoing one 1 - positionOffset,
                // so they mirror each other while swiping.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    getOval(position + 1).run {
                        alpha = rangeFloat(0.3f, 1f, positionOffset)
                        scale(this, rangeFloat(0.7f, 1f, positionOffset))
                    }
                    getOval(position).run {
                        alpha = rangeFloat(0.3f, 1f, 1 - positionOffset)
                        scale(this, rangeFloat(0.7f, 1f, 1 - positionOffset))
                    }
                    // Page scale never drops below 0.85: at offset 0.1 the current page is 0.9 and
                    // the next 0.85.
                    view!!.interviewHelpPager.getChildAt(position).scale = Math.max(1 - positionOffset, 0.85f)
                    // Guards the last of the four pages, which has no next page.
                    if (position + 1 < 4)
                        view!!.interviewHelpPager.getChildAt(position + 1).scale = Math.max(positionOffset, 0.85f)

                }
            })
            adapter = InterviewHelpPagerAdapter(object : InterviewHelpPagerAdapter.OnImageMeasureListener {
                override fun onImageMeasure(width: Int, height: Int, x: Int) {
                    // This reduces to pager top + x + 27 dp, placing the dots just below the
                    // measured image.
                    interviewPagerDots.y = view!!.interviewHelpPager.top + view!!.interviewHelpPager.bottom - (view!!.interviewHelpPager.bottom - x) + dpF(10) + dpF(17)
                }
            })
        }
    }

    override fun onFinishVideoRecord() {
        // Cancel the pending limit callback first so a manual stop is not followed by a second
        // stop from it.
        multiVideoMinDurationRunnable.cancel()
        // Tab scrolling is re-enabled once recording ends.
        view!!.bottomTabsRecycler?.scrollable = true
        camera?.stopRecord()
    }

    override fun onCaptureImage() {
        camera?.takePicture(outputPhotoFile, object : BlasterCamera.OnCaptureImageSavedListener {
            override fun onImageSaved(file: File) {

                val uri = Uri.fromFile(file)
                // The gradient is stored one-based: position 0 is saved as 1.
                val cardData = CardData(
                    -TimeUtil.unixNow.toLong(), "photo", AccountManager.getCardsCount(true),
                    view!!.cardDescription.text,
                    1 + currentGradientPosition, 0, ReactionsData(),
                    mediaData = CardData.buildFakePhoto(uri)
                )
                openPreview(cardData, uri)
            }
        })
    }
    // endregion Utils
}
