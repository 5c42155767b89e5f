/*
 * Adapts a list of SheetItem rows for a bottom sheet, where a row is a plain action, a toggle
 * switch or a checkmark in a single-choice group. The click listener set once per holder in
 * onCreateViewHolder changes the shared SheetItem objects, updates FeedManager.gendersFilter for
 * the two gender rows, and reports the click to the optional listener. Visual updates go through
 * notifyItemChanged with a payload, which onBindViewHolder routes to the holder's partial setters
 * instead of a full bind.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.Gender
import cool.blaster.ui.feed.FeedManager
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.gone
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.visible
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_bottom_sheet_list.*

class BottomSheetListAdapter(
        private val dialog: BottomSheetDialog,
        private val items: List<SheetItem>,
        private val onItemClickListener: OnBottomSheetItemClickListener?
) : RecyclerView.Adapter<BottomSheetListAdapter.ItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val holder = ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bottom_sheet_list,
                parent,
                false))
        // The listener is attached once per holder, so it reads the current adapterPosition on
        // every click instead of a position captured at creation.
        holder.itemView.setOnClickListenerWithLock {
            // Switch rows flip the stored isChecked and mirror it on the switch right away; this
            // new value is what the listener receives.
            if (items[holder.adapterPosition].hasSwitch) {
                val isChecked = !items[holder.adapterPosition].isChecked
                items[holder.adapterPosition].isChecked = isChecked
                holder.itemSwitch.isChecked = isChecked

                //dirty hack for genders
                when(items[holder.adapterPosition].title) {
                    // Keeps at least one gender selected and expects the males row directly after
                    // the females row. Example: with the filter {MALE}, switching females on gives
                    // {MALE, FEMALE}; switching females off sets {MALE} and forces the next row
                    // on.
                    R.string.search_gender_females -> {
                        if (isChecked) {
                            // all is also true for an empty set, so an empty filter becomes both
                            // genders here.
                            if (FeedManager.gendersFilter.all { it == Gender.MALE }) {
                                FeedManager.gendersFilter = setOf(Gender.MALE, Gender.FEMALE)
                            } else {
                                FeedManager.gendersFilter = setOf(Gender.FEMALE)
                            }
                        } else {
                            FeedManager.gendersFilter = setOf(Gender.MALE)
                            // Position plus one must be the males row, or this checks an unrelated
                            // item or indexes past the list.
                            items[holder.adapterPosition + 1].isChecked = true
                            notifyItemChanged(holder.adapterPosition + 1, ItemViewHolder.SWITCH_PAYLOAD)
                        }
                    }
                    // Mirrors the females branch, with the females row expected one position
                    // earlier.
                    R.string.search_gender_males -> {
                        if (isChecked) {
                            if (FeedManager.gendersFilter.all { it == Gender.FEMALE }) {
                                FeedManager.gendersFilter = setOf(Gender.MALE, Gender.FEMALE)
                            } else {
                                FeedManager.gendersFilter = setOf(Gender.MALE)
                            }
                        } else {
                            FeedManager.gendersFilter = setOf(Gender.FEMALE)
                            items[holder.adapterPosition - 1].isChecked = true
                            notifyItemChanged(holder.adapterPosition - 1, ItemViewHolder.SWITCH_PAYLOAD)
                        }
                    }
                }

                onItemClickListener?.onSheetItemClick(dialog, items[holder.adapterPosition].title, isChecked)
            } else if (items[holder.adapterPosition].hasMark) {
                // Marks behave like radio buttons: tapping the row that is already marked does
                // nothing and reports no click.
                if (!items[holder.adapterPosition].isChecked) {
                    // Every row is rewritten and refreshed so the previously marked one clears;
                    // the listener then always receives true.
                    items.forEachIndexed { index, sheetItem ->
                        sheetItem.isChecked = (index == holder.adapterPosition)
                        notifyItemChanged(index, ItemViewHolder.MARK_PAYLOAD)
                    }
                    onItemClickListener?.onSheetItemClick(dialog, items[holder.adapterPosition].title, items[holder.adapterPosition].isChecked)
                }
            } else {
                // Plain rows only report the click, always with false.
                onItemClickListener?.onSheetItemClick(dialog, items[holder.adapterPosition].title, false)
            }

        }
        return holder
    }

    override fun getItemCount() = items.size

    // Only the first payload is inspected, and an unknown payload leaves the row as it is; an
    // empty list falls back to a full bind.
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(items[position])
        } else {
            when (payloads[0]) {
                ItemViewHolder.MARK_PAYLOAD -> holder.setMarked()
                ItemViewHolder.SWITCH_PAYLOAD -> holder.setChecked()
            }
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    // Reaches the row's views through the synthetic LayoutContainer lookups and remembers the
    // bound item for the partial updates.
    class ItemViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        companion object {
            /**
             * Distinct tags that tell onBindViewHolder which partial update to run.
             */
            const val SWITCH_PAYLOAD = 322
            const val MARK_PAYLOAD = 1337
        }

        /**
         * Set by bind; setMarked and setChecked read it, so they need a full bind first.
         */
        lateinit var item: SheetItem

        init {
            // The switch only shows state, so touches on it fall through to the row's click
            // listener.
            itemSwitch.isClickable = false
        }

        fun bind(item: SheetItem) {
            this.item = item
            // An icon value of zero or less means no icon and hides the image.
            if (item.icon > 0) {
                genderImg.setImageResource(item.icon)
                genderImg.visible()
            } else {
                genderImg.gone()
            }

            // The version row formats its string with an argument instead of showing the plain
            // resource.
            if (item.title != R.string.settings_info_version) {
                title.setText(item.title)
            } else {
                title.text = item.title.getString("2.2.1")
            }
            // A titleColor of zero or less falls back to the default item title color.
            title.setTextColor((if (item.titleColor > 0) item.titleColor else R.color.itemTitle).getColor())
            if (item.hasSwitch) {
                setChecked()
                itemSwitch.visible()
            } else {
                itemSwitch.gone()
            }
            // The background is always reset because holders are recycled: highlighted rows get a
            // solid color, and the rest get the theme's selectable background back.
            if (item.hasMark && item.isChecked) {
                mark.visible()
                itemView.setBackgroundColor(ContextCompat.getColor(containerView.context, R.color.colorBlueLight))
            } else {
                mark.gone()
                val outValue = TypedValue()
                itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                itemView.setBackgroundResource(outValue.resourceId)
            }
        }

        /**
         * Partial update for MARK_PAYLOAD that repeats bind's background logic without touching
         * the text or icon.
         */
        fun setMarked() {
            if (item.isChecked) {
                mark.visible()
                itemView.setBackgroundColor(ContextCompat.getColor(containerView.context, R.color.colorBlueLight))
            } else {
                mark.gone()
                val outValue = TypedValue()
                itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                itemView.setBackgroundResource(outValue.resourceId)
            }
        }

        /**
         * Partial update for SWITCH_PAYLOAD, used when another row's click forced this switch on.
         */
        fun setChecked() {
            itemSwitch.isChecked = item.isChecked
        }

    }

}
