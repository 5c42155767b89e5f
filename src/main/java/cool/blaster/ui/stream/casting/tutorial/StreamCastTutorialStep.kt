/*
 * Lists the tutorial pages in display order; the adapter uses each ordinal as the view type and
 * inflates its layoutRes.
 */
package cool.blaster.ui.stream.casting.tutorial

import androidx.annotation.LayoutRes
import cool.blaster.R

enum class StreamCastTutorialStep(@LayoutRes val layoutRes: Int) {
    FIRST_STEP(R.layout.item_stream_cast_intro_step_first),
    SECOND_STEP(R.layout.item_stream_cast_intro_step_second),
    THIRD_STEP(R.layout.item_stream_cast_intro_step_third)
}
