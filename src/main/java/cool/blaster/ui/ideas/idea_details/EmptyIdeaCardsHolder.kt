/*
 * Builds, in code, the holder for an idea whose card list is empty. A padded, centered text in the
 * title color shows ideas_single_empty with a drawable above it. It sits inside a frame that spans
 * the list width and is pushed down by a top padding.
 */
package cool.blaster.ui.ideas.idea_details

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.getColor

class EmptyIdeaCardsHolder(
        context: Context
) : RecyclerView.ViewHolder(
        createLayout(context)
) {

    companion object {
        /**
         * This is a companion function because the layout must exist before the ViewHolder
         * superclass constructor runs, when no instance members are available yet.
         */
        private fun createLayout(context: Context): FrameLayout {
            return cool.blaster.ui.widget.FrameLayout(context).apply {
                val view = AppCompatTextView(context).apply {
                    // Font loading is skipped in the layout editor preview, where isInEditMode is
                    // true.
                    if (!isInEditMode)
                        typeface = ResourcesCompat.getFont(context, R.font.google_sans_medium)
                    textSize = 19f
                    setTextColor(getColor(R.color.title))
                    setPadding(dp(48), 0, dp(48), 0)
                    gravity = Gravity.CENTER
                    setText(R.string.ideas_single_empty)
                    setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0, R.drawable.ic_camera_video_noaccess, 0, 0
                    )
                    compoundDrawablePadding = dp(16)
                }
                addView(
                        view, cool.blaster.ui.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER
                }
                )
                setPadding(0, dp(122), 0, 0)
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
        }
    }
}
