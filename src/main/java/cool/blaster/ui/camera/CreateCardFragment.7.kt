package cool.blaster.ui.camera

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.app.AnimationController
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.ui.widget.BlasterViewPager
import cool.blaster.ui.widget.CameraTabsRecycler
import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.InterviewProgressView
import cool.blaster.ui.widget.NewRecordButton
import cool.blaster.ui.widget.PhotoCardInputLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet
import cool.blaster.ui.widget.cards.CardMediaView
import cool.blaster.util.ShakeDetector
import cool.camera.BlasterCamera

/**
 * Screen for creating a card from the camera. The shown method applies the photo/bio tab state to
 * the shared camera layout.
 */
class CreateCardFragment : Fragment(), NotificationCenter.NotificationCenterDelegate,
    ShakeDetector.Listener, View.OnClickListener, CameraTabsRecycler.ScrollListener,
    BlasterCamera.OnRecordVideoSavedListener, NewRecordButton.Callback, MusicListBottomSheet.Callback,
    CardMediaView.FragmentCardProvider {

    internal val animationController = AnimationController.newInstance()

    /**
     * Only DISABLED and PERMISSIONS get their own layout in updatePhotoBioTabState. RECORDING,
     * RECORDING_TIMER, TUTORIAL and DEFAULT all take the same normal photo/bio layout there.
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
     * Must be assigned before updatePhotoBioTabState runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var photoBioTabState: TabState
    /**
     * Zero-based gradient index. The overlay is drawn with index plus one, so position 0 asks
     * GradientHelper.getGradient60 for 1.
     */
    private var currentGradientPosition = 0

    /**
     * Every lookup goes through requireView(), so this must only run while the fragment's view
     * exists, or it throws IllegalStateException. The animate flag only matters for the normal
     * photo/bio layout. DISABLED and PERMISSIONS are always applied at once.
     */
    private fun updatePhotoBioTabState(animate: Boolean) {
        // Runs first on purpose. Every branch below sets the overlay background again, so the
        // branch's background wins over whatever this sets.
        setGradient(currentGradientPosition, false)
        // Reset for every state, since no branch below shows the video permission panel.
        requireView().findViewById<LinearLayout>(R.id.videoPermissions).visibility = View.GONE
        // Set for every state, including the normal layout where the photo permission panel is
        // hidden.
        requireView().findViewById<ImageView>(R.id.photoPermissionsIcon).setImageResource(cool.blaster.R.drawable.ic_camera_photo_noaccess)
        when (photoBioTabState) {
            // Locked state. The permission panel is reused with the locked text and a gray button,
            // and the gallery shortcut is hidden. The record button is both disabled and hidden.
            // Only the close button and the bottom tabs stay usable, so the user can leave or
            // switch tabs.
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
                // The overlay is set fully opaque here, so a fade left halfway by an earlier
                // animated call does not show through.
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
                // Bottom tabs stay visible in every state, so the user is never stuck on this tab.
                requireView().findViewById<CameraTabsRecycler>(R.id.bottomTabsRecycler).visibility = View.VISIBLE
            }
            // Same panel as DISABLED, but with the access-required text, a blue grant button and
            // the gallery shortcut, so a photo can still be picked without camera access.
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
                // Index plus one, for example position 2 draws gradient 3. This replaces the
                // background setGradient gave the overlay above.
                requireView().findViewById<View>(R.id.overlayColor).background = GradientHelper.getGradient60(currentGradientPosition + 1)
                // The right action becomes the gallery shortcut in both the instant and the
                // animated path, so it is set before they split.
                requireView().findViewById<ImageView>(R.id.actionBtnRight).setImageResource(cool.blaster.R.drawable.ic_camera_gallery)
                requireView().findViewById<TextView>(R.id.actionBtnRightDescription).setText(cool.blaster.R.string.camera_gallery)
                requireView().findViewById<LinearLayout>(R.id.photoPermissions).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.openGallery).visibility = View.GONE
                // Instant path. It sets visibility directly and returns before the animation code,
                // so nothing is left fading.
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
                    // Visible and enabled together here. The animated path instead keeps the
                    // button disabled until its fade ends.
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
                // Recording is blocked while the layout fades in and is enabled again only in the
                // completion callback below.
                requireView().findViewById<NewRecordButton>(R.id.recordButton).isEnabled = false
                // Resets the shared controller before this call queues its own alpha targets.
                animationController.clear()
                // The animated path changes only alpha, never visibility. Views keep whatever
                // visibility an earlier state gave them, so this fade only moves each view toward
                // its target alpha: 1 for the views the normal layout shows, 0 for the rest.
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
                    .setDuration(250L)
                    .start {
                        // Recording is allowed again once the fade has finished
                        requireView().findViewById<NewRecordButton>(R.id.recordButton)?.isEnabled = true
                    }
            }
        }
    }

}
