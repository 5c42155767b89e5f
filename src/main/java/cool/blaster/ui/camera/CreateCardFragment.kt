/*
 * Runs the camera screen for creating a card, with four tabs (interview, multi-part video, live
 * stream, photo bio) that share one camera view, one record button and one set of overlay
 * controls. Each tab has its own TabState field. A tab switch from the bottom tab strip, a
 * permission result, a recording event or a button tap changes currentTabPosition or a state
 * field, then calls updateCurrentRecyclerTabState or a per-tab update method that shows, hides or
 * fades the shared views to match. Recording flows from the countdown runnable or a direct touch,
 * through the NewRecordButton callbacks, to the camera; saved parts go to InterviewController or
 * MultipartVideoController, and once they reach the duration limit or done is tapped they are
 * merged and EditorFragment opens. A Player follows the recorded length so the chosen track
 * resumes where the last part ended, and NotificationCenter observers keep the music title and
 * loading spinner current.
 */
package cool.blaster.ui.camera

import android.Manifest
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import cool.blaster.R
import cool.blaster.api.data.CameraError
import cool.blaster.api.data.CardData
import cool.blaster.api.data.Music
import cool.blaster.api.data.ReactionsData
import cool.blaster.api.data.Tag
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.app.Application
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
import cool.blaster.app.sendScreenName
import cool.blaster.ui.adapter.GradientsAdapter
import cool.blaster.ui.adapter.InterviewHelpPagerAdapter
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.gallery.GalleryFragment
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.widget.BlasterViewPager
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.EmojiKeyboard
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.GradientOvalView
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.InterviewProgressView
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.ZoomFrameLayout
import cool.blaster.ui.widget.bottom_sheet.ActionButton
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.MusicDisableBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.bottom_sheet.MusicSettingsBottomSheet
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.ui.widget.bottom_sheet.SheetItem
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.StartRecordTimer
import cool.blaster.util.TimeUtil
import cool.blaster.util.activity
import cool.blaster.util.animateGone
import cool.blaster.util.cancel
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.getDrawableAsNew
import cool.blaster.util.getIntPref
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.hasPermission
import cool.blaster.util.hideKeyboard
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.logEvent
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.openAppSettings
import cool.blaster.util.postUI
import cool.blaster.util.putIntPref
import cool.blaster.util.radius
import cool.blaster.util.rangeFloat
import cool.blaster.util.runOnDraw
import cool.blaster.util.scale
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setShadow
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import cool.blaster.util.ts
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
import cool.camera.BlasterFile
import cool.player.ExoPlayerHelper
import java.io.File
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.fragment_create_card.*
import kotlinx.android.synthetic.main.fragment_create_card.view.*
import kotlinx.coroutines.launch

