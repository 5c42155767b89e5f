/*
 * Supplies up to maxCount share-app icons from ShareController.apps, each shown as a 40dp centered
 * image, and always keeps the list's last app as the final entry.
 */
package cool.blaster.ui.stream.casting.results

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.ShareController
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.dp

class StreamResultsShareTypesAdapter(maxCount: Int) :
    RecyclerView.Adapter<StreamResultsShareTypesAdapter.ShareViewHolder>() {

    private val items = mutableListOf<ShareController.AppData>()

    init {
        // Takes the first min(maxCount, apps.size) - 1 apps; for example, 6 apps and maxCount 4
        // give indices 0 to 2, and the last app then fills the fourth slot. A maxCount of 0 or 1
        // leaves only the last app.
        for (i in 0 until minOf(maxCount, ShareController.apps.size) - 1)
            items += ShareController.apps[i]
        items += ShareController.apps.last()
    }

    inner class ShareViewHolder(context: Context, val imageView: ImageView = ImageView(context)) :
        RecyclerView.ViewHolder(imageView) {

        init {
            imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            imageView.layoutParams = ViewGroup.LayoutParams(dp(40), dp(40))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
        return ShareViewHolder(parent.context)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        holder.imageView.setImageResource(items[position].iconRes)
    }
}
