package cool.blaster.ui.helpers

import androidx.recyclerview.widget.PagerSnapHelper

/**
 * Snaps a full-screen card list one page per fling.
 */
class BlasterPagerSnapHelper : PagerSnapHelper()
