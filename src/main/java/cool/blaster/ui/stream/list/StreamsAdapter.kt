/*
 * Adapter for a streams list that mixes three row kinds: stream cards, a banner and a header. The
 * holder is picked by matching each item's viewType against layout ids. Stream cards inflate their
 * layout asynchronously into an AsyncFrameLayout, and binding waits until inflation has finished.
 * Most view updates are queued through UIJobScheduler. change() compares the old and new item
 * field by field and re-queues only the parts that differ. Preview animation is switched on or off
 * whenever the card's visibility to the user changes and whenever Fresco sets the final preview
 * image.
 */
package cool.blaster.ui.stream.list

import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import cool.blaster.R
import cool.blaster.api.data.stream.StreamData
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.ui.widget.AsyncFrameLayout
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.ui.widget.stream.StreamOnlineWaveView
import cool.blaster.util.ImageUtil
import cool.blaster.util.UIJobScheduler
import cool.blaster.util.doOnVisibleForUserChanged
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StreamsAdapter(
    private val onItemClicks: (stream: StreamData) -> Unit,
    private val onBannerClicks: (String) -> Unit
) : BaseAdapter<StreamListItem, BaseViewHolder<StreamListItem>>() {

    /**
     * The item's viewType is a layout resource id, so it can be matched directly against R.layout
     * values in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<StreamListItem> {
        // Any viewType other than the three layouts listed here throws, so every item must report
        // one of them.
        val viewHolder = when (viewType) {
            R.layout.item_stream -> StreamViewHolder(parent, onItemClicks)
            R.layout.item_stream_banner -> BannersViewHolder(parent, onBannerClicks)
            R.layout.item_stream_header -> HeaderViewHolder(parent)
            else -> throw IllegalStateException("viewType: $viewType is not support!")
        }
        // This is an unchecked cast. It holds only while each item whose viewType is a given
        // layout is the matching StreamListItem subclass the holder expects.
        return viewHolder as BaseViewHolder<StreamListItem>
    }

    inner class StreamViewHolder(
        parentView: ViewGroup,
        onItemClicks: (stream: StreamData) -> Unit
    ) : BaseViewHolder<StreamListItem.Item>(AsyncFrameLayout(parentView.context)) {

        /**
         * Holds the preview reload started by change(). It is cancelled when a newer reload
         * replaces it or when the view detaches.
         */
        private var previewJob: Job? = null

        private val width: Int
        private val height: Int

        /**
         * Latest value reported by the visibility callback. updatePreviewAnimationState reads it
         * to decide whether the preview animates.
         */
        var isVisibleForUser = false

        init {
            itemView.setOnClickListenerWithLock {
                onItemClicks(item.stream)
            }

            // Two columns separated by the grid spacing, with a fixed aspect ratio
            val gridItemSpace = resources.getDimensionPixelSize(R.dimen.streams_grid_item_space)
            // This needs the parent to be measured already. For example, 1080 px wide with 24 px
            // spacing gives (1080 - 24) / 2 = 528 px per column, and a height of 528 * 1.1731844 ≈
            // 619 px.
            width = ((parentView.measuredWidth - gridItemSpace) / 2f).toInt()
            height = (width * 1.1731844f).toInt()

            (itemView as AsyncFrameLayout).inflateAsync(
                R.layout.item_stream, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            )

            // On each visibility change the flag is stored first, so the animation state that
            // follows uses the new value.
            itemView.doOnVisibleForUserChanged {
                isVisibleForUser = it
                updatePreviewAnimationState()
            }
        }

        override fun onDetachedFromWindow() {
            // Cancelling stops a pending reload from rebinding the preview after the holder has
            // left the window.
            previewJob?.cancel()
        }

        override fun bind(item: StreamListItem.Item) {
            (itemView as AsyncFrameLayout).invokeWhenInflated {
                bindPreview(item.stream.preview)
                bindViewersAmount(item.stream.viewersAmount)
                updateMetaInfo(item.stream.meta)
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.titleText)?.text = item.stream.name }
                // The subtitle is hidden when it is null or empty and shown otherwise; its text is
                // queued as a separate job.
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.subtitleText)?.isGone = item.stream.subtitle.isNullOrEmpty() }
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.subtitleText).text = item.stream.subtitle }
                // Unlike the other fields, the online indicator is set immediately rather than
                // queued.
                containerView.findViewById<StreamOnlineWaveView>(cool.blaster.app.R.id.onlineIconImageView).isVisible = item.stream.status == StreamData.Status.ONLINE
            }
        }

        override fun change(oldItem: StreamListItem.Item, newItem: StreamListItem.Item) {
            // Only a change in the preview URL starts a reload; a changed blurred-frame URL alone
            // does not trigger one.
            if (oldItem.stream.preview.previewUrl != newItem.stream.preview.previewUrl) {
                previewJob?.cancel()
                val url = newItem.stream.preview.previewUrl ?: ""
                // Load the new animated preview off the main thread before rebinding it
                previewJob = CoroutineScope(Dispatchers.Main.immediate + Job()).launch {
                    try {
                        withContext(Dispatchers.IO) { ImageUtil.loadAnimatedImageURL(context, url) }
                    } catch (e: Exception) {
                        return@launch
                    }
                    try {
                        // bindPreview only queues the controller swap, so this returns before the
                        // image is actually shown.
                        bindPreview(newItem.stream.preview)
                    } catch (e: Exception) {
                        return@launch
                    }
                }
            }

            // Each remaining field is compared separately, so an unchanged field costs no view
            // work.
            if (oldItem.stream.viewersAmount != newItem.stream.viewersAmount) {
                bindViewersAmount(newItem.stream.viewersAmount)
            }

            if (oldItem.stream.meta != newItem.stream.meta) {
                updateMetaInfo(newItem.stream.meta)
            }

            if (oldItem.stream.status != newItem.stream.status) {
                UIJobScheduler.submitJob { containerView.findViewById<StreamOnlineWaveView>(cool.blaster.app.R.id.onlineIconImageView)?.isVisible = newItem.stream.status == StreamData.Status.ONLINE }
            }

            if (oldItem.stream.name != newItem.stream.name) {
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.titleText)?.text = newItem.stream.name }
            }

            if (oldItem.stream.subtitle != newItem.stream.subtitle) {
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.subtitleText)?.isGone = newItem.stream.subtitle.isNullOrEmpty() }
                UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.subtitleText)?.text = newItem.stream.subtitle }
            }
        }

        fun bindPreview(preview: StreamData.Preview) {
            UIJobScheduler.submitJob {
                val previewUri = UriUtil.parseUriOrNull(preview.previewUrl)
                // An unparseable URL gives a null URI and therefore no request for that image.
                val previewRequest = previewUri?.let {
                    ImageRequestBuilder
                        .newBuilderWithSource(it)
                        .setShouldDecodePrefetches(true)
                        .build()
                }

                val bluredImageUri = UriUtil.parseUriOrNull(preview.bluredFrameUrl)
                val bluredImageRequest = bluredImageUri?.let {
                    ImageRequestBuilder.newBuilderWithSource(it)
                        .setShouldDecodePrefetches(true)
                        .build()
                }

                val newDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(previewRequest)
                    .also { builder -> bluredImageRequest?.let { builder.setLowResImageRequest(it) } }
                    .setOldController(containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.previewDraweeView).controller)
                    .setCallerContext(context)
                    .setControllerListener(object : BaseControllerListener<ImageInfo>() {
                        override fun onFinalImageSet(
                            id: String?, imageInfo: ImageInfo?, animatable: Animatable?
                        ) {
                            // Once the final image is set there may be an animation, so its state
                            // is reapplied from isVisibleForUser.
                            updatePreviewAnimationState()
                        }
                    })

                val controller = newDraweeControllerBuilder.build()
                containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.previewDraweeView).controller = controller
            }
        }

        fun updatePreviewAnimationState() {
            (itemView as? AsyncFrameLayout)?.invokeWhenInflated {
                // The safe cast and the inflation callback let this run from visibility events
                // fired before the layout is ready.
                containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.previewDraweeView)?.toggleAnimationState(isVisibleForUser)
            }
        }

        fun bindViewersAmount(amount: Int) {
            // Shows the raw count with no formatting.
            UIJobScheduler.submitJob { containerView.findViewById<TextView>(cool.blaster.app.R.id.viewersAmountText)?.text = amount.toString() }
        }

        fun updateMetaInfo(meta: String?) {
            UIJobScheduler.submitJob {
                // A null or empty meta hides the label entirely; otherwise it is made visible and
                // given the text.
                if (meta.isNullOrEmpty()) {
                    containerView.findViewById<TextView>(cool.blaster.app.R.id.streamIdAndUserId)?.visibility = View.GONE
                } else {
                    containerView.findViewById<TextView>(cool.blaster.app.R.id.streamIdAndUserId)?.visibility = View.VISIBLE
                    containerView.findViewById<TextView>(cool.blaster.app.R.id.streamIdAndUserId)?.text = meta
                }
            }
        }
    }

    class BannersViewHolder(
        parentView: ViewGroup,
        onBannerClicks: (String) -> Unit
    ) : BaseViewHolder<StreamListItem.Banners>(parentView.inflate(R.layout.item_stream_banner)) {

        init {
            itemView.setOnClickListenerWithLock {
                // Clicks use the first banner's url and do nothing when it is null. An empty
                // banners list would make first() throw.
                onBannerClicks(item.banners.first().url ?: return@setOnClickListenerWithLock)
            }
        }

        override fun bind(item: StreamListItem.Banners) {
            containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.image).setWebpAnimation(
                item.banners.first().image, item.banners.first().image
            )
        }

        override fun change(oldItem: StreamListItem.Banners, newItem: StreamListItem.Banners) {
            // Only the first banner's image is compared, so changes to other banners or to the url
            // cause no rebind.
            if (oldItem.banners.first().image != newItem.banners.first().image)
                containerView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.image).setWebpAnimation(
                    item.banners.first().image, item.banners.first().image
                )
        }
    }

    /**
     * The header uses a fixed layout and adds no binding of its own.
     */
    class HeaderViewHolder(
        parentView: ViewGroup
    ) : BaseViewHolder<StreamListItem.Header>(parentView.inflate(R.layout.item_stream_header))
}
