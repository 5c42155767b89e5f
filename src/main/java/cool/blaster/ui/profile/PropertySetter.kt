/*
 * Turns a bound Boolean property into a callback that assigns each value it receives.
 */
package cool.blaster.ui.profile

import kotlin.reflect.KMutableProperty0

class PropertySetter(
    private val property: KMutableProperty0<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        property.set(value)
    }
}
