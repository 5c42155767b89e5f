/*
 * Shows a screen for streaming from a PC with OBS, which shows a link, copies it on tap and
 * switches between content, error and loading views. onViewAvailable first does one-time setup:
 * insets padding, close and copy handlers, the animation and the expiration text. It then
 * subscribes to five LiveData values from StreamFromObsViewModel, each driving one view's text or
 * visibility. Observers use viewLifecycleOwner, so they stop when the view is destroyed.
 */
package cool.blaster.ui.stream.obs

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.app.R as AppR
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.copyToClipboard
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast

class StreamFromObsFragment : Fragment() {
    /**
     * Created lazily through viewModels(), so it is scoped to this fragment and kept across
     * configuration changes.
     */
    private val viewModel: StreamFromObsViewModel by viewModels()

    override val swipeType = SwipeType.LEFT

    override fun contentResId() = R.layout.fragment_obs

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        with(view) {
            // Push the content below the status bar
            doOnApplyWindowInsets { v, initialPadding ->
                v.setPadding(
                    v.paddingLeft,
                    initialPadding.top + getStatusBarHeight(),
                    v.paddingRight,
                    v.paddingBottom
                )
            }

            findViewById<ImageView>(AppR.id.closeBtn).setOnClickListenerWithLock {
                finish()
            }
            findViewById<TextView>(AppR.id.link).apply {
                setOnClickListenerWithLock {
                    toast(R.string.notif_copied_link)
                    // Reads the link's text at click time, so it copies whatever the data observer
                    // last wrote, or the layout's initial text if no data has arrived yet.
                    copyToClipboard(requireView().findViewById<TextView>(AppR.id.link).text.toString())
                }
            }
            findViewById<SimpleDraweeView>(AppR.id.image).setWebpAnimation("https://cdn.streamapp.example/images/imac-animation.webp")
            findViewById<TextView>(AppR.id.expiration).apply {
                // Fills the resource's placeholder with the fixed value 30, passed as a string.
                text = getString(
                    R.string.settings_live_from_pc_expiration,
                    30.toString()
                )
            }

            viewModel.data.observe(viewLifecycleOwner) {
                findViewById<TextView>(AppR.id.link).text = it
            }
            viewModel.isContentVisible.observe(viewLifecycleOwner) {
                // content is a Group, so this one flag shows or hides every view the group
                // references.
                findViewById<Group>(AppR.id.content).isVisible = it
            }
            viewModel.isErrorVisible.observe(viewLifecycleOwner) {
                findViewById<View>(AppR.id.itemError).isVisible = it
            }
            viewModel.isLoading.observe(viewLifecycleOwner) {
                findViewById<ProgressBar>(AppR.id.progressBar).isVisible = it
            }
            viewModel.isRetryLoading.observe(viewLifecycleOwner) {
                // Separate from progressBar, so a retry spinner can show without the main loading
                // indicator.
                findViewById<ProgressBar>(AppR.id.retryProgress).isVisible = it
            }
        }
    }
}
