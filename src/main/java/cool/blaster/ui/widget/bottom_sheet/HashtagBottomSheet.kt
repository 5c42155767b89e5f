/*
 * Shows hashtags in a bottom sheet so the user can pick one or none, and keeps the choice in the
 * given HashtagsViewModel. Init builds the layout, lays the sheet out edge to edge, sets its peek
 * height and dismisses the dialog when the sheet is swiped hidden. The adapter puts a "none" row
 * at position 0 and shifts every tag down by one. It reads the current selection from the view
 * model each time a row is bound.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.api.data.Tag
import cool.blaster.ui.editor.HashtagsViewModel
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.SimpleDraweeView
import cool.blaster.util.dp
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.setOnClickListenerWithLock

class HashtagBottomSheet(context: Context, private var hashtagViewModel: HashtagsViewModel) :
    BottomSheetDialog(
        context, R.style.BottomSheet) {

    /**
     * This is built before init runs. Its own init copies the view model's current hashtag list
     * once, so later changes reach it only through setItems.
     */
    val adapter = HashTagListAdapter()

    init {
        val root = View.inflate(context, R.layout.dialog_hashtag, null)
        root.findViewById<View>(R.id.content).background = BottomSheetBgDrawable()
        root.findViewById<RecyclerView>(cool.blaster.app.R.id.itemsRecycler).apply {
            itemAnimator = null
            adapter = this@HashtagBottomSheet.adapter
        }
        root.findViewById<View>(R.id.readyBtn).setOnClickListenerWithLock { dismiss() }
        root.findViewById<View>(R.id.bottomContainer).setOnClickListenerWithLock { dismiss() }

        setContentView(root)


        // The design_bottom_sheet container exists only after setContentView, so this lookup must
        // stay after that call. If it is missing, the flags, the peek height and the hide callback
        // are all skipped.
        val view =  window?.findViewById<View>(R.id.design_bottom_sheet)

        if (view != null) {
            view.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        val behavior = if (view != null) BottomSheetBehavior.from(view) else null

        val displayMetrics = context.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        // This leaves room for the status bar plus dp(54). For example, with a 2000 px screen, a
        // 60 px status bar and dp(54) giving 162, the peek height is 1778 px.
        behavior?.peekHeight =  screenHeight - getStatusBarHeight() - dp(54)
        behavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(
                bottomSheet: View,
                newState: Int
            ) {
                // Swiping the sheet to hidden dismisses the dialog.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss()
                }
            }

            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float
            ) {
            }
        })
    }

    inner class HashTagListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = ArrayList<Tag>()

        init {
            hashtagViewModel.getHashtags().value?.let { items.addAll(it) }
        }

        /**
         * Replaces the whole list and redraws every row. Later changes to newItems do not reach
         * the adapter's own list.
         */
        fun setItems(newItems: ArrayList<Tag>) {
            this.items.apply {
                clear()
                addAll(newItems)
            }
            notifyDataSetChanged()
        }

        /**
         * Returns the index in items of the first tag with this id, not its adapter row, or -1
         * when no tag matches.
         */
        fun getItemPositionById(id: Long): Int {
            for (i in items.indices) {
                if (items[i].id == id) return i
            }
            return -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_hashtag, parent, false)) {
                init {
                    itemView.setOnClickListener {
                        // Position 0 is the "none" entry, so items are shifted by one
                        val position = adapterPosition - 1
                        // Any earlier selection is cleared first, even when the same tag is tapped
                        // again. Example: tag A at row 1 is selected and the user taps row 2. A is
                        // cleared and row 1 redrawn, then B is selected and rows 0 and 2 are
                        // redrawn.
                        hashtagViewModel.getSelectedHashtag()?.let {
                            getItemPositionById(it.id).let { prev ->
                                hashtagViewModel.clearSelectedHashtag()
                                if (prev != -1) notifyItemChanged(prev + 1)
                            }
                        }

                        // Row 0 gives -1 here, so nothing stays selected and only the none row is
                        // redrawn, which shows its mark again.
                        if (position > -1) {
                            hashtagViewModel.selectHashtag(items[position])
                            notifyItemChanged(0)
                            notifyItemChanged(adapterPosition)
                        } else {
                            notifyItemChanged(0)
                        }
                    }
                }
            }

        /**
         * The extra row is the none entry, so an empty tag list still shows one row.
         */
        override fun getItemCount() = items.size + 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position == 0) {
                holder.itemView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.icon).setImageURI("res:///2131231187")
                holder.itemView.findViewById<AppCompatTextView>(cool.blaster.app.R.id.title).setText(R.string.preview_hashtag_popup_none)
            } else {
                holder.itemView.findViewById<SimpleDraweeView>(cool.blaster.app.R.id.icon).setImageURI(items[position - 1].image)
                holder.itemView.findViewById<AppCompatTextView>(cool.blaster.app.R.id.title).text = items[position - 1].parsedTitle
            }
            val selected = hashtagViewModel.getSelectedHashtag()
            // The none row is marked when nothing is selected. A tag row is marked when its id
            // matches the selected tag.
            if ((position == 0 && selected == null) || (selected != null && position > 0 && items[position - 1].id== selected.id)) {
                holder.itemView.findViewById<ImageView>(cool.blaster.app.R.id.mark).visibility = View.VISIBLE
                holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorBlueLight))
            } else {
                holder.itemView.findViewById<ImageView>(cool.blaster.app.R.id.mark).visibility = View.GONE
                // Unselected rows get the theme's selectableItemBackground, which replaces the
                // highlight on a row recycled from a selected one.
                val typedValue = TypedValue()
                holder.itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
                holder.itemView.setBackgroundResource(typedValue.resourceId)
            }
        }
    }
}
