/*
 * Turns a mutable Boolean property reference into a plain setter function.
 */
package cool.blaster.ui.profile

import kotlin.reflect.KMutableProperty0

public fun profileFragmentBooleanSetter(property: KMutableProperty0<Boolean>): (Boolean) -> Unit
    = property::set
