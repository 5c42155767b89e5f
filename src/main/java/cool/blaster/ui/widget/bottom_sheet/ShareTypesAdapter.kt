/*
 * Lists the share targets from ShareController.apps as icon-and-title rows for one card, and
 * starts downloading that card for the chosen app when its icon is tapped. The item count and each
 * bound row are read straight from the apps list, so adapter positions are taken as indexes into
 * that same list.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.app.ShareController
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.setOnClickListenerWithLock

class ShareTypesAdapter(
    val card: CardData
) : androidx.recyclerview.widget.RecyclerView
        .Adapter<ShareTypesAdapter.ShareViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ShareViewHolder {
        val shareHolder = ShareViewHolder(parent)
        // The listener is set once per holder and reads adapterPosition at tap time, so a recycled
        // holder passes the app for the row it currently shows.
        shareHolder.image.setOnClickListenerWithLock {
            ShareController.downloadCard(
                parent.context,
                card,
                ShareController.apps[shareHolder.adapterPosition]
            )
        }

        return shareHolder
    }

    override fun getItemCount() = ShareController.apps.size

    override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
        holder.apply {
            ShareController.apps[position].apply {
                with(image) {
                    setImageResource(iconRes)
                }

                name.setText(titleRes)
            }
        }
    }

    inner class ShareViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.item_share, parent, false
                )
        ) {

        val image: ImageView = itemView.findViewById(R.id.image)
        val name: AppCompatTextView = itemView.findViewById(R.id.name)
    }
}
