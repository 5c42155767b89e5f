package cool.blaster.ui.widget.cards

import cool.blaster.api.method.SeenCardRequest
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Read/write reference to itemView.seenCardRequest. set accepts only a SeenCardRequest; null or
 * any other value throws.
 */
class SeenCardRequestRef(val itemView: CardItemView): MutablePropertyReference0Impl(
    itemView,
    CardItemView::class.java,
    "seenCardRequest",
    "getSeenCardRequest()Lcool/blaster/api/method/SeenCardRequest;",
    0
) {

    override fun get(): Any? {
        return itemView.seenCardRequest
    }

    override fun set(value: Any?) {
        itemView.seenCardRequest = value as SeenCardRequest
    }
}
