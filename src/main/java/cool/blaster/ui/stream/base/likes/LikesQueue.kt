/*
 * FIFO holding (id, animation) pairs that LikesView cannot show yet; adds beyond maxQueueCapacity
 * are dropped without notice, and pollItem returns null when empty.
 */
package cool.blaster.ui.stream.base.likes

import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue

class LikesQueue(
    private val maxQueueCapacity: Int
) {
    private val queue: Queue<Pair<String, EmojiAnimationData>> = LinkedBlockingQueue()

    fun isQueueFull(): Boolean {
        return queue.size >= maxQueueCapacity
    }

    fun isQueueEmpty() = queue.isEmpty()

    fun clear() = queue.clear()

    fun addToQueueIfNotFull(id: String, item: EmojiAnimationData) {
        if (!isQueueFull()) queue.add(id to item)
    }

    fun pollItem(): Pair<String, EmojiAnimationData>? {
        return queue.poll()
    }
}