/**
 * The fragment implements the callback interfaces of the camera, the record button, the tab strip,
 * the shake detector, the notification center and the music sheet. Every one of those components
 * reports back to this single object. Each callback turns its event into a change of
 * currentTabPosition or of one of the four tab-state fields, followed by a view refresh through
 * the matching update method.
 */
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
         * These indices follow the order of the items passed to bottomTabsRecycler.setItems in
         * onViewAvailable: interview, video, streams, photo bio. currentTabPosition, the when
         * branches throughout the class and CreateCardController.getVideoTabState all rely on this
         * numbering, so a reorder must change the constants and the setItems list together.
         */
        const val TAB_INTERVIEW = 0
        const val TAB_MULTI_VIDEO = 1
        const val TAB_LIVE = 2
        const val TAB_PHOTO = 3

        /**
         * These keys hold the same strings as the EXTRA_* constants below. A bundle written with
         * one set can therefore be read with the other. newInstance writes the literal strings,
         * and onViewAvailable reads them back through the EXTRA_* names.
         */
        const val TAG_KEY = "createCardFragment.tag"
        const val IDEA_ID_KEY = "createCardFragment.idea_id"
        const val IDEA_NAME_KEY = "createCardFragment.idea_name"
        const val OPENED_FROM_KEY = "createCardFragment.opened_from"
        const val PREF_KEY_TYPE_SELECTED = "createCardFragment.selected_type"
        /**
         * setGradient writes this same key as a literal string and colorIdSelected reads it. It
         * stores the zero-based index of the last chosen gradient in the gradients list.
         */
        const val PREF_KEY_GRADIENT_SELECTED = "createCardFragment.selected_last_gradient"

        const val DONE_BTN_ANIMATION_DELAY = 350L

        /**
         * buildInterviewAndOpenPreview and buildMultipartVideoAndOpenPreview both compare the
         * summed part duration against this value before merging. onStartVideoRecord uses the same
         * 3000 as a literal when it schedules multiVideoMinDurationRunnable.
         */
        const val MIN_VIDEO_DURATION = 3000L

        /**
         * This is the fade length for every tab-state animation. Each animated update disables the
         * record button and re-enables it in the animation's end callback, so the button stays
         * unusable for this long after a state change.
         */
        const val HIDE_CONTROLS_DURATION = 250L

        /**
         * onViewAvailable reads this key with containsKey first. An explicit value therefore
         * overrides the choice based on saved parts, even when the value equals the default tab.
         */
        const val EXTRA_OPENED_FROM = "createCardFragment.opened_from"
        const val EXTRA_IDEA_ID = "createCardFragment.idea_id"
        const val EXTRA_IDEA_NAME = "createCardFragment.idea_name"
        const val EXTRA_TAG = "createCardFragment.tag"

        /**
         * Builds the argument bundle for a new fragment. The idea id and name are stored only as a
         * pair, and only when the id is positive and the name is present. For example, ideaId = 5
         * with ideaName = null stores neither, so onViewAvailable later reads -1 and null. The
         * hashtag is stored as a parcelable when given, and onViewAvailable reads it from
         * EXTRA_TAG. The opened-from tab is always written, so a fragment built here always opens
         * on an explicit tab.
         */
        fun newInstance(
                openedFrom: Int = TAB_MULTI_VIDEO,
                ideaId: Long = -1,
                ideaName: String? = null,
                hashtag: Tag? = null
        ): CreateCardFragment {
            val args =
                    Bundle(3).apply {
                        putInt("createCardFragment.opened_from", openedFrom)
                        if (ideaId > 0 && ideaName != null) {
                            putLong("createCardFragment.idea_id", ideaId)
                            putString("createCardFragment.idea_name", ideaName)
                        }
                        hashtag?.let { putParcelable("createCardFragment.tag", it) }
                    }
            return CreateCardFragment().apply { arguments = args }
        }

        /**
         * Returns the stored gradient index plus one, so a pref that was never written yields 1.
         * The +1 matches the 1 + currentGradientPosition stored as CardData color in
         * onCaptureImage and the position + 1 passed to GradientHelper.getGradient60.
         */
        val colorIdSelected: Int
            get() {
                return getIntPref("createCardFragment.selected_last_gradient", 0) + 1
            }
    }

    /**
     * Plays the selected track of the current tab during recording. setMusic and onStartRecord
     * prepare it, onEndRecord and changeLastFragment pause it, and onDestroyView releases it.
     * seekToMusic keeps its position equal to the length already recorded on the tab.
     */
    private val musicPlayer = Player()

    /**
     * This value comes from the EXTRA_TAG argument. It is passed through unchanged to every
     * GalleryFragment and EditorFragment opened from this screen.
     */
    private var hashtag: Tag? = null

    /**
     * This flag is set when done is tapped while a multi-video part is still recording. The tap
     * only ends the recording, and onVideoSaved then merges the parts after the last one is stored
     * and clears the flag. Both merge paths in onVideoSaved reset the flag to false, so one save
     * never triggers two merges.
     */
    private var completeMultipartVideo: Boolean = false

    /**
     * One animator is shared by all tab update methods. Each method calls clear() before queueing
     * new alpha targets, so a later state change replaces an unfinished fade. onClick asks
     * isContainsViews whether a tapped view is still being animated and ignores the tap if it is.
     */
    val animationController = AnimationController.newInstance()

    /**
     * Each tab keeps its own state, so switching tabs shows that tab as it was left. initTabStates
     * overwrites all four fields from the current permissions, while recording, timer and button
     * events change only the field of the active tab.
     */
    private var interviewTabState: TabState = TabState.DEFAULT
    private var multiVideoTabState: TabState = TabState.DEFAULT
    private var liveTabState: TabState = TabState.DEFAULT
    private var photoBioTabState: TabState = TabState.DEFAULT

    /**
     * The countdown choice is replaced by the timer sheet in onTimerClicked. Its isInProgress flag
     * is set by startRecordingTimer and cleared either by startRecordTimerRunnable when the
     * countdown ends or by cancelTimer when it is cut short.
     */
    private var startRecordTimer: StartRecordTimer = StartRecordTimer.ThreeSeconds

    /**
     * Posted when a multi-video part starts recording; fires once the parts reach the minimum
     * duration.
     */
    private val multiVideoMinDurationRunnable = MultiVideoMinDurationRunnable(this)

    /**
     * The tab states are computed while the fragment is constructed, before any view exists, so
     * the first updateCurrentRecyclerTabState call in onViewAvailable already finds them set.
     */
    init {
        initTabStates()
    }

    /**
     * The camera view is created in onViewAvailable and inserted at index 0 of zoomLayout, below
     * that layout's other children. changeLastFragment, updateCurrentRecyclerTabState and the
     * gallery buttons resume or pause it, and onDestroyView destroys it. The merge methods
     * dereference it with !!, so they must run only after onViewAvailable.
     */
    var camera: BlasterCameraView? = null

    /**
     * setHorizontalManager on the gradients list supplies this manager. setGradient uses it to
     * look up oval views by adapter position; a position without a laid-out view gives null, and
     * the safe calls there skip it.
     */
    private var gradientsLayoutManager: RecyclerView.LayoutManager? = null

    /**
     * This is the backing field of musicBottomSheet. onPause checks it directly so that asking
     * whether the sheet is showing does not build a sheet that was never opened.
     */
    private var _musicBottomSheet: MusicListBottomSheet? = null
    // Built once, on first access. currentTabPosition is taken at that moment, and later tab
    // changes do not reach this instance. Dismissing the sheet runs MusicBottomSheetDismissListener.
    private val musicBottomSheet: MusicListBottomSheet
        get() {
            if (_musicBottomSheet == null) {
                _musicBottomSheet = MusicListBottomSheet(
                    context,
                    this,
                    currentTabPosition
                ).apply {
                    setOnDismissListener(MusicBottomSheetDismissListener(this, this@CreateCardFragment))
                }
            }
            // The !! holds because the branch above assigns the field whenever it is null.
            return _musicBottomSheet!!
        }
    /**
     * The settings sheet is built on the first soundBtn tap made while the tab has music. NONE
     * mode uses no locking, and every access in this class comes from click handlers.
     */
    private val musicSettingsBottomSheet by lazy(LazyThreadSafetyMode.NONE) {
        MusicSettingsBottomSheetProvider(this)()
    }
    internal val disableMusicBottomSheet: MusicDisableBottomSheet by lazy(LazyThreadSafetyMode.NONE) {
        MusicDisableBottomSheet(this)
    }
    /**
     * A tooltip popup built on first use. showMaxVideoDurationPopup fills in its text on each
     * call. The currentTabPosition setter, the start of recording, opening the gallery or ideas,
     * leaving for the editor and onDestroyView all dismiss it. Because the setter dismisses it,
     * the first tab assignment in onViewAvailable already creates it.
     */
    internal val maxVideoDurationPopup: PopupWindow by lazy(LazyThreadSafetyMode.NONE) {
        PopupWindow(context).apply {
            animationStyle = R.style.VideoDurationPopupAnimations
            contentView = AppCompatTextView(context).apply {
                setTextColor(getColor(R.color.white))
                // The font is loaded only when the view is not running inside the layout editor.
                if (!isInEditMode) typeface = ResourcesCompat.getFont(
                    context,
                    R.font.roboto_regular
                )
                textSize = 16f
                // Adds 4sp of extra line spacing, converted to pixels with the device metrics, and
                // keeps a multiplier of 1.
                setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4f, context.resources.displayMetrics), 1f)
                background = getDrawableAsNew(R.drawable.ic_music_duration_tooltip).apply {
                    alpha = 179
                }
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // A transparent window background leaves the tooltip drawable on the text view as the
            // only visible shape.
            setBackgroundDrawable(ColorDrawable(getColor(R.color.transparent)))
        }
    }
    /**
     * This dialog is shown only by onBackPressed, and only when recorded parts exist. The lazy
     * initializer is a CloseAlertDialogBuilder instance called as a function with this fragment.
     */
    private val closeAlertDialog by lazy(LazyThreadSafetyMode.NONE, CloseAlertDialogBuilder(this))

    /**
     * The tab position starts on the multi-video tab. Its setter logs every assignment but reports
     * camera_tab_switch only when the value actually changes. It then pushes the new tab to the
     * record button through a safe call, because the view may not exist yet, and dismisses the
     * duration tooltip. The setter is private, so the tab changes only from this class.
     */
    var currentTabPosition = TAB_MULTI_VIDEO //start with MultiPart
        private set(value) {
            logd(msg = "currentTabPosition: $value")
            if (field != value) {
                logEvent("camera_tab_switch", mapOf("from" to CreateCardController.getVideoTabNameById(field), "to" to CreateCardController.getVideoTabNameById(value)))
            }
            field = value
            recordButton?.currentCreateCardTab = field
            maxVideoDurationPopup.dismiss()
        }
    /**
     * onViewAvailable fills this value and videoIdeaId from the arguments. A value of -1 or null
     * means the screen was opened without an idea.
     */
    private var videoIdeaName: String? = null
    private var videoIdeaId: Long = -1L

    /**
     * Every photo capture writes to this fixed file in the cache directory, replacing the previous
     * photo. Building the field needs Application.context to be non-null when the fragment is
     * constructed.
     */
    private val outputPhotoFile = File(Application.context!!.cacheDir, "tmpPhoto.jpg")

    /**
     * Zero-based index of the selected gradient, restored from the pref. setGradient updates it
     * together with the pref.
     */
    private var currentGradientPosition = getIntPref(PREF_KEY_GRADIENT_SELECTED, 0)

    /**
     * Runs when the countdown delay posted by startRecordingTimer ends. It clears the in-progress
     * flag so a later cancelTimer reports no interruption, hides the countdown animation,
     * re-enables the record button that startRecordingTimer disabled and hid, and sends the button
     * a synthetic ACTION_DOWN at its center, which the button handles as a touch that starts
     * recording. The shared animator is then cleared and the button fades back to full opacity.
     * Each view is null-checked first, so a missing view only skips its own step.
     */
    private val startRecordTimerRunnable = Runnable {
        startRecordTimer.isInProgress.compareAndSet(true, false)
        if (requireView().findViewById<LottieAnimationView>(cool.blaster.app.R.id.timerAnimationView) != null) {
            requireView().findViewById<LottieAnimationView>(cool.blaster.app.R.id.timerAnimationView).cancelAnimation()
            requireView().findViewById<View>(cool.blaster.app.R.id.timerAnimationView).visibility = View.GONE
        }
        if (requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton) != null) {
            requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).isEnabled = true
            requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton).onTouchEvent(
                MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN,
                    requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).width / 2f, requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).height / 2f, 0))
            animationController.clear()
            animationController.alpha(requireView().findViewById<NewRecordButton>(cool.blaster.app.R.id.recordButton), 1f).setDuration(250).start()
        }
    }

    /**
     * onEndRecord resets this value. The merge callbacks log (ts() - startVideoMergeTime) / 1000f
     * as the merge duration, so the reported figure covers the time from the end of the last
     * recording to the end of the merge.
     */
    private var startVideoMergeTime: Long = ts()

    /**
     * The record button is disabled as soon as the tab strip is dragged, so a touch during a swipe
     * cannot start a recording. The tab update methods re-enable it, either at once or in their
     * animation end callbacks.
     */
    override fun onTabsScrolled(position: Int, nextPosition: Int, delta: Float) {
        logd(msg = "onTabsScrolled. Current position: $position; Next pos: $nextPosition; Delta: $delta")
        requireView().findViewById<View>(cool.blaster.app.R.id.recordButton).isEnabled = false
    }

    /**
     * The tab index is always stored, but the views are refreshed only while the fragment is
     * resumed. The animate flag is the strip's inited value, so a selection made while the strip
     * is still being set up is applied without a fade.
     */
    override fun onTabsSelected(position: Int) {
        logd(msg = "onTabsSelected Current position: $position")
        currentTabPosition = position

        if (isResumed) {
            updateCurrentRecyclerTabState(currentTabPosition, requireView().findViewById<CameraTabsRecycler>(cool.blaster.app.R.id.bottomTabsRecycler).inited)
        }
    }

    /**
     * Storage permissions count only when camera and audio are both granted. With camera granted
     * but audio denied, for example, hasMediaPermissions is false, so interview and multi-video
     * get PERMISSIONS and live also gets PERMISSIONS. For photo bio the order of checks matters:
     * an account with zero video cards gets DISABLED even when the camera permission is missing.
     * The interview tab gets TUTORIAL when permissions are complete and no interview parts exist.
     */
    private fun initTabStates() {
        val hasCameraPermissions = hasPermission(context, Manifest.permission.CAMERA)
            && hasPermission(context, Manifest.permission.RECORD_AUDIO)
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

        liveTabState = when {
            !hasCameraPermissions -> TabState.PERMISSIONS
            !AccountManager.isCastingAvailable -> TabState.DISABLED
            else -> TabState.DEFAULT
        }

        photoBioTabState = when {
            AccountManager.getVideoCardsCount() == 0 -> TabState.DISABLED
            !hasPermission(context, Manifest.permission.CAMERA) -> TabState.PERMISSIONS
            else -> TabState.DEFAULT
        }
    }

    /**
     * RECORDING_TIMER covers the countdown before recording, and TUTORIAL is only assigned to the
     * interview tab. DISABLED is only assigned to live and photo bio, from account checks in
     * initTabStates. The interview and multi-video update methods handle RECORDING and
     * RECORDING_TIMER with the same branch.
     */
    enum class TabState {

        RECORDING,

        RECORDING_TIMER,

        TUTORIAL,

        PERMISSIONS,

        DISABLED,

        DEFAULT
    }

    /**
     * Sets the screen up in order. It releases other players, makes the window resize for the
     * keyboard, handles insets, picks the tab, reads the arguments, creates the camera, wires
     * click listeners, the intro pager and the gradient list, registers observers, loads the music
     * and slideshow lists, applies the first tab state and then fills the tab strip. The first
     * state update must come after the camera exists, because updateCurrentRecyclerTabState may
     * resume it.
     */
    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        ExoPlayerHelper.hardReleaseAllExceptTheLatest()
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        requireView().findViewById<ConstraintLayout>(R.id.content)
            .doOnApplyWindowInsets { _: View, initialPadding: Rect ->

                val content = requireView().findViewById<ConstraintLayout>(R.id.content)
                // The new bottom padding adds the bottom system inset to the padding captured
                // before any insets were applied, so repeated inset passes replace the value
                // instead of stacking onto it.
                val bottomPadding = initialPadding.bottom + systemWindowInsetBottom
                content.setPadding(
                    content.paddingLeft,
                    content.paddingTop,
                    content.paddingRight,
                    bottomPadding
                )

                val btn = requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                with(requireView().findViewById<AppCompatButton>(R.id.ctaBtn).layoutParams as MarginLayoutParams) {
                    // The call-to-action button sits 16 dp above the bottom while the keyboard is
                    // shown and 60 dp otherwise. The margin is recomputed on every inset pass,
                    // which happens when the keyboard opens or closes under
                    // SOFT_INPUT_ADJUST_RESIZE.
                    bottomMargin = dp(if (isKeyboardShowed) 16 else 60)
                    btn.layoutParams = this
                }
            }

        // Without an explicit tab, the interview tab opens when it already has recorded parts
        if (arguments != null && arguments!!.containsKey(EXTRA_OPENED_FROM)) {
            // getInt falls back to TAB_MULTI_VIDEO only if the stored value is not an int;
            // newInstance always stores an int. When no key is present,
            // MultipartVideoController.hasParts() leads to the same TAB_MULTI_VIDEO as having no
            // parts at all.
            currentTabPosition = arguments!!.getInt(EXTRA_OPENED_FROM, TAB_MULTI_VIDEO)
        } else {
            currentTabPosition = (
                if (InterviewController.hasParts()) {
                    TAB_INTERVIEW
                } else if (MultipartVideoController.hasParts()) {
                    TAB_MULTI_VIDEO
                } else {
                    TAB_MULTI_VIDEO
                }
            )
        }
        // The idea id and name keep -1 and null when newInstance did not store them. getParcelable
        // gives null when no hashtag was passed.
        if (arguments != null) {
            videoIdeaId = arguments!!.getLong(EXTRA_IDEA_ID, -1)
            videoIdeaName = arguments!!.getString(EXTRA_IDEA_NAME, null)
            hashtag = arguments!!.getParcelable(EXTRA_TAG)
        }

        // The camera view receives this fragment as its listener, so onVideoSaved and onVideoError
        // arrive here.
        camera = BlasterCameraView(context, this)

        // Rounds the preview corners by 10 dp.
        camera?.radius(dpF(10))
        requireView().findViewById<ZoomFrameLayout>(R.id.zoomLayout)
            .addView(camera, 0, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Top padding of the status bar height keeps the main frame below the status bar.
        requireView().findViewById<CoordinatorLayout>(R.id.mainFrame)
            .setPadding(0, getStatusBarHeight(), 0, 0)
        // The record button reports onStartVideoRecord, onStartRecord, onEndRecord,
        // onFinishVideoRecord and onCaptureImage to this fragment.
        requireView().findViewById<NewRecordButton>(R.id.recordButton).callback = this

        // soundBtn starts hidden. The DEFAULT branches of the interview and multi-video update
        // methods show it again.
        requireView().findViewById<FrameLayout>(R.id.soundBtn).also {
            it.visibility = GONE
            it.setOnClickListenerWithLock(this)
        }

        requireView().findViewById<ImageView>(R.id.closeBtn)
            .setOnClickListenerWithLock(this)


        requireView().findViewById<ImageView>(R.id.flashBtn).also {
            it.visibility = GONE
        }



        // Some controls use setOnClickListenerWithLock and others plain setOnClickListener, but
        // every one of them ends up in onClick below, which branches on the view id.
        requireView().findViewById<AppCompatButton>(R.id.ctaBtn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.actionBtnLeft).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.actionBtnLeftDescription).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.actionBtnRight).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.actionBtnRightDescription).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.removeBtn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.doneBtn)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<ImageView>(R.id.cameraSwitch)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<ImageView>(R.id.timerSwitch)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.cameraAccess)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.microphoneAccess)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.galleryAccess)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.openGallery)
            .setOnClickListenerWithLock(this)
        requireView().findViewById<AppCompatButton>(R.id.cameraPhotoAccess)
            .setOnClickListenerWithLock(this)
        initInterviewIntroPager()

        // The gradient list is a horizontal list of GradientOvalView items. A tap on the selected
        // item does nothing; a tap on any other item calls setGradient with animation.
        requireView().findViewById<RecyclerListView>(R.id.gradients).also {
            gradientsLayoutManager = it.setHorizontalManager()
            it.adapter = GradientsAdapter()
            it.setOnItemClickListener(object : RecyclerListView.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    if (currentGradientPosition != position) {
                        setGradient(position, true)
                    }
                }
            })
        }

        // Marks the restored gradient without animation. setGradient defers the work until the
        // list has been drawn, when its item views exist.
        setGradient(currentGradientPosition, false)

        // These three observers must stay paired with the removeObserver calls in onDestroyView;
        // otherwise notifications would reach a fragment without a view.
        NotificationCenter.run {
            addObserver(this@CreateCardFragment, NotificationCenter.trackStartDownloading)
            addObserver(this@CreateCardFragment, NotificationCenter.trackStateNotify)
            addObserver(this@CreateCardFragment, NotificationCenter.songsListNotify)
        }
        // Without an avatar URL, the avatar is hidden and the stream name field gets a 16 dp start
        // margin and left padding so it does not sit in the empty avatar space.
        if (AccountManager.user.avatarUrl.isNullOrEmpty()) {
            requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar).visibility = GONE
            requireView().findViewById<EditText>(R.id.streamName)
                .also {
                    with(it.layoutParams as MarginLayoutParams) {
                        it.layoutParams =
                            this.also { layoutParams -> layoutParams.marginStart = dp(16) }
                    }
                    it.setPadding(dp(16), it.paddingTop, it.paddingRight, it.paddingBottom)
                }
        } else {
            requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar)
                .setImageURI(AccountManager.user.avatarUrl)
        }
        // The description input is linked to the emoji button and the emoji keyboard. Both are
        // hidden here, and no tab update method in this class shows them.
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription)
            .setShowEmojiButton(requireView().findViewById(R.id.showEmojiKeyboard))
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription)
            .emojiKeyboard = requireView().findViewById(R.id.emojiKeyboard)

        requireView().findViewById<EmojiKeyboard>(R.id.emojiKeyboard).visibility = GONE
        requireView().findViewById<ImageView>(R.id.showEmojiKeyboard).visibility = GONE

        sendScreenName("Create Card")

        // Music and slideshow lists load in the background. When the songs list arrives,
        // didReceivedNotification replaces a placeholder interview track.
        with(MusicController) {
            loadMelodies()
            loadSongs()
        }
        CreateCardController.loadSlideshows()

        // The first state update runs without animation, before the tab strip has items, so the
        // views already match the chosen tab when the screen first appears.
        updateCurrentRecyclerTabState(currentTabPosition, false)

        // The order of these four labels must match TAB_INTERVIEW through TAB_PHOTO, since
        // selected positions are used directly as tab indices.
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler)
            .setItems(
                listOf(
                    CameraTabsRecycler.Item(getString(R.string.camera_tab_interview)),
                    CameraTabsRecycler.Item(getString(R.string.camera_tab_video)),
                    CameraTabsRecycler.Item(getString(R.string.camera_tab_streams)),
                    CameraTabsRecycler.Item(getString(R.string.camera_tab_photobio))
                ),
                currentTabPosition
            )

        // After the first draw, the strip scrolls to the chosen tab, and only then is this
        // fragment added as a scroll listener. Callbacks from that initial programmatic scroll, if
        // the strip delivers them at once, therefore do not reach onTabsScrolled or
        // onTabsSelected.
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).runOnDraw {
            requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler)
                .setPosition(currentTabPosition, true)
            requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler)
                .addScrollListener(this)
        }

        // Every label that lies over the camera preview gets the same shadow: radius 10, no
        // horizontal offset, 1 dp down, in the black50 color.
        getColor(R.color.black50).also { color ->
            dpF(1).also {
                requireView().findViewById<TextView>(R.id.cameraSwitchTextView)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.timerSwitchText)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.actionBtnLeftDescription)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.actionBtnRightDescription)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.timeLeft)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.soundName)
                    .setShadow(10f, 0f, it, color)
                requireView().findViewById<TextView>(R.id.currentIdea)
                    .setShadow(10f, 0f, it, color)
            }
        }

    }

    /**
     * cancelTimer returns true only when a countdown was actually running. Only in that case is
     * the interview or multi-video state returned to DEFAULT and redrawn without animation; the
     * countdown animation is hidden in every case. Live and photo bio never enter the timer state,
     * so nothing more is done for them.
     */
    private fun cancelTimerAndAnimation() {
        val cancel = cancelTimer()

        requireView().findViewById<LottieAnimationView>(R.id.timerAnimationView).also {
            it.cancelAnimation()
            it.visibility = GONE
        }

        if (cancel) {
            when (currentTabPosition) {
                TAB_INTERVIEW -> {
                    interviewTabState = TabState.DEFAULT
                    updateInterviewState(false)
                }
                TAB_MULTI_VIDEO -> {
                    multiVideoTabState = TabState.DEFAULT
                    updateMultiVideoTabState(false)
                }
            }
        }
    }

    /**
     * Restores the music icon and the 10/7/15/7 dp padding that showTrackLoading replaced with no
     * icon and a 37 dp start padding for the spinner. With animation, the spinner fades out only
     * if it is visible; otherwise it is hidden at once.
     */
    internal fun hideTrackLoading(animated: Boolean) {

        requireView().findViewById<TextView>(R.id.soundName).run {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_camera_music,
                0,
                0,
                0
            )
            setPadding(
                this@CreateCardFragment.dp(10),
                this@CreateCardFragment.dp(7),
                this@CreateCardFragment.dp(15),
                this@CreateCardFragment.dp(7)
            )
        }

        if (animated) {
            val progressBar: ProgressBar =
                requireView().findViewById(R.id.musicLoadingProgress)!!
            if (progressBar.visibility == VISIBLE) {
                progressBar.animateGone()
            }
        } else {
            requireView().findViewById<ProgressBar>(R.id.musicLoadingProgress).visibility = GONE
        }
    }

    /**
     * The interview and multi-video update methods call this for their PERMISSIONS state. It sets
     * every shared control's visibility directly, without animation, and leaves only the close
     * button, the gray overlay, the video permission panel, the gallery button and a scrollable
     * tab strip, so the user can grant access, open the gallery or move to another tab.
     * initPermissionAll refreshes the grant buttons before the panel is shown.
     */
    private fun permissionsState() {
        requireView().findViewById<TextView>(R.id.videoPermissionsTitleTextView).setText(
            if (currentTabPosition != TAB_LIVE)
                cool.blaster.R.string.camera_access_required_video
            else
                cool.blaster.R.string.camera_access_required_streams)
        initPermissionAll()
        requireView().findViewById<LinearLayout>(R.id.videoPermissions).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.GONE
        requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility =
            if (currentTabPosition != TAB_LIVE) View.VISIBLE else View.GONE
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
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).scrollable = true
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

    /**
     * A previous countdown is cancelled first so its posted runnable cannot fire twice. If the
     * tab's track is still downloading, the method only shows a toast, starts the download and
     * returns, and the user has to start the timer again. Otherwise it locks the tab strip, moves
     * the tab to RECORDING_TIMER, disables and hides the record button, marks the countdown as
     * running, posts startRecordTimerRunnable after the timer's delay and plays the timer sound
     * and animation.
     */
    private fun startRecordingTimer() {
        cancelTimer()

        val music = CreateCardController.getVideoTabState(currentTabPosition).music

        if (music != null && !music.isDownloaded) {
            toast(cool.blaster.R.string.toast_music_downloading)
            MusicController.downloadTrack(music)
            return
        }

        if (maxVideoDurationPopup.isShowing) maxVideoDurationPopup.dismiss()

        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).scrollable = false
        if (currentTabPosition == TAB_INTERVIEW) {
            interviewTabState = TabState.RECORDING_TIMER
            updateInterviewState(false)
        } else if (currentTabPosition == TAB_MULTI_VIDEO) {
            multiVideoTabState = TabState.RECORDING_TIMER
            updateMultiVideoTabState(false)
        }
        requireView().findViewById<NewRecordButton>(R.id.recordButton).setEnabled(false)
        requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.GONE

        startRecordTimer.isInProgress.compareAndSet(false, true)
        postUI(startRecordTimerRunnable, startRecordTimer.delayMs)
        SoundPlay.playCameraTimerSound(startRecordTimer)

        requireView().findViewById<LottieAnimationView>(R.id.timerAnimationView).apply {
            setAnimation(startRecordTimer.lottieAnimationName)
            visibility = View.VISIBLE
            playAnimation()
        }
    }

    /**
     * Only the interview and live tabs set the button here; on other tabs it keeps whatever state
     * it had. On live, the start-stream button appears only when camera and audio are both
     * granted. A dp(11) start and dp(37) end padding are applied together with the icon.
     */
    private fun updateCtaBtnState() {
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setText(cool.blaster.R.string.interview_btn)
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(cool.blaster.R.drawable.ic_profile_create_video, 0, 0, 0)
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                        .setPadding(dp(11), 0, dp(37), 0)
            }
            TAB_LIVE -> {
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

    // Shows, hides or animates the camera screen views for the current interview tab state.
    private fun updateInterviewState(animate: Boolean) {
        // The synthetic lookup is null when the layout lacks this view, and the method then stops
        // before touching any other view.
        requireView().interviewProgressView ?: run {
            logd(message = "Can't update multi video tab state. Reason: View is null")
            return
        }
        // The progress view is pointed at controller 0 here; updateMultiVideoTabState passes 1 for
        // the multi-video parts.
        requireView().interviewProgressView.setVideoPartsController(0)

        // The photo panel is always hidden. The video panel and gallery button are hidden unless
        // the state is PERMISSIONS, in which case permissionsState shows them and the title is set
        // to the video text.
        requireView().photoPermissions.visibility = View.GONE
        if (interviewTabState != TabState.PERMISSIONS) {
            requireView().videoPermissions.visibility = View.GONE
            requireView().openGallery.visibility = View.GONE
        } else {
            requireView().videoPermissionsTitleTextView.setText(R.string.camera_access_required_video)
        }

        when (interviewTabState) {
            // TUTORIAL shows the intro pager, its dots and the call-to-action over a gray overlay
            // and keeps the tab strip scrollable. The record button is disabled while the fade
            // runs and re-enabled in its end callback; the non-animated branch sets all
            // visibilities in one pass.
            TabState.TUTORIAL -> {
                requireView().bottomTabsRecycler.scrollable = true

                requireView().interviewTitle.setText(R.string.camera_tab_interview)
                updateCtaBtnState()
                requireView().overlayColor.setBackgroundResource(R.color.gray_mmm_80)
                requireView().recordButton.isEnabled = false
                if (animate) {
                    animationController.clear()
                    animationController
                        .alpha(requireView().overlayColor, 1f)
                        .alpha(requireView().closeBtn, 1f)
                        .alpha(requireView().soundBtn, 0f)
                        .alpha(requireView().cameraSwitch, 0f)
                        .alpha(requireView().cameraSwitchTextView, 0f)
                        .alpha(requireView().timerSwitch, 0f)
                        .alpha(requireView().timerSwitchText, 0f)
                        .alpha(requireView().currentIdea, 0f)
                        .alpha(requireView().interviewTitle, 1f)
                        .alpha(requireView().interviewDescription, 1f)
                        .alpha(requireView().interviewHelpPager, 1f)
                        .alpha(requireView().interviewPagerDots, 1f)
                        .alpha(requireView().streamName, 0f)
                        .alpha(requireView().streamAvatar, 0f)
                        .alpha(requireView().ctaBtn, 1f)
                        .alpha(requireView().cardDescription, 0f)
                        .alpha(requireView().gradients, 0f)
                        .alpha(requireView().actionBtnLeft, 0f)
                        .alpha(requireView().actionBtnLeftDescription, 0f)
                        .alpha(requireView().recordButton, 0f)
                        .alpha(requireView().actionBtnRight, 0f)
                        .alpha(requireView().actionBtnRightDescription, 0f)
                        .alpha(requireView().removeBtn, 0f)
                        .alpha(requireView().doneBtn, 0f)
                        .alpha(requireView().timeLeft, 0f)
                        .alpha(requireView().interviewProgressView, 0f)
                        .alpha(requireView().bottomTabsRecycler, 1f)
                        .setDuration(HIDE_CONTROLS_DURATION)
                        .start {
                            requireView().recordButton?.isEnabled = true
                        }
                } else {
                    requireView().recordButton.isEnabled = true
                    requireView().overlayColor.visibility = View.VISIBLE
                    requireView().closeBtn.visibility = View.VISIBLE
                    requireView().soundBtn.visibility = View.GONE
                    requireView().cameraSwitch.visibility = View.GONE
                    requireView().cameraSwitchTextView.visibility = View.GONE
                    requireView().timerSwitch.visibility = View.GONE
                    requireView().timerSwitchText.visibility = View.GONE
                    requireView().currentIdea.visibility = View.GONE
                    requireView().interviewTitle.visibility = View.VISIBLE
                    requireView().interviewDescription.visibility = View.VISIBLE
                    requireView().interviewHelpPager.visibility = View.VISIBLE
                    requireView().interviewPagerDots.visibility = View.VISIBLE
                    requireView().streamName.visibility = View.GONE
                    requireView().streamAvatar.visibility = View.GONE
                    requireView().cardDescription.visibility = View.GONE
                    requireView().gradients.visibility = View.GONE
                    requireView().actionBtnLeft.visibility = View.GONE
                    requireView().actionBtnLeftDescription.visibility = View.GONE
                    requireView().recordButton.visibility = View.GONE
                    requireView().actionBtnRight.visibility = View.GONE
                    requireView().actionBtnRightDescription.visibility = View.GONE
                    requireView().removeBtn.visibility = View.GONE
                    requireView().doneBtn.visibility = View.GONE
                    requireView().timeLeft.visibility = View.GONE
                    requireView().interviewProgressView.visibility = View.GONE
                    requireView().bottomTabsRecycler.visibility = View.VISIBLE
                    requireView().ctaBtn.visibility = View.VISIBLE
                }
            }

            // During recording and countdown only the current question and the record button stay,
            // and the tab strip is hidden and locked so the tab cannot change mid-recording.
            TabState.RECORDING, TabState.RECORDING_TIMER -> {
                requireView().bottomTabsRecycler.scrollable = false
                if (animate) {
                    requireView().recordButton.isEnabled = false

                    animationController.clear()
                    animationController
                        .alpha(requireView().closeBtn, 0f)
                        .alpha(requireView().soundBtn, 0f)
                        .alpha(requireView().cameraSwitch, 0f)
                        .alpha(requireView().cameraSwitchTextView, 0f)
                        .alpha(requireView().timerSwitch, 0f)
                        .alpha(requireView().timerSwitchText, 0f)
                        .alpha(requireView().currentIdea, 1f)
                        .alpha(requireView().actionBtnLeft, 0f)
                        .alpha(requireView().actionBtnLeftDescription, 0f)
                        .alpha(requireView().recordButton, 1f)
                        .alpha(requireView().actionBtnRight, 0f)
                        .alpha(requireView().actionBtnRightDescription, 0f)
                        .alpha(requireView().removeBtn, 0f)
                        .alpha(requireView().doneBtn, 0f)
                        .alpha(requireView().timeLeft, 0f)
                        .alpha(requireView().interviewProgressView, 0f)
                        .alpha(requireView().bottomTabsRecycler, 0f)
                        .setDuration(HIDE_CONTROLS_DURATION)
                        .start {
                            requireView().recordButton.isEnabled = true
                        }
                } else {
                    requireView().recordButton.isEnabled = true
                    requireView().closeBtn.visibility = View.GONE
                    requireView().soundBtn.visibility = View.GONE
                    requireView().cameraSwitch.visibility = View.GONE
                    requireView().cameraSwitchTextView.visibility = View.GONE
                    requireView().timerSwitch.visibility = View.GONE
                    requireView().timerSwitchText.visibility = View.GONE
                    requireView().currentIdea.visibility = View.VISIBLE
                    requireView().actionBtnLeft.visibility = View.GONE
                    requireView().actionBtnLeftDescription.visibility = View.GONE
                    requireView().recordButton.visibility = View.VISIBLE
                    requireView().actionBtnRight.visibility = View.GONE
                    requireView().actionBtnRightDescription.visibility = View.GONE
                    requireView().removeBtn.visibility = View.GONE
                    requireView().doneBtn.visibility = View.GONE
                    requireView().timeLeft.visibility = View.GONE
                    requireView().interviewProgressView.visibility = View.GONE
                    requireView().bottomTabsRecycler.visibility = View.GONE
                }
            }

            // DEFAULT shows the current question with a shuffle button on the left. Without parts,
            // the right button is the tutorial button and the tab strip stays scrollable. With
            // parts, remove, done, the time counter and the progress bar replace them, and the
            // strip is hidden and locked, so recorded parts cannot be left behind by switching
            // tabs.
            TabState.DEFAULT -> {
                updateMusicTitle()
                requireView().currentIdea.setText(IdeasController.currentInterviewQuestion)
                requireView().actionBtnLeft.setImageResource(R.drawable.ic_camera_shuffle)
                requireView().actionBtnLeftDescription.setText(R.string.interview_question)

                if (animate) {
                    requireView().recordButton.isEnabled = false

                    animationController.clear()
                    animationController
                        .alpha(requireView().closeBtn, 1f)
                        .alpha(requireView().overlayColor, 0f)
                        .alpha(requireView().soundBtn, 1f)
                        .alpha(requireView().interviewTitle, 0f)
                        .alpha(requireView().interviewDescription, 0f)
                        .alpha(requireView().interviewHelpPager, 0f)
                        .alpha(requireView().interviewPagerDots, 0f)
                        .alpha(requireView().streamName, 0f)
                        .alpha(requireView().streamAvatar, 0f)
                        .alpha(requireView().ctaBtn, 0f)
                        .alpha(requireView().cameraSwitch, 1f)
                        .alpha(requireView().cameraSwitchTextView, 1f)
                        .alpha(requireView().timerSwitch, 1f)
                        .alpha(requireView().timerSwitchText, 1f)
                        .alpha(requireView().currentIdea, 1f)
                        .alpha(requireView().cardDescription, 0f)
                        .alpha(requireView().gradients, 0f)
                        .alpha(requireView().actionBtnLeft, 1f)
                        .alpha(requireView().actionBtnLeftDescription, 1f)
                        .alpha(requireView().recordButton, 1f)
                        .setDuration(HIDE_CONTROLS_DURATION)

                    // The parts-dependent targets are queued after setDuration and before start,
                    // so they run in the same 250 ms fade as the common targets above.
                    if (InterviewController.interview.parts.isEmpty()) {
                        requireView().actionBtnRight.setImageResource(R.drawable.ic_camera_what)
                        requireView().actionBtnRightDescription.setText(R.string.camera_what)
                        requireView().bottomTabsRecycler.scrollable = true
                        animationController
                            .alpha(requireView().removeBtn, 0f)
                            .alpha(requireView().doneBtn, 0f)
                            .alpha(requireView().actionBtnRight, 1f)
                            .alpha(requireView().actionBtnRightDescription, 1f)
                            .alpha(requireView().timeLeft, 0f)
                            .alpha(requireView().interviewProgressView, 0f)
                            .alpha(requireView().bottomTabsRecycler, 1f)
                    } else {
                        requireView().bottomTabsRecycler.scrollable = false

                        animationController
                            .alpha(requireView().removeBtn, 1f)
                            .alpha(requireView().doneBtn, 1f)
                            .alpha(requireView().actionBtnRight, 0f)
                            .alpha(requireView().actionBtnRightDescription, 0f)
                            .alpha(requireView().timeLeft, 1f)
                            .alpha(requireView().interviewProgressView, 1f)
                            .alpha(requireView().bottomTabsRecycler, 0f)
                    }

                    animationController.start {
                        requireView().recordButton?.isEnabled = true
                    }
                } else {
                    requireView().recordButton.isEnabled = true
                    requireView().closeBtn.visibility = View.VISIBLE
                    requireView().overlayColor.visibility = View.GONE

                    requireView().interviewTitle.visibility = View.GONE
                    requireView().interviewDescription.visibility = View.GONE
                    requireView().interviewHelpPager.visibility = View.GONE
                    requireView().interviewPagerDots.visibility = View.GONE
                    requireView().streamName.visibility = View.GONE
                    requireView().streamAvatar.visibility = View.GONE
                    requireView().ctaBtn.visibility = View.GONE

                    requireView().soundBtn.visibility = View.VISIBLE
                    requireView().cameraSwitch.visibility = View.VISIBLE
                    requireView().cameraSwitchTextView.visibility = View.VISIBLE
                    requireView().timerSwitch.visibility = View.VISIBLE
                    requireView().timerSwitchText.visibility = View.VISIBLE
                    requireView().currentIdea.visibility = View.VISIBLE

                    requireView().cardDescription.visibility = View.GONE
                    requireView().gradients.visibility = View.GONE
                    requireView().actionBtnLeft.visibility = View.VISIBLE
                    requireView().actionBtnLeftDescription.visibility = View.VISIBLE
                    requireView().recordButton.visibility = View.VISIBLE
                    if (InterviewController.interview.parts.isEmpty()) {
                        requireView().bottomTabsRecycler.scrollable = true
                        requireView().removeBtn.visibility = View.GONE
                        requireView().doneBtn.visibility = View.GONE
                        requireView().actionBtnRight.visibility = View.VISIBLE
                        requireView().actionBtnRightDescription.visibility = View.VISIBLE
                        requireView().timeLeft.visibility = View.GONE
                        requireView().interviewProgressView.visibility = View.GONE
                        requireView().bottomTabsRecycler.visibility = View.VISIBLE
                    } else {
                        requireView().bottomTabsRecycler.scrollable = false
                        requireView().removeBtn.visibility = View.VISIBLE
                        requireView().doneBtn.visibility = View.VISIBLE
                        requireView().actionBtnRight.visibility = View.GONE
                        requireView().actionBtnRightDescription.visibility = View.GONE
                        requireView().timeLeft.visibility = View.VISIBLE
                        requireView().interviewProgressView.visibility = View.VISIBLE
                        requireView().bottomTabsRecycler.visibility = View.GONE
                    }
                }
            }

            // RECORDING_TIMER never reaches this point because it shares the recording branch.
            // DISABLED has no handling on the interview tab.
            TabState.PERMISSIONS -> permissionsState()
            else -> {
            }
        }
    }

    // Shows or hides the live tab controls for the current tab state, fading them when animate is set.
    private fun updateLiveTabState(animate: Boolean) {

        // In PERMISSIONS, the video panel appears only if camera or audio is still missing; once
        // both are granted it stays as it was. Storage is not requested on this tab, so the
        // gallery-access button is hidden.
        if (liveTabState == TabState.PERMISSIONS) {
            videoPermissionsTitleTextView.setText(R.string.camera_access_required_streams)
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

        photoPermissions.visibility = View.GONE

        updateCtaBtnState()

        openGallery.visibility = View.GONE

        // The avatar counts only for an authorized user with a non-empty URL.
        val userHasAvatar = AccountManager.isAuthorized() &&
                AccountManager.user.avatarUrl.isNullOrEmpty().not()

        val hasPermissions = hasPermission(context, Manifest.permission.CAMERA) &&
                hasPermission(context, Manifest.permission.RECORD_AUDIO)

        overlayColor.setBackgroundResource(R.drawable.gray_background)

        when (liveTabState) {
            // DISABLED reuses the photo permission panel with the locked-live text and a gray
            // button. A tap on that button while on TAB_LIVE moves the strip to the multi-video
            // tab in onClick.
            TabState.DISABLED -> {
                photoPermissionsText.setText(R.string.live_locked)
                photoPermissionsIcon.setImageResource(R.drawable.ic_camera_video_noaccess)
                cameraPhotoAccess.setText(R.string.photobio_locked_btn)
                cameraPhotoAccess.setBackgroundResource(R.drawable.rounded_btn_gray)

                if (animate) {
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
                        .setDuration(HIDE_CONTROLS_DURATION)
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

                // This branch covers every state except DISABLED. With permissions, the overlay is
                // hidden at once and the stream controls are shown. Without them, the animated
                // path does not queue the call-to-action, stream name or avatar, so those keep
                // their current alpha, while the non-animated path hides them and shows the gray
                // overlay.
                if(animate) {
                    animationController.clear()
                    animationController
                        .alpha(recordButton, 0.0f)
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
                        .setDuration(HIDE_CONTROLS_DURATION)
                    // The avatar fades in only when the user has one, and fades out otherwise.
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

    // Shows the controls for the current multi-video tab state, either animated or at once.
    // The record button stays disabled until the animation has finished.
    private fun updateMultiVideoTabState(animated: Boolean) {
        // Points the progress view at controller 1, the multi-video parts, where
        // updateInterviewState uses 0.
        requireView().interviewProgressView.setVideoPartsController(1)
        requireView().photoPermissions.isVisible = false
        // Outside PERMISSIONS the video panel and gallery button are hidden. In PERMISSIONS,
        // permissionsState shows them.
        if (multiVideoTabState != TabState.PERMISSIONS) {
            requireView().videoPermissions.isVisible = false
            requireView().openGallery.isVisible = false
        }

        // DISABLED, TUTORIAL and a null state fall through to the empty else branch. In those cases
        // only the common resets above apply.
        when (multiVideoTabState) {
            // As on the interview tab, only the record button stays during recording and
            // countdown, and the tab strip is hidden and locked.
            TabState.RECORDING, TabState.RECORDING_TIMER -> {
                requireView().bottomTabsRecycler.scrollable = false
                if (animated) {
                    requireView().recordButton.isEnabled = false

                    animationController.apply {
                        clear()
                        alpha(requireView().closeBtn, 0f)
                        alpha(requireView().soundBtn, 0f)
                        alpha(requireView().cameraSwitch, 0f)
                        alpha(requireView().cameraSwitchTextView, 0f)
                        alpha(requireView().timerSwitch, 0f)
                        alpha(requireView().timerSwitchText, 0f)
                        alpha(requireView().currentIdea, 0f)
                        alpha(requireView().actionBtnLeft, 0f)
                        alpha(requireView().actionBtnLeftDescription, 0f)
                        alpha(requireView().recordButton, 1f)
                        alpha(requireView().actionBtnRight, 0f)
                        alpha(requireView().actionBtnRightDescription, 0f)
                        alpha(requireView().removeBtn, 0f)
                        alpha(requireView().doneBtn, 0f)
                        alpha(requireView().timeLeft, 0f)
                        alpha(requireView().interviewProgressView, 0f)
                        alpha(requireView().bottomTabsRecycler, 0f)
                        setDuration(HIDE_CONTROLS_DURATION)
                        start { requireView().recordButton?.isEnabled = true }
                    }

                } else {
                    requireView().recordButton.isEnabled = true
                    requireView().closeBtn.isGone = true
                    requireView().soundBtn.isGone = true
                    requireView().cameraSwitch.isGone = true
                    requireView().cameraSwitchTextView.isGone = true
                    requireView().timerSwitch.isGone = true
                    requireView().timerSwitchText.isGone = true
                    requireView().currentIdea.isGone = true
                    requireView().actionBtnLeft.isGone = true
                    requireView().actionBtnLeftDescription.isGone = true
                    requireView().recordButton.isVisible = true
                    requireView().actionBtnRight.isGone = true
                    requireView().actionBtnRightDescription.isGone = true
                    requireView().removeBtn.isGone = true
                    requireView().doneBtn.isGone = true
                    requireView().timeLeft.isGone = true
                    requireView().interviewProgressView.isGone = true
                    requireView().bottomTabsRecycler.isGone = true
                }
            }
            // DEFAULT sets the ideas and gallery buttons and hides the question label, which is
            // used only on the interview tab. Existing parts swap those buttons for remove, done,
            // the counter and the progress bar, and lock and hide the tab strip.
            TabState.DEFAULT -> {
                updateMusicTitle()
                requireView().actionBtnLeft?.setImageResource(R.drawable.ic_camera_ideas)
                requireView().actionBtnLeftDescription?.setText(R.string.camera_ideas)
                requireView().actionBtnRight?.setImageResource(R.drawable.ic_camera_gallery)
                requireView().actionBtnRightDescription?.setText(R.string.camera_gallery)

                if (animated) {
                    requireView().recordButton.isEnabled = false

                    animationController.apply {
                        clear()
                        alpha(requireView().overlayColor, 0f)
                        alpha(requireView().closeBtn, 1f)
                        alpha(requireView().soundBtn, 1f)
                        alpha(requireView().cameraSwitch, 1f)
                        alpha(requireView().cameraSwitchTextView, 1f)
                        alpha(requireView().timerSwitch, 1f)
                        alpha(requireView().timerSwitchText, 1f)
                        alpha(requireView().currentIdea, 0f)
                        alpha(requireView().interviewTitle, 0f)
                        alpha(requireView().interviewDescription, 0f)
                        alpha(requireView().interviewHelpPager, 0f)
                        alpha(requireView().interviewPagerDots, 0f)
                        alpha(requireView().streamName, 0f)
                        alpha(requireView().streamAvatar, 0f)
                        alpha(requireView().ctaBtn, 0f)
                        alpha(requireView().cardDescription, 0f)
                        alpha(requireView().gradients, 0f)
                        alpha(requireView().recordButton, 1f)
                        setDuration(HIDE_CONTROLS_DURATION)
                    }

                    if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {

                        requireView().bottomTabsRecycler.scrollable = false

                        animationController.apply {
                            alpha(requireView().actionBtnLeft, 0f)
                            alpha(requireView().actionBtnLeftDescription, 0f)
                            alpha(requireView().actionBtnRight, 0f)
                            alpha(requireView().actionBtnRightDescription, 0f)
                            alpha(requireView().removeBtn, 1f)
                            alpha(requireView().doneBtn, 1f)
                            alpha(requireView().timeLeft, 1f)
                            alpha(requireView().interviewProgressView, 1f)
                            alpha(requireView().bottomTabsRecycler, 0f)
                        }

                    } else {

                        requireView().bottomTabsRecycler.scrollable = true

                        animationController.apply {
                            alpha(requireView().actionBtnLeft, 1f)
                            alpha(requireView().actionBtnLeftDescription, 1f)
                            alpha(requireView().actionBtnRight, 1f)
                            alpha(requireView().actionBtnRightDescription, 1f)
                            alpha(requireView().removeBtn, 0f)
                            alpha(requireView().doneBtn, 0f)
                            alpha(requireView().timeLeft, 0f)
                            alpha(requireView().interviewProgressView, 0f)
                            alpha(requireView().bottomTabsRecycler, 1f)
                        }

                    }
                    // Starts the DEFAULT animation only after both the common targets above and
                    // one of the parts-dependent target sets have been queued, so all of them run
                    // together over the 250 ms duration.
                    animationController.start { requireView().recordButton?.isEnabled = true }

                } else {
                    requireView().recordButton.isEnabled = true
                    requireView().overlayColor.isGone = true
                    requireView().closeBtn.isVisible = true
                    requireView().soundBtn.isVisible = true
                    requireView().cameraSwitch.isVisible = true
                    requireView().cameraSwitchTextView.isVisible = true
                    requireView().timerSwitch.isVisible = true
                    requireView().timerSwitchText.isVisible = true
                    requireView().currentIdea.isGone = true
                    requireView().interviewTitle.isGone = true
                    requireView().interviewDescription.isGone = true
                    requireView().interviewHelpPager.isGone = true
                    requireView().interviewPagerDots.isGone = true
                    requireView().streamName.isGone = true
                    requireView().streamAvatar.isGone = true
                    requireView().ctaBtn.isGone = true
                    requireView().cardDescription.isGone = true
                    requireView().gradients.isGone = true
                    requireView().recordButton.isVisible = true

                    if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {
                        requireView().bottomTabsRecycler.scrollable = false

                        requireView().actionBtnLeft.isGone = true
                        requireView().actionBtnLeftDescription.isGone = true
                        requireView().actionBtnRight.isGone = true
                        requireView().actionBtnRightDescription.isGone = true
                        requireView().removeBtn.isVisible = true
                        requireView().doneBtn.isVisible = true
                        requireView().timeLeft.isVisible = true
                        requireView().interviewProgressView.isVisible = true
                        requireView().bottomTabsRecycler.isGone = true
                    } else {
                        requireView().bottomTabsRecycler.scrollable = true

                        requireView().actionBtnLeft.isVisible = true
                        requireView().actionBtnLeftDescription.isVisible = true
                        requireView().actionBtnRight.isVisible = true
                        requireView().actionBtnRightDescription.isVisible = true
                        requireView().removeBtn.isGone = true
                        requireView().doneBtn.isGone = true
                        requireView().timeLeft.isGone = true
                        requireView().interviewProgressView.isGone = true
                        requireView().bottomTabsRecycler.isVisible = true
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

    /**
     * Reapplies the gradient selection first so the highlighted oval matches the stored index. The
     * photo permission icon is set for every state. DISABLED and PERMISSIONS both show the photo
     * panel over a gray overlay with recording disabled; they differ in text, button label and
     * color, and whether the gallery button is shown. Every other state paints the overlay with
     * the selected gradient and shows the description input, the gradient list, the camera switch
     * and the gallery button.
     */
    private fun updatePhotoBioTabState(animate: Boolean) {
        setGradient(currentGradientPosition, false)
        requireView().findViewById<LinearLayout>(R.id.videoPermissions).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.photoPermissionsIcon).setImageResource(cool.blaster.R.drawable.ic_camera_photo_noaccess)
        when (photoBioTabState) {
            TabState.DISABLED ->                 // Do not allow photo/bio
            {
                requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.photoPermissionsText).setText(cool.blaster.R.string.photobio_locked)
                requireView().findViewById<AppCompatButton>(R.id.cameraPhotoAccess).setText(cool.blaster.R.string.photobio_locked_btn)
                requireView().findViewById<AppCompatButton>(R.id.cameraPhotoAccess).setBackgroundResource(cool.blaster.R.drawable.rounded_btn_gray)
                requireView().findViewById<NewRecordButton>(R.id.recordButton).isEnabled = false
                requireView().findViewById<View>(R.id.overlayColor).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.overlayColor).setBackgroundResource(cool.blaster.R.drawable.gray_background)
                requireView().findViewById<View>(R.id.overlayColor).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.closeBtn).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.soundBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.cameraSwitch).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.cameraSwitchTextView).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.timerSwitch).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timerSwitchText).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.currentIdea).visibility = View.GONE
                requireView().findViewById<RecyclerListView>(R.id.gradients).visibility = View.GONE
                requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.interviewTitle).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.interviewDescription).visibility = View.GONE
                requireView().findViewById<BlasterViewPager>(R.id.interviewHelpPager).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.interviewPagerDots).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.streamName).visibility = View.GONE
                requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.actionBtnLeft).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.actionBtnLeftDescription).visibility = View.GONE
                requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.actionBtnRight).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.actionBtnRightDescription).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.removeBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.doneBtn).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timeLeft).visibility = View.GONE
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView).visibility = View.GONE
                requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).visibility = View.VISIBLE
            }
            TabState.PERMISSIONS ->                 // Ask for permissions to enable photo/bio
            {
                requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.photoPermissionsText).setText(cool.blaster.R.string.camera_access_required_photo)
                requireView().findViewById<AppCompatButton>(R.id.cameraPhotoAccess).setText(cool.blaster.R.string.general_access_grant)
                requireView().findViewById<AppCompatButton>(R.id.cameraPhotoAccess).setBackgroundResource(cool.blaster.R.drawable.rounded_btn_blue)
                requireView().findViewById<NewRecordButton>(R.id.recordButton).isEnabled = false
                requireView().findViewById<View>(R.id.overlayColor).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.overlayColor).setBackgroundResource(cool.blaster.R.drawable.gray_background)
                requireView().findViewById<View>(R.id.overlayColor).alpha = 1.0f
                requireView().findViewById<ImageView>(R.id.closeBtn).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.soundBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.cameraSwitch).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.cameraSwitchTextView).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.timerSwitch).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timerSwitchText).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.currentIdea).visibility = View.GONE
                requireView().findViewById<RecyclerListView>(R.id.gradients).visibility = View.GONE
                requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.interviewTitle).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.interviewDescription).visibility = View.GONE
                requireView().findViewById<BlasterViewPager>(R.id.interviewHelpPager).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.interviewPagerDots).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.streamName).visibility = View.GONE
                requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.actionBtnLeft).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.actionBtnLeftDescription).visibility = View.GONE
                requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.actionBtnRight).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.actionBtnRightDescription).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.removeBtn).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.doneBtn).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timeLeft).visibility = View.GONE
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView).visibility = View.GONE
                requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).visibility = View.VISIBLE
            }
            else -> {
                requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.GONE
                // The overlay gradient uses the 1-based id, so index 0 paints getGradient60(1).
                requireView().findViewById<View>(R.id.overlayColor).background = GradientHelper.getGradient60(currentGradientPosition + 1)
                requireView().findViewById<ImageView>(R.id.actionBtnRight).setImageResource(cool.blaster.R.drawable.ic_camera_gallery)
                requireView().findViewById<TextView>(R.id.actionBtnRightDescription).setText(cool.blaster.R.string.camera_gallery)
                requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.GONE
                // The non-animated path sets every visibility directly and returns, so the
                // animation queued below runs only when animate is true.
                if (!animate) {
                    requireView().findViewById<NewRecordButton>(R.id.recordButton).isEnabled = true
                    requireView().findViewById<View>(R.id.overlayColor).visibility = View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.soundBtn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.closeBtn).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.cameraSwitch).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.cameraSwitchTextView).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.timerSwitch).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.timerSwitchText).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.currentIdea).visibility = View.GONE
                    requireView().findViewById<RecyclerListView>(R.id.gradients).visibility = View.VISIBLE
                    requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.interviewTitle).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.interviewDescription).visibility = View.GONE
                    requireView().findViewById<BlasterViewPager>(R.id.interviewHelpPager).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.interviewPagerDots).visibility = View.GONE
                    requireView().findViewById<EditText>(R.id.streamName).visibility = View.GONE
                    requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar).visibility = View.GONE
                    requireView().findViewById<AppCompatButton>(R.id.ctaBtn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.actionBtnLeft).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.actionBtnLeftDescription).visibility = View.GONE
                    requireView().findViewById<NewRecordButton>(R.id.recordButton).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.actionBtnRight).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.actionBtnRightDescription).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.removeBtn).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.doneBtn).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.timeLeft).visibility = View.GONE
                    requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView).visibility = View.GONE
                    requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).visibility = View.VISIBLE
                    return
                }
                // The record button is disabled here and re-enabled only in the end callback of
                // this fade.
                requireView().findViewById<NewRecordButton>(R.id.recordButton).isEnabled = false
                animationController.clear()
                animationController.alpha(requireView().findViewById<View>(R.id.overlayColor), 1.0f).alpha(
                    requireView().findViewById<ImageView>(R.id.closeBtn),
                    1.0f
                ).alpha(requireView().findViewById<FrameLayout>(R.id.soundBtn), 0.0f).alpha(
                    requireView().findViewById<ImageView>(R.id.cameraSwitch),
                    1.0f
                ).alpha(requireView().findViewById<TextView>(R.id.cameraSwitchTextView), 1.0f)
                    .alpha(requireView().findViewById<ImageView>(R.id.timerSwitch), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.timerSwitchText), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.currentIdea), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.interviewTitle), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.interviewDescription), 0.0f)
                    .alpha(requireView().findViewById<BlasterViewPager>(R.id.interviewHelpPager), 0.0f)
                    .alpha(requireView().findViewById<LinearLayout>(R.id.interviewPagerDots), 0.0f)
                    .alpha(requireView().findViewById<EditText>(R.id.streamName), 0.0f)
                    .alpha(requireView().findViewById<SimpleDraweeView>(R.id.streamAvatar), 0.0f)
                    .alpha(requireView().findViewById<AppCompatButton>(R.id.ctaBtn), 0.0f)
                    .alpha(requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription), 1.0f)
                    .alpha(requireView().findViewById<RecyclerListView>(R.id.gradients), 1.0f)
                    .alpha(requireView().findViewById<ImageView>(R.id.actionBtnLeft), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.actionBtnLeftDescription), 0.0f)
                    .alpha(requireView().findViewById<NewRecordButton>(R.id.recordButton), 1.0f)
                    .alpha(requireView().findViewById<ImageView>(R.id.actionBtnRight), 1.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.actionBtnRightDescription), 1.0f)
                    .alpha(requireView().findViewById<ImageView>(R.id.removeBtn), 0.0f)
                    .alpha(requireView().findViewById<ImageView>(R.id.doneBtn), 0.0f)
                    .alpha(requireView().findViewById<TextView>(R.id.timeLeft), 0.0f)
                    .alpha(requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView), 0.0f)
                    .alpha(requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler), 1.0f)
                    .setDuration(HIDE_CONTROLS_DURATION)
                    .start {
                        // Recording is allowed again once the fade has finished
                        requireView().findViewById<NewRecordButton>(R.id.recordButton)?.isEnabled = true
                    }
            }
        }
    }

    /**
     * Returning false keeps the user on this screen, and returning true lets the back press
     * proceed. While a recording runs, back does nothing. With no parts on either tab, a running
     * countdown is cancelled first and the screen stays; otherwise the loading spinner is hidden,
     * the controller state is cleared and the screen closes. When parts exist on either tab, the
     * close confirmation dialog is shown instead.
     */
    override fun onBackPressed(): Boolean {
        if (interviewTabState == TabState.RECORDING || multiVideoTabState == TabState.RECORDING) {
            // back press is ignored while recording
            return false
        } else if (InterviewController.interview.parts.isEmpty()
            && MultipartVideoController.multipartVideo.parts.isEmpty()
        ) {
            if (interviewTabState == TabState.RECORDING_TIMER || multiVideoTabState == TabState.RECORDING_TIMER) {
                cancelTimerAndAnimation()
                return false
            }
            requireView().musicLoadingProgress?.isVisible = false
            CreateCardController.clearState()
            return true
        }

        closeAlertDialog.show()
        return false
    }

    private fun removeLastVideoPart() {
        // partsEmpty is true when removeLastPart reports nothing removed, when the list is empty
        // after removal, or on any tab other than interview and multi-video. For example, removing
        // the only part leaves an empty list, so the strip is restored; removing one of two leaves
        // one, so only the counter and progress bar refresh.
        val partsEmpty = when (currentTabPosition) {
            TAB_INTERVIEW -> {
                InterviewController.run {
                    if (removeLastPart()) interview.parts.isEmpty()
                    else true
                }
            }
            TAB_MULTI_VIDEO -> {
                MultipartVideoController.run {
                    if (removeLastPart()) multipartVideo.parts.isEmpty()
                    else true
                }
            }
            else -> true
        }

        if (partsEmpty) {
            // There are no parts, so hide the remove and done buttons
            requireView().bottomTabsRecycler.scrollable = true
            // Each of these fades uses its own AnimationController instance rather than the shared
            // one. The shared one's clear() in a tab update therefore does not cancel them, and
            // they do not cancel a tab fade. Views are set gone only after their 150 ms fade ends.
            requireView().removeBtn?.apply {
                if (isVisible)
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

            // Only the multi-video tab hides its left button while parts exist; the interview tab
            // keeps its shuffle button visible in DEFAULT. So only multi-video needs it restored.
            if (currentTabPosition == TAB_MULTI_VIDEO) {
                // Restore the left action button and its description
                requireView().actionBtnLeft?.apply {
                    // Alpha is set to 0 before the view becomes visible, so it fades in from
                    // transparent instead of showing at full opacity first.
                    if (!isVisible) {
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
            // The counter text and the progress bar are refreshed from the controller after the
            // removal.
            requireView().interviewProgressView?.invalidate()
        }

        // The track is re-seeked to the new recorded length so the next part's music starts where
        // the remaining parts end.
        seekToMusic()
    }

    /**
     * When the music label is hidden, the spinner is hidden instead and nothing else changes.
     * Otherwise the music icon is removed and the start padding widened to 37 dp to make room for
     * the spinner, which is shown at once or faded in from zero alpha.
     */
    private fun showTrackLoading(animate: Boolean) {
        if (!requireView().soundName.isVisible) {
            hideTrackLoading(false)
            return
        }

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



    /**
     * Most branches first ask the shared animator whether the tapped view is still fading and
     * return if so, which ignores taps on controls that are half shown or half hidden.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Close hides the keyboard and then goes through the activity's back handling, the
            // same path as the system back key, which consults onBackPressed.
            R.id.closeBtn -> {
                view?.hideKeyboard()
                activity?.onBackPressed()
            }

            R.id.cameraSwitch -> {
                if (animationController.isContainsViews(requireView().cameraSwitch)) return
                camera?.switchCamera()
                requireView().cameraSwitch.clickAnim()
            }

            // With a track already chosen for the tab, the settings sheet opens (unless it is
            // already showing); without one, the track list opens.
            R.id.soundBtn -> {
                if (animationController.isContainsViews(requireView().soundBtn)) return
                val tabState = CreateCardController.getVideoTabState(currentTabPosition)
                if (tabState.music != null) {
                    if (!musicSettingsBottomSheet.isShowing) {
                        musicSettingsBottomSheet.show(currentTabPosition)
                    }
                } else {
                    showMusicListBottomSheet()
                }
            }

            // On the interview tab this picks the next question and fades the question label in if
            // it was hidden. On multi-video it opens the ideas list. Other tabs ignore the tap.
            R.id.actionBtnLeft, R.id.actionBtnLeftDescription -> {
                if (animationController.isContainsViews(
                        requireView().actionBtnLeft,
                        requireView().actionBtnLeftDescription
                    )
                ) return
                when (currentTabPosition) {
                    TAB_INTERVIEW -> {
                        logEvent("interview_question")
                        updateInterviewQuestion()
                        // show the current question
                        requireView().currentIdea?.apply {
                            if (isVisible) return@apply
                            alpha = 0f
                            isVisible = true
                            AnimationController.newInstance()
                                .alpha(this, 1f)
                                .setDuration(150)
                                .start()
                        }
                    }

                    TAB_MULTI_VIDEO -> {
                        // Open the ideas list
                        maxVideoDurationPopup.dismiss()
                        logEvent("ideas_open", "from", "camera_button")
                        addFragment(IdeasFragment.newInstance(true))
                    }
                }
            }

            // On the interview tab this opens the tutorial. On the multi-video and photo tabs it
            // pauses the camera and opens the gallery in video or photo mode; changeLastFragment
            // resumes the camera when this fragment is on top again.
            R.id.actionBtnRight, R.id.actionBtnRightDescription -> {
                if (animationController.isContainsViews(
                        requireView().actionBtnRight,
                        requireView().actionBtnRightDescription
                    )
                ) return
                when (currentTabPosition) {
                    TAB_INTERVIEW -> {
                        interviewTabState = TabState.TUTORIAL
                        updateInterviewState(true)
                    }
                    TAB_MULTI_VIDEO -> {
                        maxVideoDurationPopup.dismiss()
                        logEvent("gallery_open", "from", "camera")
                        camera?.onPause()
                        addFragment(GalleryFragment.newInstance(MediaController.VIDEO, hashtag))
                    }
                    TAB_PHOTO -> {
                        logEvent("gallery_open", "from", "camera")
                        camera?.onPause()
                        addFragment(GalleryFragment.newInstance(MediaController.PHOTO, hashtag))
                    }
                }
            }

            // A disabled record button means a tab fade is still running, so the tap is ignored.
            // Interview and multi-video leave their tutorial for DEFAULT; live starts a stream.
            R.id.ctaBtn -> {
                if (animationController.isContainsViews(requireView().ctaBtn) ||
                    !requireView().recordButton.isEnabled
                ) return
                when (currentTabPosition) {
                    TAB_INTERVIEW -> {
                        logEvent("interview_start")
                        interviewTabState = TabState.DEFAULT
                        updateInterviewState(true)
                    }

                    TAB_MULTI_VIDEO -> {
                        multiVideoTabState = TabState.DEFAULT
                        updateMultiVideoTabState(true)
                    }

                    TAB_LIVE -> {
                        onCreateStreamClicked()
                    }
                }
            }

            // All permission requests use request code 0. onRequestPermissionsResult branches on
            // the permission names, not on the code.
            R.id.cameraAccess -> {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
            }

            R.id.microphoneAccess -> {
                requestPermissions(arrayOf(RECORD_AUDIO), 0)
            }

            R.id.galleryAccess -> {
                requestPermissions(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), 0)
            }

            // The last part is removed only after the dialog is confirmed; cancel dismisses
            // without a change.
            R.id.removeBtn -> {
                if (animationController.isContainsViews(requireView().removeBtn)) return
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

            // On multi-video the recording check comes before the animation guard, so done during
            // a recording always ends it and the merge then runs from onVideoSaved. The interview
            // tab does not check for a running recording.
            R.id.doneBtn -> {
                when (currentTabPosition) {
                    TAB_INTERVIEW -> {
                        if (animationController.isContainsViews(requireView().doneBtn)) return
                        logEvent("camera_merge_tap")
                        buildInterviewAndOpenPreview()
                    }

                    TAB_MULTI_VIDEO -> {
                        logEvent("camera_merge_tap")
                        if (camera?.isRecording == true) {
                            completeMultipartVideo = true
                            requireView().recordButton.onEndRecord()
                            return
                        }
                        completeMultipartVideo = false
                        if (animationController.isContainsViews(requireView().doneBtn)) return
                        buildMultipartVideoAndOpenPreview()
                    }
                }
            }

            // Tapping the timer opens the timer-choice sheet, which starts the countdown from its
            // action button.
            R.id.timerSwitch -> {
                if (animationController.isContainsViews(requireView().timerSwitch)) return
                onTimerClicked()
            }

            // On the photo tab the same button either moves the strip to the multi-video tab when
            // photo bio is locked, or asks for the camera permission. On the live tab, which uses
            // it only in the locked state, it sets the tab and scrolls the strip to multi-video.
            R.id.cameraPhotoAccess -> {
                when(currentTabPosition) {
                    TAB_PHOTO -> {
                        if (photoBioTabState == TabState.DISABLED) {
                            requireView().bottomTabsRecycler.setPosition(TAB_MULTI_VIDEO, true)
                        } else {
                            requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
                        }
                    }

                    TAB_LIVE -> {
                        currentTabPosition = TAB_MULTI_VIDEO
                        requireView().bottomTabsRecycler.setPosition(TAB_MULTI_VIDEO, true)
                    }
                }
            }

            R.id.openGallery -> {
                maxVideoDurationPopup.dismiss()
                logEvent("gallery_open", "from", "camera")
                // The gallery mode argument is PHOTO on TAB_PHOTO and VIDEO on every other tab.
                addFragment(
                    GalleryFragment.newInstance(
                        if (currentTabPosition == TAB_PHOTO) MediaController.PHOTO
                        else MediaController.VIDEO,
                        hashtag
                    )
                )
            }
        }
    }

    // region Lifecycle
    override fun onShake() {
        // shake video idea
        if (currentTabPosition == TAB_INTERVIEW && view!!.bottomTabsRecycler.scrollable) {
            // set next idea
            updateInterviewQuestion()
            // setup show animation
            val currentIdea = view!!.currentIdea
            // Shake picks a new question only on the interview tab while the tab strip is
            // scrollable, which holds in the tutorial and in DEFAULT without parts. It fades the
            // question label in only if it was hidden.
            if (currentIdea.visibility != View.VISIBLE) {
                currentIdea.alpha = 0f
                currentIdea.visibility = View.VISIBLE
                AnimationController.newInstance().alpha(currentIdea, 1f).setDuration(150).start()
            }
        } else {
            logd(this, message = "Couldn't intercept shake event. Reason: Current position is not Video Story or Camera pager is disabled")
        }
    }

    /**
     * The status bar style follows whether this fragment is on top. After 120 ms, the camera is
     * handled only if the current tab has the permissions it needs and the camera exists: the
     * camera resumes when this fragment is last and no splash is showing, and the music is
     * re-seeked except on the photo tab; otherwise the camera and the music pause. For example,
     * the photo tab with camera access satisfies photoMode even without audio.
     */
    override fun changeLastFragment() {
        super.changeLastFragment()

        // change status bar style depend on is last
        toggleStyleStatusBar(!isLastFragment())

        postUI({
            val cameraModes = setOf(TAB_INTERVIEW, TAB_MULTI_VIDEO)

            val mediaMode = currentTabPosition in cameraModes && isMediaPermission()
            val audioMode = currentTabPosition == TAB_LIVE && hasPermission(context, Manifest.permission.CAMERA) && hasPermission(context, Manifest.permission.RECORD_AUDIO)
            val photoMode = currentTabPosition == TAB_PHOTO && hasPermission(context, Manifest.permission.CAMERA)
            // stop or resume camera depends on is last fragment
            if ((mediaMode || audioMode || photoMode) && camera != null) {
                if (isLastFragment()) {
                    if (!isSplashSowing()) {
                        camera!!.onResume()
                    }
                    if (currentTabPosition != TAB_PHOTO) {
                        seekToMusic()
                    }
                } else {
                    camera!!.onPause()
                    musicPlayer.pause()
                }
            }
        }, 120)
    }

    /**
     * changeLastFragment decides whether the camera runs. If a permission panel is visible, the
     * grants are read again, since they may have changed in system settings, and the tab is
     * redrawn. If onPause cut a countdown short, the timer sheet opens again.
     */
    override fun onResume() {
        super.onResume()

        changeLastFragment()
        if (view!!.videoPermissions.visibility == View.VISIBLE ||
            view!!.photoPermissions.visibility == View.VISIBLE
        ) {
            initPermissionAll()
            initTabStates()
            updateCurrentRecyclerTabState(currentTabPosition, true)
        }

        if (startRecordTimer.resetInterrupted()) {
            onTimerClicked()
        }
    }

    /**
     * Each grant button is disabled and gets the granted icon once its permission is held. The
     * storage button counts as granted only through isStoragePermission.
     */
    private fun initPermissionAll() {
        val isCameraPermission = hasPermission(context, Manifest.permission.CAMERA)
        val isRecordPermission = hasPermission(context, Manifest.permission.RECORD_AUDIO)
        val isStoragePermission = isStoragePermission()

        cameraAccess.isEnabled = !isCameraPermission
        if (isCameraPermission)
            cameraAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        microphoneAccess.isEnabled = !isRecordPermission
        if (isRecordPermission)
            microphoneAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        galleryAccess.isEnabled = !isStoragePermission
        if (isStoragePermission)
            galleryAccess.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_camera_access_granted, 0, 0, 0)

        galleryAccess.visibility = if (currentTabPosition != TAB_LIVE) View.VISIBLE else View.GONE
        galleryAccess.visibility = View.VISIBLE
    }
    // endregion

    // region Actions
    fun showMusicListBottomSheet() {
        // The list sheet is not reopened while it is showing. Only the multi-video tab passes its
        // recorded duration, divided by 1000; 4500 becomes 4.5, and other tabs pass 0.
        if (musicBottomSheet.isShowing) {
            return
        }

        val duration = if (currentTabPosition == TAB_MULTI_VIDEO)
            MultipartVideoController.getDuration() / 1000f
        else
            0f

        musicBottomSheet.show(currentTabPosition, duration)
    }

    fun showMaxVideoDurationPopup(sec: Int) {
        // A tooltip that is already showing keeps its text. Otherwise the text is filled with sec
        // and the popup is placed top-centered, the status bar height plus 48 dp from the top, and
        // dismissed after 3000 ms.
        if (maxVideoDurationPopup.isShowing) {
            return
        }

        (maxVideoDurationPopup.contentView as AppCompatTextView).text = getString(R.string.music_tooltip_rec_ltd, sec)

        maxVideoDurationPopup.showAtLocation(zoomLayout, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, statusBarHeight + dp(48))

        postUI({
            maxVideoDurationPopup.dismiss()
        }, 3000)
    }
    // endregion

    // region Music
    override fun setMusic(music: Music?) {
        // The player is always released before preparing a new track, so only one source is
        // loaded. A new track is sought to the tab's recorded length so it lines up with the parts
        // already recorded.
        if (music == null) {
            musicPlayer.release()
        } else {
            musicPlayer.release()
            musicPlayer.prepare(music.uri)

            seekToMusic()
        }
        updateMusicTitle()
    }
    fun updateMusicTitle() {
        // Shows the tab's track title, or the generic music label when the tab has no track.
        CreateCardController.getVideoTabState(currentTabPosition).music?.run {
            soundName.text = title
        } ?: soundName.setText(R.string.music_btn)
    }
    // endregion Music

    // region Utils
    override val swipeType: Fragment.SwipeType get() = Fragment.SwipeType.NONE

    /**
     * Positions beyond 2 fall back to the first oval. onPageScrolled asks for position + 1, so on
     * the third page it gets pagerOval1.
     */
    private fun getOval(position: Int): View = when (position) {
        0 -> view!!.pagerOval1
        1 -> view!!.pagerOval2
        2 -> view!!.pagerOval3
        else -> view!!.pagerOval1
    }

    /**
     * A selected dot is fully opaque at scale 1. Others are 0.3 alpha at scale 0.7.
     */
    private fun ovalState(position: Int, selected: Boolean) = getOval(position).run {
        if (selected) {
            alpha = 1f
            scale(1f)
        } else {
            alpha = 0.3f
            scale(0.7f)
        }
    }

    /**
     * Reports false when the camera view does not exist yet.
     */
    fun isRecording(): Boolean {
        return camera?.isRecording ?: false
    }

    private fun onTimerClicked() {
        // Picking an item only stores the choice: the 3 s item gives ThreeSeconds, any other id
        // gives TenSeconds. The countdown starts only from the action button, which dismisses the
        // sheet first. The check marks reflect the current choice when the sheet opens.
        BottomSheetDialog.createList(context, R.string.camera_timer, items = arrayListOf(
            SheetItem(R.string.camera_timer_3sec, R.drawable.ic_camera_countdown_3, hasMark = true, isChecked = startRecordTimer is StartRecordTimer.ThreeSeconds),
            SheetItem(R.string.camera_timer_10sec, R.drawable.ic_camera_countdown_10, hasMark = true, isChecked = startRecordTimer is StartRecordTimer.TenSeconds)
        ), onItemClickListener = object : OnBottomSheetItemClickListener {
            override fun onSheetItemClick(dialog: BottomSheetDialog, id: Int, finishAfterClick: Boolean) {
                startRecordTimer = if (id == R.string.camera_timer_3sec) {
                    StartRecordTimer.ThreeSeconds
                } else {
                    StartRecordTimer.TenSeconds
                }
            }
        }, actionButton = ActionButton.Action(R.string.camera_timer_start, buttonClickListener = {
            it.dismiss()
            startRecordingTimer()
        })).show()
    }

    private fun initInterviewIntroPager() {
        val screenWidthPx = resources.displayMetrics.widthPixels
        logd(this, message = "Screen Width px: $screenWidthPx")
        logd(this, message = "Screen Height px: ${resources.displayMetrics.heightPixels}")
        // Side padding centers one page image: half the space left beside the widest image. For a
        // 1080 px screen and a 720 px image, padding = (1080 - 720) / 2 = 180 px, and margin = 180
        // / 2 / 2 = 45 px.
        val padding = Math.round((screenWidthPx - InterviewHelpPagerAdapter.maxImageWidth) / 2f)
        logd(this, message = "Titles pager padding: $padding")
        val margin = Math.round((screenWidthPx - InterviewHelpPagerAdapter.maxImageWidth) / 2f / 2f / 2f)
        logd(this, message = "Titles pager margin: $margin")
        view!!.interviewHelpPager.apply {
            clipToPadding = false
            clipChildren = true
            pageMargin = 0
            setPadding(padding, dp(12), padding, dp(27))
            // Three offscreen pages keep all intro pages built, so getChildAt in onPageScrolled
            // finds them.
            offscreenPageLimit = 3
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    // The selected page's dot becomes full size and the other two shrink. Page 0
                    // shows description 1, page 1 shows description 3, and any later page shows
                    // description 4.
                    for (i in 0..2) {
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
                // During a swipe the dots of the current and next page are interpolated by the
                // scroll offset in opposite directions. The current page scales to max(1 - offset,
                // 0.85) and the next to max(offset, 0.85). At offset 0 they are 1 and 0.85, and at
                // offset 0.3 both are 0.85, so no page shrinks below 0.85. The next page is scaled
                // only while position + 1 is under 4.
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    getOval(position + 1).run {
                        alpha = rangeFloat(0.3f, 1f, positionOffset)
                        scale(rangeFloat(0.7f, 1f, positionOffset))
                    }
                    getOval(position).run {
                        alpha = rangeFloat(0.3f, 1f, 1 - positionOffset)
                        scale(rangeFloat(0.7f, 1f, 1 - positionOffset))
                    }
                    view!!.interviewHelpPager.getChildAt(position).scale(Math.max(1 - positionOffset, 0.85f))
                    if (position + 1 < 4)
                        view!!.interviewHelpPager.getChildAt(position + 1).scale(Math.max(positionOffset, 0.85f))

                }
            })
            adapter = InterviewHelpPagerAdapter(object : InterviewHelpPagerAdapter.OnImageMeasureListener {
                override fun onImageMeasure(width: Int, height: Int, x: Int) {
                    // The formula reduces to top + x + 10 dp + 17 dp. For top = 100, bottom = 900
                    // and x = 600: 100 + 900 - (900 - 600) = 700, and then the 27 dp offset is
                    // added.
                    view!!.interviewPagerDots.y = view!!.interviewHelpPager.top + view!!.interviewHelpPager.bottom - (view!!.interviewHelpPager.bottom - x) + dpF(10) + dpF(17)
                }
            })
        }
    }

    /**
     * Called when the button ends a recording. It cancels the minimum-duration runnable, unlocks
     * the tab strip and stops the camera; the saved part then arrives in onVideoSaved.
     */
    override fun onFinishVideoRecord() {
        multiVideoMinDurationRunnable.cancel()
        view!!.bottomTabsRecycler?.scrollable = true
        camera?.stopRecord()
    }

    override fun onCaptureImage() {
        // The capture goes to outputPhotoFile. The saved file becomes a card whose id is the
        // negated current unix time, with the account's card count, the typed description, the
        // gradient color as 1 + currentGradientPosition, no reactions and a photo built from the
        // file URI; that card opens in the editor.
        camera?.takePicture(outputPhotoFile, object : BlasterCamera.OnCaptureImageSavedListener {
            override fun onImageSaved(file: File) {

                val uri = Uri.fromFile(file)
                val cardData = CardData(
                    -TimeUtil.unixNow.toLong(), "photo", AccountManager.getCardsCount(true),
                    view!!.cardDescription.getText(),
                    1 + currentGradientPosition, 0, ReactionsData(),
                    photo = CardData.buildFakePhoto(uri)
                )
                openPreview(cardData, uri)
            }
        })
    }
    // endregion Utils

    private fun openPreview(data: CardData, uri: Uri) {
        // The description input is cleared before leaving, so a later visit starts empty. Only the
        // photo tab opens the photo-bio editor with the card's text and color; every other tab
        // opens the video editor on the multi-video tab.
        logd(msg = "openPreview. Card: $data; Uri: $uri")
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription).setText("")
        // Tab 3 is the photo bio tab
        if (currentTabPosition == TAB_PHOTO) {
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
            maxVideoDurationPopup.dismiss()

            addFragment(EditorFragment.newInstance(uri, TAB_MULTI_VIDEO, false, null, hashtag))
        }
    }

    /**
     * Tab switching is locked while recording. Interview starts a part at index equal to the
     * current part count and caps the button at the part limit. Multi-video does the same and also
     * posts the minimum-duration runnable after 3000 minus the recorded length: with 1200 recorded
     * it runs after 1800, and with 4000 the max gives 0. Live and photo only lock the strip.
     */
    override fun onStartVideoRecord() {
        logd(msg = "onStartVideoRecord")
        if (maxVideoDurationPopup.isShowing) {
            maxVideoDurationPopup.dismiss()
        }
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).scrollable = false
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                camera?.startRecord(InterviewController.interview.parts.size)
                requireView().findViewById<NewRecordButton>(R.id.recordButton)
                    .setMaxRecordingDuration(InterviewController.getMaxPartDuration())
                interviewTabState = TabState.RECORDING
                updateInterviewState(true)
            }
            TAB_MULTI_VIDEO -> {
                val pastDuration = MultipartVideoController.getVideoDuration()
                // Remaining time until the recorded parts reach 3 seconds
                val delayTime =
                    Math.max(0, 3000 - pastDuration)
                postUI(multiVideoMinDurationRunnable, delayTime)
                camera?.startRecord(MultipartVideoController.multipartVideo.parts.size)
                requireView().findViewById<NewRecordButton>(R.id.recordButton)
                    .setMaxRecordingDuration(MultipartVideoController.getMaxPartDuration())
                multiVideoTabState = TabState.RECORDING
                updateMultiVideoTabState(true)
            }
        }
    }

    /**
     * With no track the player is released. With a track and the microphone disabled, the track is
     * prepared, sought to the recorded length and played during recording. With the microphone
     * enabled, nothing is played here. The button's recording animation starts in every case.
     */
    override fun onStartRecord() {
        val state =
            CreateCardController.getVideoTabState(currentTabPosition)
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

    /**
     * Stores the time used by the merge logs and pauses the music. Interview and multi-video
     * return to DEFAULT with a fade, which brings back remove, done and the counter once parts
     * exist.
     */
    override fun onEndRecord() {
        startVideoMergeTime = ts()
        musicPlayer.pause()
        logd(msg = "onEndRecord")
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                interviewTabState = TabState.DEFAULT
                updateInterviewState(true)
            }
            TAB_MULTI_VIDEO -> {
                multiVideoTabState = TabState.DEFAULT
                updateMultiVideoTabState(true)
            }
        }
    }

    /**
     * The error is logged and shown as a toast, using the localized message when there is one. The
     * tab returns to DEFAULT, the button leaves recording, and the music is re-seeked to the
     * unchanged recorded length.
     */
    override fun onVideoError(error: CameraError) {
        logd(msg = "onVideoError: ${error.localizedMessage}")
        logEvent("camera_record_error", "error", error.message)
        toast(error.localizedMessage ?: error.message)
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                interviewTabState = TabState.DEFAULT
                updateInterviewState(true)
            }
            TAB_MULTI_VIDEO -> {
                multiVideoTabState = TabState.DEFAULT
                updateMultiVideoTabState(true)
            }
        }
        requireView().findViewById<NewRecordButton>(R.id.recordButton)
            .onEndRecord()
        seekToMusic()
    }

    override fun onVideoSaved(index: Int, outputFile: BlasterFile, duration: Long) {
        logd(
            msg = "onVideoSaved. index: $index; outputFile: $outputFile; duration: $duration"
        )
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                // The interview part is tagged with the id of the question shown while it was
                // recorded. When the total reaches the tab's final limit less
                // BlasterCamera.MIN_DURATION, there is no room for another full minimum part, so
                // the interview merges at once and the state is redrawn without animation;
                // otherwise a new question is chosen and the state fades in.
                InterviewController.addVideoPart(
                    IdeasController.getIdeaId(IdeasController.currentInterviewQuestion).toLong(),
                    duration,
                    outputFile
                )
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.invalidate()
                updateTimeLeftCounter()
                val fullDuration = InterviewController.getInterviewDuration()
                interviewTabState = TabState.DEFAULT
                if (fullDuration >=
                    CreateCardController.getMaxFinalVideoDuration(
                        TAB_INTERVIEW
                    ) - BlasterCamera.MIN_DURATION
                ) {
                    buildInterviewAndOpenPreview()
                    updateInterviewState(false)
                } else {
                    updateInterviewQuestion()
                    updateInterviewState(true)
                }
                logEvent("camera_record_ok")
            }
            TAB_MULTI_VIDEO -> {
                // The limit check sits inside the safe call on the progress view, so it runs only
                // when that view is found. The auto-merge path clears completeMultipartVideo
                // before merging, so a done tap that ended this same recording does not cause a
                // second merge below.
                MultipartVideoController.addVideoPart(duration, outputFile)
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.invalidate()
                updateTimeLeftCounter()
                val fullDuration = MultipartVideoController.getVideoDuration()
                multiVideoTabState = TabState.DEFAULT
                logEvent("camera_record_ok")
                requireView().findViewById<InterviewProgressView>(R.id.interviewProgressView)
                    ?.apply {
                        if (fullDuration >=
                            CreateCardController.getMaxFinalVideoDuration(
                                TAB_MULTI_VIDEO
                            ) - BlasterCamera.MIN_DURATION
                        ) {
                            completeMultipartVideo = false
                            buildMultipartVideoAndOpenPreview()
                            updateMultiVideoTabState(false)
                        } else {
                            updateMultiVideoTabState(true)
                        }
                    }
                if (completeMultipartVideo) {
                    completeMultipartVideo = false
                    buildMultipartVideoAndOpenPreview()
                }
            }
        }
        // After any saved part, the music is sought to the new total so the next part continues
        // the track.
        seekToMusic()
    }

    /**
     * Refreshes the counter, hides the track spinner, then redraws the tab. The camera resumes
     * when camera and audio are granted, or on the photo tab with the camera alone. It is not
     * paused here when permissions are missing.
     */
    fun updateCurrentRecyclerTabState(position: Int, animate: Boolean) {
        updateTimeLeftCounter()
        hideTrackLoading(false)
        when (position) {
            TAB_INTERVIEW -> updateInterviewState(animate)
            TAB_MULTI_VIDEO -> updateMultiVideoTabState(animate)
            TAB_LIVE -> updateLiveTabState(animate)
            TAB_PHOTO -> updatePhotoBioTabState(animate)
        }
        // The photo bio tab only needs the camera permission
        val photoBioAllowed = position == TAB_PHOTO && hasPermission(context, "android.permission.CAMERA")
        if ((hasPermission(context, "android.permission.CAMERA")
                    && hasPermission(context, "android.permission.RECORD_AUDIO")) || photoBioAllowed
        ) {
            camera?.onResume()
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            NotificationCenter.songsListNotify -> {
                // When the songs list arrives, an interview track named "default" is replaced by
                // the first melody. The !! and index 0 require a non-null, non-empty melody list
                // at that point. The title refreshes only if the interview tab is showing and the
                // fragment is resumed.
                if (CreateCardController.getVideoTabState(TAB_INTERVIEW).music != null) {
                    val music = CreateCardController.getVideoTabState(TAB_INTERVIEW).music!!
                    // Replace the placeholder "default" track with the first melody
                    if (music.name == "default") {
                        val videoTabState = CreateCardController.getVideoTabState(TAB_INTERVIEW)
                        val melodiesList = MusicController.getMelodiesList()!!
                        videoTabState.music = melodiesList[0]
                        if (currentTabPosition == TAB_INTERVIEW && isResumed) {
                            updateMusicTitle()
                        }
                    }
                }
            }
            NotificationCenter.trackStartDownloading -> showTrackLoading(false)
            // When a track changes state, the spinner is hidden and the current tab's track is
            // reloaded into the player. The photo tab has no music.
            NotificationCenter.trackStateNotify -> {
                hideTrackLoading(false)
                if (currentTabPosition != TAB_PHOTO) {
                    setMusic(CreateCardController.getVideoTabState(currentTabPosition).music)
                }
            }
        }
    }

    private fun setGradient(position: Int, animation: Boolean) {
        // The work waits for the list to draw, so its item views exist. The pref is written on
        // every call. When the position is unchanged, as in the call from onViewAvailable, the
        // oval is only marked selected. Otherwise the old oval is unmarked, the new one marked,
        // the index updated and, on the photo tab, the overlay repainted with the new gradient.
        requireView().findViewById<RecyclerListView>(R.id.gradients)?.runOnDraw {
            putIntPref("createCardFragment.selected_last_gradient", position)
            if (currentGradientPosition == position) {
                (gradientsLayoutManager?.findViewByPosition(currentGradientPosition) as GradientOvalView?)
                    ?.toggleState(true, animation)
            } else {
                val previousView = gradientsLayoutManager?.findViewByPosition(currentGradientPosition)
                val selectedView = gradientsLayoutManager?.findViewByPosition(position)
                (previousView as GradientOvalView?)?.toggleState(false, animation)
                (selectedView as GradientOvalView?)?.toggleState(true, animation)
                currentGradientPosition = position
                if (currentTabPosition == TAB_PHOTO) {
                    requireView().findViewById<View>(R.id.overlayColor).background =
                        GradientHelper.getGradient60(currentGradientPosition + 1)
                }
            }
        }
    }

    private fun updateTimeLeftCounter() {
        when (currentTabPosition) {
            TAB_INTERVIEW -> {
                // While recording, the counter shows the controller's remaining time for the part.
                // Otherwise it shows the part limit in seconds, rounded: 15000 gives 15, and 14500
                // gives 14.5, which roundToInt rounds up to 15.
                val timeLeft = if (isRecording()) InterviewController.getPartTimeLeft()
                else (InterviewController.getMaxPartDuration().toInt() / 1000f).roundToInt()
                requireView().findViewById<TextView>(R.id.timeLeft)?.text =
                    getString(cool.blaster.R.string.interview_time_left, timeLeft)
            }
            TAB_MULTI_VIDEO -> {
                val timeLeft = if (isRecording()) MultipartVideoController.getPartTimeLeft()
                else (MultipartVideoController.getMaxPartDuration().toInt() / 1000f).roundToInt()
                requireView().findViewById<TextView>(R.id.timeLeft)?.text =
                    getString(cool.blaster.R.string.camera_multi_time_left, timeLeft)
            }
        }
    }

    /**
     * Does nothing without parts, and stops with a toast when the total is under
     * MIN_VIDEO_DURATION. Otherwise the music and camera pause, the splash covers the screen and
     * the parts merge at the camera's size. On success the editor opens with the merged file and
     * all question timelines; on failure the splash is hidden and a toast shown. camera!! requires
     * onViewAvailable to have run.
     */
    private fun buildInterviewAndOpenPreview() {
        if (InterviewController.interview.parts.isNotEmpty()) {
            if (InterviewController.getInterviewDuration() < MIN_VIDEO_DURATION) {
                logEvent("camera_record_error", "error", "This video is too short")
                toast(cool.blaster.R.string.toast_video_duration_min)
                return
            }
            musicPlayer.pause()
            camera?.onPause()
            showSplash(true, true)
            camera!!.apply {
                InterviewController.createInterviewFromParts(
                    cameraWidth,
                    cameraHeight,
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
                                Uri.fromFile(file), TAB_INTERVIEW, false, InterviewController.getAllTimelines(), hashtag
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


    /**
     * Follows the same steps as the interview merge, without timelines. Here the too-short case
     * also records a camera_record_error event.
     */
    private fun buildMultipartVideoAndOpenPreview() {
        if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {
            // shortest merged video that may be opened in the editor, in ms
            if (MultipartVideoController.getVideoDuration() >= MIN_VIDEO_DURATION) {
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
                                                    (ts() - startVideoMergeTime) / 1000f,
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
                                            TAB_MULTI_VIDEO,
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
                                                    (ts() - startVideoMergeTime) / 1000f,
                                            "error" to it
                                    )
                            )
                            hideSplash(true)
                            toast(R.string.toast_video_merge_fail)
                        }
                )
            } else {
                logEvent("camera_record_error", "error", "This video is too short")
                toast(R.string.toast_video_duration_min)
            }
        }
    }

    private fun updateInterviewQuestion() {
        // Writes 0 to the question's backing field and then shows whatever
        // currentInterviewQuestion returns after that write.
        IdeasController._currentInterviewQuestion = 0
        view!!
                .findViewById<TextView>(cool.blaster.app.R.id.currentIdea)
                ?.setText(IdeasController.currentInterviewQuestion)
    }

    /**
     * The fragment counts as visible exactly when it is the last one.
     */
    override fun isFragmentVisible(): Boolean {
        return isLastFragment()
    }

    /**
     * Cancels the countdown, the tooltip and the minimum-duration runnable before the player and
     * camera are released. It hides the keyboard and removes the three observers added in
     * onViewAvailable. view!! is used before super.onDestroyView, while the view still exists.
     */
    override fun onDestroyView() {
        cancelTimer()
        if (maxVideoDurationPopup.isShowing) {
            maxVideoDurationPopup.dismiss()
        }
        multiVideoMinDurationRunnable.cancel()
        musicPlayer.release()
        camera?.onDestroy()
        view!!.findViewById<PhotoCardInputLayout>(cool.blaster.app.R.id.cardDescription).hideKeyboard()
        NotificationCenter.removeObserver(this, NotificationCenter.trackStartDownloading)
        NotificationCenter.removeObserver(this, NotificationCenter.trackStateNotify)
        NotificationCenter.removeObserver(this, NotificationCenter.songsListNotify)

        activity(context)?.setDefaultBrightness()

        super.onDestroyView()
    }

    /**
     * cancelTimerAndAnimation marks a running countdown as interrupted so onResume can reopen the
     * timer sheet. A track preview playing from the list sheet is stopped only if that sheet was
     * ever built and is showing.
     */
    override fun onPause() {
        cancelTimerAndAnimation()
        changeLastFragment()
        if (_musicBottomSheet != null) {
            if (musicBottomSheet.isShowing) {
                MusicController.stop()
            }
        }
        super.onPause()
    }

    /**
     * The record button is forced out of recording, and the parts of both video tabs are saved to
     * prefs, so they survive the fragment stopping.
     */
    override fun onStop() {
        this.loge(message = "onStop")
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
        // For each requested permission that is still denied while the system reports no rationale
        // to show, the app settings screen is opened, since the system dialog will not be offered
        // again. Storage counts as denied if either write or read is missing. Afterwards the grant
        // buttons, the tab states and the current tab are refreshed, and the result is forwarded
        // to the camera.
        MediaController.init("CreateCardFragment.onRequestPermissionsResult")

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
        initPermissionAll()
        initTabStates()
        updateCurrentRecyclerTabState(currentTabPosition, true)
        camera?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onCreateStreamClicked() {
        // The suspend body runs in the fragment's lifecycle scope, so it is cancelled when that
        // lifecycle is destroyed.
        lifecycleScope.launch { onCreateStreamClickedBody() }
    }

    /**
     * Stops the sound and removes the posted runnable. The flag flip returns true only for a
     * countdown that was still running, and that result is stored as wasInterrupted, which
     * onResume reads through resetInterrupted.
     */
    private fun cancelTimer(): Boolean {
        SoundPlay.stopCameraTimerSound()
        startRecordTimerRunnable.cancel()
        val result = startRecordTimer.isInProgress.compareAndSet(true, false)
        startRecordTimer.wasInterrupted = result
        return result
    }

    internal fun seekToMusic() {
        // The player position is set to the length already recorded on the tab, or 0 on live and
        // photo.
        musicPlayer.seekTo(getDuration())
    }

    // recorded length of the current tab: 0 is the interview tab, 1 the multipart video tab
    private fun getDuration(): Long {
        return when (currentTabPosition) {
            TAB_INTERVIEW -> InterviewController.getDuration()
            TAB_MULTI_VIDEO -> MultipartVideoController.getDuration()
            else -> {
                0L
            }
        }
    }

    private fun setMediaPreview(isCameraViewVisible: Boolean) {}

    override fun contentResId(): Int {
        // This layout is the one whose synthetic view properties are imported at the top and used
        // throughout the class.
        return R.layout.fragment_create_card
    }
}
