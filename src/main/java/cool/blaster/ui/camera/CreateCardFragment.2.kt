package cool.blaster.ui.camera

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import cool.blaster.R
import cool.blaster.api.data.Tag
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendScreenName
import cool.blaster.ui.adapter.GradientsAdapter
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.EmojiKeyboard
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.ZoomFrameLayout
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.blaster.util.animateGone
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.radius
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.setShadow
import cool.camera.BlasterCamera
import cool.camera.BlasterCameraView
import cool.player.ExoPlayerHelper

class CreateCardFragment : Fragment(),
    NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener, View.OnClickListener,
    CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener,
    NewRecordButton.Callback,
    MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    /**
     * 0 until the arguments are read in onViewAvailable.
     */
    var videoIdeaId: Long = 0
    private var videoIdeaName: String? = null

    /**
     * Per-tab state for tab 0 (interview) and tab 1 (multi-video). It stays null until first set.
     */
    private var interviewTabState: TabState? = null
    private var multiVideoTabState: TabState? = null


    /**
     * 0 - Interview tab
     * 1 - Video tab
     * 2 - StreamVideo tab
     * 3 - PhotoBio tab
     */
    var currentTabPosition = 0

    var hashtag: Tag? = null
    private var currentGradientPosition = 0
    private var gradientsLayoutManager: RecyclerView.LayoutManager? = null

    enum class TabState {
        /**
         * is used when recording is on right now
         */
        RECORDING,

        /**
         * is used when timer is counting down to the recording start
         */
        RECORDING_TIMER,

        TUTORIAL,

        /**
         * show permissions screen instead of camera view
         */
        PERMISSIONS,

        /**
         * disabled tabs are not clickable
         */
        DISABLED,

        DEFAULT
    }

    /**
     * Argument keys read once in onViewAvailable.
     */
    companion object {
        const val EXTRA_OPENED_FROM = "createCardFragment.opened_from"
        const val EXTRA_IDEA_ID = "createCardFragment.idea_id"
        const val EXTRA_IDEA_NAME = "createCardFragment.idea_name"
        const val EXTRA_TAG = "createCardFragment.tag"
    }

    var camera: BlasterCameraView? = null

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        ExoPlayerHelper.hardReleaseAllExceptTheLatest()
        // The window resizes for the soft keyboard, so the bottom inset handled below grows while
        // the keyboard is open.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        requireView().findViewById<ConstraintLayout>(R.id.content)
            .doOnApplyWindowInsets { _: View, initialPadding: Rect ->

                val content = requireView().findViewById<ConstraintLayout>(R.id.content)
                // Starting from the padding captured before any insets keeps repeated inset passes
                // from adding up. For example, 0 initial padding plus a 300 px inset gives 300,
                // not 600 on the second pass.
                val bottomPadding = initialPadding.bottom + systemWindowInsetBottom
                content.setPadding(
                    content.paddingLeft,
                    content.paddingTop,
                    content.paddingRight,
                    bottomPadding
                )

                val btn = requireView().findViewById<AppCompatButton>(R.id.ctaBtn)
                with(requireView().findViewById<AppCompatButton>(R.id.ctaBtn).layoutParams as MarginLayoutParams) {
                    // The CTA sits 16 dp above the keyboard while it is open and 60 dp above the
                    // bottom otherwise.
                    bottomMargin = dp(if (isKeyboardShowed) 16 else 60)
                    btn.layoutParams = this
                }
            }

        // Without an explicit tab, the interview tab opens when it already has recorded parts
        if (arguments != null && arguments!!.containsKey(EXTRA_OPENED_FROM)) {
            // The default of 1 only applies if the stored value is not an Int, because the key is
            // known to be present here.
            setCurrentTabPosition(arguments!!.getInt(EXTRA_OPENED_FROM, 1))
        } else {
            setCurrentTabPosition(
                if (InterviewController.hasParts()) {
                    0
                } else if (MultipartVideoController.hasParts()) {
                    1
                } else {
                    1
                }
            )
        }
        if (arguments != null) {
            // Stays 0 when there are no arguments, and becomes -1 when arguments exist without
            // EXTRA_IDEA_ID.
            videoIdeaId = arguments!!.getLong(EXTRA_IDEA_ID, -1)
            videoIdeaName = arguments!!.getString(EXTRA_IDEA_NAME, null)
            hashtag = arguments!!.getParcelable(EXTRA_TAG)
        }

        // The camera view is added at index 0, so it draws beneath every other child of zoomLayout
        // and fills it.
        camera = BlasterCameraView(context, this)

        camera?.radius(dpF(10))
        requireView().findViewById<ZoomFrameLayout>(R.id.zoomLayout)
            .addView(camera, 0, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        requireView().findViewById<CoordinatorLayout>(R.id.mainFrame)
            .setPadding(0, getStatusBarHeight(), 0, 0)
        requireView().findViewById<NewRecordButton>(R.id.recordButton).callback = this

        // The sound button starts hidden but gets its click handler now, so it works once it is
        // shown.
        requireView().findViewById<FrameLayout>(R.id.soundBtn).also {
            it.visibility = GONE
            it.setOnClickListenerWithLock(this)
        }

        requireView().findViewById<ImageView>(R.id.closeBtn)
            .setOnClickListenerWithLock(this)


        requireView().findViewById<ImageView>(R.id.flashBtn).also {
            it.visibility = GONE
        }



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

        requireView().findViewById<RecyclerListView>(R.id.gradients).also {
            gradientsLayoutManager = it.setHorizontalManager()
            it.adapter = GradientsAdapter()
            it.setOnItemClickListener(object : RecyclerListView.OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) {
                    // Tapping the gradient that is already selected does nothing.
                    if (currentGradientPosition != position) {
                        setGradient(position, true)
                    }
                }
            })
        }

        // The initial gradient is applied without animation.
        setGradient(currentGradientPosition, false)

        NotificationCenter.run {
            addObserver(this@CreateCardFragment, 65)
            addObserver(this@CreateCardFragment, 66)
            addObserver(this@CreateCardFragment, 63)
        }
        // Without an avatar, the avatar view is hidden and the name field gets a 16 dp start
        // margin and padding so it begins at the edge.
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
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription)
            .setShowEmojiButton(requireView().findViewById(R.id.showEmojiKeyboard))
        requireView().findViewById<PhotoCardInputLayout>(R.id.cardDescription)
            .setEmojiKeyboard(requireView().findViewById(R.id.emojiKeyboard))

        // The emoji keyboard and its toggle start hidden, even though they are wired to the
        // description input above.
        requireView().findViewById<EmojiKeyboard>(R.id.emojiKeyboard).visibility = GONE
        requireView().findViewById<ImageView>(R.id.showEmojiKeyboard).visibility = GONE

        sendScreenName(this, "Create Card")

        with(MusicController) {
            loadMelodies()
            loadSongs()
        }

        // The state of the selected tab is applied without animation before the tab items are set.
        updateCurrentRecyclerTabState(currentTabPosition, false)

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

        // Positioning waits until the tab recycler has been drawn, so it has a measured size to
        // scroll within.
        requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).runOnDraw {
            requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler)
                .setPosition(currentTabPosition, true)
            requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler)
                .addScrollListener(this)
        }

        // Every overlay label gets the same shadow, using black50 and a 1 dp offset.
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
     * Tab state goes back to DEFAULT only when cancelTimer reports that a timer was actually
     * cancelled. Only tabs 0 and 1 keep a state, so the other tabs are left as they are.
     */
    private fun cancelTimerAndAnimation() {
        val cancel = cancelTimer()

        requireView().findViewById<LottieAnimationView>(R.id.timerAnimationView).also {
            it.cancelAnimation()
            it.visibility = GONE
        }

        // The countdown animation is hidden even when no timer was running.
        if (cancel) {
            when (currentTabPosition) {
                0 -> {
                    interviewTabState = TabState.DEFAULT
                    updateInterviewState(false)
                }
                1 -> {
                    multiVideoTabState = TabState.DEFAULT
                    updateMultiVideoTabState(false)
                }
            }
        }
    }

    /**
     * Puts back the music icon and the 10/7/15/7 dp padding on the sound label. The loading
     * spinner is then hidden, faded out if animated and removed at once otherwise.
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
            // The fade only runs when the spinner is still showing, so an already hidden spinner
            // is not animated again.
            if (progressBar.visibility == VISIBLE) {
                progressBar.animateGone()
            }
        } else {
            requireView().findViewById<ProgressBar>(R.id.musicLoadingProgress).visibility = GONE
        }
    }

}
