/*
 * Base for pages inside a parent fragment that reports itself visible only while selected and
 * while the parent is visible to the user. The selection callbacks act only on a real change, and
 * position reads the argument written by buildParams.
 */
package cool.blaster.app

import android.os.Bundle
import androidx.core.os.bundleOf

abstract class AppFragmentPage : Fragment() {

    val position get() = requireArguments().getInt(POSITION_ARG)

    private var isSelected = false

    override val swipeType: SwipeType get() = SwipeType.NONE

    fun onParentVisibleStateChanged() {
        updateVisibleState()
    }

    fun onPageSelected() {
        if (!isSelected) {
            isSelected = true
            updateVisibleState()
        }
    }

    fun onPageUnselected() {
        if (isSelected) {
            isSelected = false
            updateVisibleState()
        }
    }

    private fun updateVisibleState() {
        // A missing parent, or a parent that isn't a Fragment, counts as not visible.
        val parentVisible = (parentFragment as? Fragment)?.isVisibleFragmentForUser == true
        val finalState = parentVisible && isSelected
        onToggleVisibleFragment(finalState)
    }

    companion object {
        private const val POSITION_ARG = "position"

        fun buildParams(position: Int): Bundle {
            return bundleOf(
                POSITION_ARG to position
            )
        }
    }
}
