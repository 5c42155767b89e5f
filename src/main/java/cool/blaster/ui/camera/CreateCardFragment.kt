package cool.blaster.ui.camera

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import cool.blaster.R
import cool.blaster.api.data.Tag
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Application
import cool.blaster.app.InterviewController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.Player
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.bottom_sheet.MusicDisableBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicSettingsBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.getColor
import cool.blaster.util.getDrawableAsNew
import cool.blaster.util.getIntPref
import cool.blaster.util.hasPermission
import cool.blaster.util.logd
import cool.blaster.util.ts
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
import java.io.File

class CreateCardFragment : cool.blaster.app.Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener, View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener, NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    companion object {
        const val RESULT_CREATE_CARD_PERMISSION = 1939

        /**
         * These values are tab positions in the bottom tab strip.
         */
        const val TAB_INTERVIEW = 0
        const val TAB_MULTI_VIDEO = 1
        const val TAB_LIVE = 2
        const val TAB_PHOTO = 3

        const val TAG_KEY = "createCardFragment.tag"
        const val IDEA_ID_KEY = "createCardFragment.idea_id"
        const val IDEA_NAME_KEY = "createCardFragment.idea_name"
        const val OPENED_FROM_KEY = "createCardFragment.opened_from"
        const val PREF_KEY_TYPE_SELECTED = "createCardFragment.selected_type"
        const val PREF_KEY_GRADIENT_SELECTED = "createCardFragment.selected_last_gradient"

        const val DONE_BTN_ANIMATION_DELAY = 350L

        const val MIN_VIDEO_DURATION = 3000L

