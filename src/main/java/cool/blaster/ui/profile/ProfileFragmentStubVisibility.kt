/*
 * Exposes a CommonStubView's isVisible as a property reference for toggling visibility.
 */
package cool.blaster.ui.profile

import androidx.core.view.isVisible
import cool.blaster.ui.widget.CommonStubView
import kotlin.reflect.KMutableProperty0

public fun profileFragmentStubVisibility(view: CommonStubView): KMutableProperty0<Boolean> =
    view::isVisible
