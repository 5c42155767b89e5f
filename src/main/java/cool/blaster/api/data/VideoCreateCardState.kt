/*
 * Holds mutable microphone and music choices, and music counts as present only when non-null.
 */
package cool.blaster.api.data

open class VideoCreateCardState(
        var microphoneEnabled: Boolean,
        var music: Music?
) {

    fun hasMusic(): Boolean = music != null
}