        const val HIDE_CONTROLS_DURATION = 250L
    }

    private val musicPlayer = Player()

    private var hashtag: Tag? = null

    private var completeMultipartVideo: Boolean = false

    val animationController = AnimationController.newInstance()

    private var interviewTabState: TabState = TabState.DEFAULT
    private var multiVideoTabState: TabState = TabState.DEFAULT
    private var liveTabState: TabState = TabState.DEFAULT
    private var photoBioTabState: TabState = TabState.DEFAULT

    private var startRecordTimer: StartRecordTimer = StartRecordTimer.ThreeSeconds

    /**
     * Once this runs, the multi-part video counts as complete.
     */
    private val multiVideoMinDurationRunnable = Runnable {
        completeMultipartVideo = true
    }

    /**
     * Runs during construction, so the tab states reflect the permissions and account data at that
     * moment. Properties declared below this block are not yet initialized while it runs.
     */
    init {
        initTabStates()
    }

    private var camera: BlasterCameraView? = null

    private var gradientsLayoutManager: RecyclerView.LayoutManager? = null

    private var _musicBottomSheet: MusicListBottomSheet? = null
    /**
     * Unsynchronized lazy values are built on first access and should be used from a single
     * thread.
     */
    private val musicSettingsBottomSheet by lazy(LazyThreadSafetyMode.NONE) {
        MusicSettingsBottomSheet(this)
    }
    private val disableMusicBottomSheet: MusicDisableBottomSheet by lazy(LazyThreadSafetyMode.NONE) {
        MusicDisableBottomSheet(this)
    }
    private val maxVideoDurationPopup: PopupWindow by lazy(LazyThreadSafetyMode.NONE) {
        PopupWindow(context).apply {
            animationStyle = R.style.VideoDurationPopupAnimations
            contentView = AppCompatTextView(context).apply {
                setTextColor(getColor(R.color.white))
                if (!isInEditMode) typeface = ResourcesCompat.getFont(
                    context,
                    R.font.roboto_regular
                )
                textSize = 16f
                // Adds 4sp of extra line spacing, converted to pixels, with a multiplier of 1.
                setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4f, context.resources.displayMetrics), 1f)
                background = getDrawableAsNew(R.drawable.ic_music_duration_tooltip).apply {
                    // 179 of 255 gives the tooltip background about 70% opacity.
                    alpha = 179
                }
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // A transparent window background means only the tooltip drawable is visible.
            setBackgroundDrawable(ColorDrawable(getColor(R.color.transparent)))
        }
    }
    private val closeAlertDialog by lazy(LazyThreadSafetyMode.NONE) {
        cool.blaster.ui.widget.AlertDialog(requireContext(), animationController).apply {
            builder
                .setPositiveButton(cool.blaster.app.R.string.btn_quit) {
                    // Quitting is delegated to the activity's back handling.
                    requireActivity().onBackPressed()
                }
                .setNegativeButton(android.R.string.cancel)
        }
    }

    /**
     * Index 1 is TAB_MULTI_VIDEO.
     */
    var currentTabPosition = 1 //start with MultiPart
        private set(value) {
            logd(msg = "currentTabPosition: $value")
            field = value
        }
    private var videoIdeaName: String? = null
    private var videoIdeaId: Long = -1L

    /**
     * Uses one fixed file name in the cache directory, so each photo overwrites the previous one.
     * Construction throws if Application.context is null.
     */
    private val outputPhotoFile = File(Application.context!!.cacheDir, "tmpPhoto.jpg")

    /**
     * Restores the last chosen gradient, or 0 when none is saved.
     */
    private var currentGradientPosition = getIntPref(PREF_KEY_GRADIENT_SELECTED, 0)

    private val startRecordTimerRunnable = Runnable {
        // Clears the in-progress flag only if it is still set, so a repeated run leaves it false.
        startRecordTimer.isInProgress.compareAndSet(true, false)
        // The lookups are null-checked because findViewById returns null when the view is absent
        // from the layout.
        if (requireView().findViewById<LottieAnimationView>(cool.blaster.app.R.id.timerAnimationView) != null) {
            requireView().findViewById<LottieAnimationView>(cool.blaster.app.R.id.timerAnimationView).cancelAnimation()
            requireView().findViewById<View>(cool.blaster.app.R.id.timerAnimationView).visibility = View.GONE
        }
        if (requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton) != null) {
            requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).isEnabled = true
            // Sends a synthetic ACTION_DOWN at the button's center, so recording starts as if the
            // user pressed it when the countdown ends. The button is re-enabled first because tab
            // scrolling disables it.
            requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton).onTouchEvent(
                MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN,
                    requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).width / 2f, requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).height / 2f, 0))
            animationController.clear()
            animationController.alpha(requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton), 1f).setDuration(250).start()
        }
    }

    /**
     * This starts as the construction time until it is reassigned.
     */
    private var startVideoMergeTime: Long = ts()

    override fun onTabsScrolled(position: Int, nextPosition: Int, delta: Float) {
        logd(msg = "onTabsScrolled. Current position: $position; Next pos: $nextPosition; Delta: $delta")
        // The record button stays disabled while the tab strip is being scrolled.
        requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).isEnabled = false
    }

    override fun onTabsSelected(position: Int) {
        logd(msg = "onTabsSelected Current position: $position")
        currentTabPosition = position

        // When not resumed, the new position is only stored.
        if (isResumed) {
            updateCurrentRecyclerTabState(currentTabPosition, requireView().findViewById<CameraTabsRecycler>(cool.blaster.app.R.id.bottomTabsRecycler).inited)
        }
    }

    private fun initTabStates() {
        val hasCameraPermissions = hasPermission(context, Manifest.permission.CAMERA)
            && hasPermission(context, Manifest.permission.RECORD_AUDIO)
        // Storage permissions are checked only once camera and audio are granted. Without those,
        // media permission counts as missing.
        val hasMediaPermissions = if (hasCameraPermissions) {
            hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        } else false

        logd(msg = "initTabStates. Has media permissions: $hasMediaPermissions")

        interviewTabState = when {
            !hasMediaPermissions -> TabState.PERMISSIONS
            InterviewController.hasParts() -> TabState.DEFAULT
            else -> TabState.TUTORIAL
        }

        multiVideoTabState = when {
            !hasMediaPermissions -> TabState.PERMISSIONS
            else -> TabState.DEFAULT
        }

        // Live needs only camera and audio, not storage.
        liveTabState = when {
            !hasCameraPermissions -> TabState.PERMISSIONS
            !AccountManager.isCastingAvailable() -> TabState.DISABLED
            else -> TabState.DEFAULT
        }

        // A user with no video cards gets DISABLED even without camera permission, because this
        // check comes first.
        photoBioTabState = when {
            AccountManager.getVideoCardsCount() == 0 -> TabState.DISABLED
            !hasPermission(context, Manifest.permission.CAMERA) -> TabState.PERMISSIONS
            else -> TabState.DEFAULT
        }
    }

    enum class TabState {

        RECORDING,

        RECORDING_TIMER,

        TUTORIAL,

        PERMISSIONS,

        DISABLED,

        DEFAULT
    }
}
