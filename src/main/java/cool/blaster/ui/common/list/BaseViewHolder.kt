/*
 * Base holder that stores the item handed over by BaseAdapter before bind or change runs, so item
 * is readable inside those hooks. change defaults to a full rebind, the lifecycle hooks do nothing
 * unless overridden, and containerView exposes itemView for LayoutContainer view lookup.
 */
package cool.blaster.ui.common.list

import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

@Suppress("LeakingThis")
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView),
    LayoutContainer {
    private var _item: T? = null

    /**
     * Throws before the first bind, and also when the stored item is null.
     */
    val item: T get() = _item ?: throw UninitializedPropertyAccessException("item")

    override val containerView: View
        get() = itemView

    val context: Context
        get() = itemView.context

    val resources: Resources
        get() = itemView.resources

    fun onItemChanged(newItem: T) {
        _item = newItem
    }

    open fun bind(item: T) {
    }

    open fun change(oldItem: T, newItem: T) {
        bind(newItem)
    }

    open fun onViewRecycled() {
    }

    open fun onAttachedToWindow() {
    }

    open fun onDetachedFromWindow() {
    }
}
