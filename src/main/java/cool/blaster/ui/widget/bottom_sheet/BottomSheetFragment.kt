/*
 * Hosts a subclass's layout, named by contentResId, inside a bottom-sheet container controlled by
 * BottomSheetBehavior, and finishes the fragment once the sheet reaches the hidden state. The
 * sheet starts hidden and is collapsed after a 100 ms delay so that it slides in. Tapping the
 * backdrop, pressing back or calling hide() all set the state to hidden, and the callback then
 * calls finish(). Subclasses get slide positions through onContentOffsetChanged.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.updatePadding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.inflate
import kotlin.math.max

abstract class BottomSheetFragment : Fragment() {

    /**
     * Lazy because the container getter calls requireView; first access must wait until the view
     * exists.
     */
    val bottomSheetBehavior: BottomSheetBehavior<FrameLayout> by lazy {
        BottomSheetBehavior.from(bottomSheetContainer)
    }

    override val swipeType: Fragment.SwipeType = Fragment.SwipeType.NONE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        return inflater.inflate(R.layout.view_bottom_sheet_container, container, false)
    }

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        // Adds the status bar height to the container's initial top padding so the sheet stops
        // below the status bar.
        bottomSheetContainer.doOnApplyWindowInsets { _, initialPadding ->
            bottomSheetContainer.updatePadding(top = initialPadding.top + getStatusBarHeight())
        }

        // Dims the backdrop only when the fragment directly below this one is also a
        // BottomSheetFragment.
        if (isOverOnBottomSheet()) {
            view.setBackgroundColor(resources.getColor(R.color.black40))
        }

        view.setOnClickListener { bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN }
        val contentView = bottomSheetContainer.inflate(contentResId(), attachToRoot = false)
        (contentView as? ViewGroup)?.layoutTransition?.setAnimateParentHierarchy(false)
        bottomSheetContainer.addView(
            contentView,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        )

        bottomSheetBehavior.apply {
            isHideable = true
            halfExpandedRatio = 0.9f
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) finish()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    try {
                        // Offset is the root height minus the container's bottom edge, floored at
                        // minus the content height. For example, with root 2000 and content 400, a
                        // bottom of 2300 gives -300, and a bottom of 2600 gives max(-600, -400) =
                        // -400.
                        onContentOffsetChanged(max(view.measuredHeight - bottomSheetContainer.bottom, -contentView.measuredHeight))
                    } catch(e: Exception) {
                        // slide updates are best effort
                    }
                }
            })
        }

        view.postDelayed({ bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED }, 100)
    }

    open fun onContentOffsetChanged(offset: Int) { }

    /**
     * Only starts the hide animation; finish() runs later from the hidden-state callback.
     */
    override fun onBackPressed(): Boolean {
        hide()
        return false
    }

    private fun isOverOnBottomSheet(): Boolean {
        val fragments = parentFragmentManager.fragments
        // Looks at the second-to-last fragment in the manager, on the assumption that this
        // fragment is the last one; with fewer than two fragments it yields null, which gives
        // false.
        return fragments.getOrNull(fragments.size - 2) is BottomSheetFragment
    }

    fun hide() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * The view is looked up again on every access and throws if the fragment has no view.
     */
    val bottomSheetContainer: FrameLayout
        get() = requireView().findViewById(cool.blaster.app.R.id.bottomSheetContainer)
}
