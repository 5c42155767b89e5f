/*
 * Shows TaskListItem rows in a RecyclerView, using each item's layout resource as its view type.
 * onCreateViewHolder inflates that layout and picks the matching holder, and onBindViewHolder
 * casts the item at that position to the matching subclass. setItems replaces the whole list and
 * redraws every row. Task rows pass button clicks to onItemClicks with the item last bound to that
 * holder.
 */
package cool.blaster.ui.store.tasks

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.TaskData
import cool.blaster.util.getString
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

import kotlinx.android.synthetic.main.item_store_header.view.*
import kotlinx.android.synthetic.main.item_store_task.view.*

class TasksAdapter(
        private val onItemClicks: (TaskListItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<TaskListItem> = emptyList()

    fun setItems(items: List<TaskListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    // For example, a HeaderItem returns R.layout.item_store_header, which selects HeaderViewHolder
    // below.
    override fun getItemViewType(position: Int): Int = items[position].getItemViewType()

    // Any view type other than the two task layouts throws.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        R.layout.item_store_header -> HeaderViewHolder(parent.inflate(R.layout.item_store_header))
        R.layout.item_store_task -> TaskViewHolder(parent.inflate(R.layout.item_store_task))
        else -> throw IllegalStateException("incorrect viewType")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts match because each holder's type was chosen from the view type of the same
        // item.
        when (holder) {
            is HeaderViewHolder -> holder.bind(items[position] as TaskListItem.HeaderItem)
            is TaskViewHolder -> holder.bind(items[position] as TaskListItem.TaskItem)
        }
    }

    override fun getItemCount(): Int = items.size

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: TaskListItem.HeaderItem) {
            itemView.headerText.text = item.header
        }
    }
    inner class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the last bound item, because the click listener is set only once while holders are
         * reused for other positions.
         */
        private var item: TaskListItem.TaskItem? = null

        init {
            itemView.button.setOnClickListenerWithLock {
                // The item is read when the click happens, so the callback gets the row currently
                // shown. Before the first bind it is null and the click does nothing.
                item?.let { onItemClicks(it) }
            }
        }

        fun bind(item: TaskListItem.TaskItem) {
            this.item = item
            // mutate() gives this row its own drawable state, so changing the colours does not
            // affect other rows that use the same resource. If the drawable is not a
            // GradientDrawable, gradient is null and the background is cleared.
            val gradient = itemView.resources.getDrawable(R.drawable.bg_store_task, null).mutate() as? GradientDrawable

            gradient?.colors = intArrayOf(
                    item.gradientColorFrom,
                    item.gradientColorTo
            )

            // Inactive tasks are drawn at half opacity.
            itemView.alpha = if (item.status == TaskData.Status.INACTIVE) 0.5F else 1F
            itemView.backgroundView.background = gradient
            itemView.priceText.text = getString(R.string.balance_tasks_get, item.amount.value)
            itemView.titleText.text = item.title
            // Completed tasks keep the button but disable it.
            itemView.button.isEnabled = item.status != TaskData.Status.COMPLETED
            // The button is hidden when there is no text, whether null or empty.
            itemView.button.visibility = if (item.buttonText.isNullOrEmpty()) View.GONE else View.VISIBLE
            itemView.button.text = item.buttonText
        }
    }
}
