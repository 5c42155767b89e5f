/*
 * Adds one footer row after the items: the count is one more than the list, position items.size
 * gets FOOTER_VIEW_TYPE and a holder around footerView, and every other position is delegated to
 * the NonFooter methods subclasses override, since the standard ones are final. The footer has no
 * item, so BaseAdapter's bind skips it.
 */
package cool.blaster.ui.common.list

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BasePagingAdapter<T>(val footerView: View) : BaseAdapter<T, RecyclerView.ViewHolder>() {
    companion object {
        /**
         * Subclass view types must avoid this value, or their rows would be given the footer
         * holder.
         */
        const val FOOTER_VIEW_TYPE = 1000
    }

    /**
     * With 4 items the count is 5 and the footer sits at position 4; an empty list still shows the
     * footer at 0.
     */
    final override fun getItemCount(): Int = super.getItemCount() + 1

    final override fun getItemViewType(position: Int): Int {
        return if (position == items.size)
            FOOTER_VIEW_TYPE
        else
            getItemViewTypeNonFooter(position)
    }

    open fun getItemViewTypeNonFooter(position: Int): Int = super.getItemViewType(position)

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == FOOTER_VIEW_TYPE) {
            FooterViewHolder(footerView)
        } else {
            onCreateViewHolderNonFooter(parent, viewType)
        }
    }

    abstract fun onCreateViewHolderNonFooter(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Replaces any layout params on the footer with full width and content height.
            itemView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
