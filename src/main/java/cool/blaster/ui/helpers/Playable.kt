package cool.blaster.ui.helpers

/**
 * A list item or view whose animation the owner starts and stops.
 */
interface Playable {
    fun toggleAnimation(value: Boolean)
}
