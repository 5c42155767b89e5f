/*
 * Holder for the ideas header row, which binds nothing and only wraps the inflated view.
 */
package cool.blaster.ui.adapter.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

class IdeasHeaderItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

}
