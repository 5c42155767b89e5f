/*
 * Lists device media from MediaController's shared lists: videos when type is
 * MediaController.VIDEO, and images for any other type. A folder filter can narrow the list.
 * `data` is a snapshot taken at construction and refreshed only by updateFilter or forceUpdate,
 * and each refresh calls notifyDataSetChanged. While MediaController reports loading for this
 * type, one progress footer row is appended after the items. Only real items are bound; getItem
 * returns null for the footer position.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import cool.blaster.R
import cool.blaster.app.MediaController
import cool.blaster.app.MediaController.MediaFileFilter
import cool.blaster.ui.widget.FooterProgress
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import java.util.Locale

/**
 * MediaController.VIDEO shows videos; every other value shows images.
 */
class MediaAdapter(val type: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var filter: MediaFileFilter = MediaFileFilter.All
    /**
     * This must follow `filter`, because getList reads filter during construction.
     */
    private var data = getList()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Thumbnails are decoded at 56 dp square through ResizeOptions, so full-size images are
        // not decoded for small previews.
        private val size = dp(56)
        private val previewImage = itemView.findViewById<SimpleDraweeView>(R.id.previewImage).apply {
            hierarchy.actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP
        }

        private val videoDuration = itemView.findViewById<TextView>(R.id.videoDuration)
        private val gradient = itemView.findViewById<View>(R.id.gradient)

        fun bind(media: MediaController.MediaEntry) {
            previewImage.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(previewImage.controller)
                .setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(media.uri).apply {
                        resizeOptions = ResizeOptions(size, size)
                    }.build()
                )
                .build()

            // type MediaController.VIDEO is a video entry
            if (media.type == MediaController.VIDEO) {
                videoDuration.isVisible = true
                gradient.isVisible = true
                // Throws ClassCastException if a MediaController.VIDEO entry is not a VideoEntry.
                media as MediaController.VideoEntry

                // Whole units are divided into minutes and seconds; for example 125000 becomes 125
                // and is shown as "2:05". Minutes are not capped, so 3725 shows as "62:05".
                val duration = media.duration / 1000

                videoDuration.text = String.format(
                    Locale.getDefault(), "%d:%02d", duration / 60, duration % 60)
            } else {
                gradient.isVisible = false
                videoDuration.isVisible = false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The footer is a plain progress view with no binding, and it wraps its own height.
        if (viewType == loadingType) {
            return RecyclerListView.Holder(
                FooterProgress(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
                }
            )
        }

        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder is skipped here because it has no data.
        if (holder is Holder) {
            holder.bind(data[position])
        }
    }

    /**
     * With 10 items and loading in progress, the count is 11; the last position is the footer.
     */
    override fun getItemCount(): Int = data.size.let { if (isFooterLoading()) it + 1 else it }

    override fun getItemViewType(position: Int): Int {
        // Only positions past the end of data are the footer, and only while loading.
        return if (position >= data.size && isFooterLoading()) loadingType else defaultType
    }

    fun updateFilter(newFilter: MediaFileFilter) {
        // If the new filter equals the current one, the reload and the full notify are skipped.
        if (filter == newFilter) {
            return
        }
        filter = newFilter
        data = getList()

        notifyDataSetChanged()
    }

    fun forceUpdate() {
        // This re-reads MediaController's lists even when the filter is unchanged, for callers
        // whose lists have changed.
        data = getList()
        notifyDataSetChanged()
    }

    /**
     * Returns null out of range, which includes the footer position.
     */
    fun getItem(position: Int) = data.getOrNull(position)

    private fun isFooterLoading(): Boolean {
        return if (type == MediaController.VIDEO) {
            // Either the first load or an offset load of this media type keeps the footer shown.
            MediaController.isVideosLoading || MediaController.isOffsetVideosLoading
        } else {
            MediaController.isImagesLoading || MediaController.isOffsetImagesLoading
        }
    }

    private fun getList(): List<MediaController.MediaEntry> {
        return when (type) {
            MediaController.VIDEO -> MediaController.videos
            else -> MediaController.images
        }.let { list ->
            return@let when (filter) {
                is MediaFileFilter.All -> list
                is MediaFileFilter.ByParentFolder -> list.filter(filter::filter)
            }
        }
    }

    companion object {
        const val defaultType = 1
        const val loadingType = 2
    }
}
