/*
 * Exposes a FrameLayout's isVisible as a property reference for callers that read or write it.
 */
package cool.blaster.ui.profile

import androidx.core.view.isVisible
import cool.blaster.ui.widget.FrameLayout
import kotlin.reflect.KMutableProperty0

public fun profileFragmentLayoutVisibility(layout: FrameLayout): KMutableProperty0<Boolean> =
    layout::isVisible
