/*
 * Lists media folders in a RecyclerView, taking video folders from MediaController when type is
 * MediaController.VIDEO and image folders otherwise. The folder list is read again on each access
 * instead of being copied. While showLoading is true, the adapter shows exactly one loading row
 * that cannot be clicked. Otherwise each row shows a folder's title and item count, and tapping it
 * passes the folder to onFolderSelectedListener. The only refreshes this adapter issues come from
 * the selectedFilter and showLoading setters, and each one rebinds every row.
 */
package cool.blaster.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.app.MediaController

import kotlinx.android.synthetic.main.item_gallery_folder.view.*

class GalleryPickerFoldersAdapter(private val type: Int) : RecyclerView.Adapter<GalleryPickerFoldersAdapter.Holder>() {

    // type MediaController.VIDEO selects video folders, anything else image folders
    private val data: List<MediaController.MediaFolder>
        get() = if (type == MediaController.VIDEO) MediaController.videosFolders else MediaController.imagesFolders

    // The default is a no-op, so taps that happen before a listener is assigned do nothing.
    var onFolderSelectedListener: (MediaController.MediaFolder) -> Unit = {}

    // A row is highlighted by comparing filters, not folders, so every folder whose mediaFilter
    // equals this value shows as selected.
    var selectedFilter: MediaController.MediaFileFilter = MediaController.MediaFileFilter.All
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // Only the size of this list is used, which fixes the loading state at one row; its folder is
    // never bound.
    private val dataPlaceholder = listOf(MediaController.MediaFolder("", 0, MediaController.MediaFileFilter.All))
    var showLoading = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_folder, parent, false))
    }

    // For example, with five folders loaded and showLoading true the list shows one row, and with
    // showLoading false it shows five.
    override fun getItemCount(): Int = if (showLoading) dataPlaceholder.size else data.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (showLoading) {
            holder.bindLoader()
        } else {
            holder.bind(data[position])
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: MediaController.MediaFolder) {
            itemView.tv_name.text = item.mediaFilter.getTitle(type)
            itemView.tv_count.text = "${item.itemsCount}"
            itemView.isSelected = selectedFilter == item.mediaFilter
            itemView.setOnClickListener { onFolderSelectedListener.invoke(item) }
        }

        fun bindLoader() {
            itemView.tv_name.setText(R.string.general_loading)
            itemView.tv_count.text = ""
            itemView.isSelected = false
            // Clearing the listener stops a recycled row from keeping the click handler of a
            // folder it showed earlier.
            itemView.setOnClickListener(null)
        }
    }
}
