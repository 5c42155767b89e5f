/*
 * No-op handler for entered messages; the given text is ignored.
 */
package cool.blaster.ui.stream.base

object MessageEntered : (String) -> Unit {
    override fun invoke(it: String) { }
}
