/*
 * No-op handler for viewers count clicks; invoking it does nothing.
 */
package cool.blaster.ui.stream.base

object ViewersCountClicked : () -> Unit {
    override fun invoke() { }
}
