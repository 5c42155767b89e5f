package cool.blaster.ui.profile.statistics

import android.content.Context
import android.util.AttributeSet
import cool.blaster.ui.widget.ProfileStatisticLayout

/**
 * The counters row of the profile and the mini profile: the same buttons as the feed card's row.
 */
class ProfileStatisticsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ProfileStatisticLayout(context, attrs, defStyleAttr)
