/*
 * A suspendable call that asks the fragment to show its splash.
 */
package cool.blaster.ui.camera

class ShowStreamSplash(private val fragment: CreateCardFragment) {
    suspend operator fun invoke() {
        fragment.showSplash()
    }
}
