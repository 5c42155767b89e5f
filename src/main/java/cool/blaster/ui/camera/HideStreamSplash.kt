/*
 * A suspendable call that asks the fragment to hide its splash, passing false.
 */
package cool.blaster.ui.camera

class HideStreamSplash(private val fragment: CreateCardFragment) {
    suspend operator fun invoke() {
        fragment.hideSplash(false)
    }
}
