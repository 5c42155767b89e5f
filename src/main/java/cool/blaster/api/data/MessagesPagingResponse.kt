/*
 * Paged list of messages whose overrides only call the ArrayList versions, so it behaves exactly
 * like an ArrayList under a type of its own.
 */
package cool.blaster.api.data

class MessagesPagingResponse : ArrayList<MessageData>() {
    override val size: Int get() = super.size
    override fun contains(element: MessageData): Boolean = super.contains(element)
    override fun indexOf(element: MessageData): Int = super.indexOf(element)
    override fun lastIndexOf(element: MessageData): Int = super.lastIndexOf(element)
    override fun remove(element: MessageData): Boolean = super.remove(element)
    override fun removeAt(index: Int): MessageData = super.removeAt(index)

}
