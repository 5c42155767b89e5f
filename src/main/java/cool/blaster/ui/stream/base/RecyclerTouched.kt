/*
 * No-op handler for recycler touch changes; the touched flag is ignored.
 */
package cool.blaster.ui.stream.base

object RecyclerTouched : (Boolean) -> Unit {
   override fun invoke(touched: Boolean) { }
}
