/*
 * Models each kind of stream-list row as a sealed subtype whose view type is its layout resource.
 */
package cool.blaster.ui.stream.list

import cool.blaster.R
import cool.blaster.api.data.stream.StreamBanner
import cool.blaster.api.data.stream.StreamData
import cool.blaster.ui.common.list.Identity

sealed class StreamListItem(val viewType: Int) : Identity {
    override val id: Any
        get() = viewType

    object Header : StreamListItem(R.layout.item_stream_header)
    class Banners(val banners: List<StreamBanner>) : StreamListItem(R.layout.item_stream_banner)
    class Item(val stream: StreamData) : StreamListItem(R.layout.item_stream) {
        /**
         * Stream rows are identified by the stream's id, while header and banner rows fall back to
         * their view type.
         */
        override val id = stream.id
    }
}
