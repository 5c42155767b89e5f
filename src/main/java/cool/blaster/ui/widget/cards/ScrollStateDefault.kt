/*
 * Scroll state provider that always reports 0.
 */
package cool.blaster.ui.widget.cards

object ScrollStateDefault: () -> Int {
    override fun invoke(): Int = 0
}
