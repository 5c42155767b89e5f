/*
 * Presents a bottom sheet listing fixed report reasons, each with an icon and label, and hands the
 * chosen reason's numeric code to a callback before closing. The sheet and its list are built once
 * in init. show stores the ids, the stream flag and the callback, and only then opens the dialog,
 * so the show listener reads the current flag when it picks the title and description. A tap
 * travels from a row holder to the adapter's lambda, which calls the stored callback and then
 * dismisses.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.api.data.ComplainDialogListItem
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.ui.common.list.BaseViewHolder
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock

class ComplainBottomSheet(context: Context, private val isBan: Boolean) : BottomSheetDialog(context, R.style.BottomSheet) {
    /**
     * Display order of the rows. The first value of each entry is the code passed to
     * onReasonChoosed, and the last entry uses code 0 with the "other" icon and label.
     */
    private val items = listOf(
        ComplainDialogListItem(20, R.drawable.ic_actions_report_20, R.string.report_reason_20),
        ComplainDialogListItem(21, R.drawable.ic_actions_report_21, R.string.report_reason_21),
        ComplainDialogListItem(25, R.drawable.ic_actions_report_25, R.string.report_reason_25),
        ComplainDialogListItem(40, R.drawable.ic_actions_report_40, R.string.report_reason_40),
        ComplainDialogListItem(50, R.drawable.ic_actions_report_50, R.string.report_reason_50),
        ComplainDialogListItem(60, R.drawable.ic_actions_report_60, R.string.report_reason_60),
        ComplainDialogListItem(70, R.drawable.ic_actions_report_70, R.string.report_reason_70),
        ComplainDialogListItem(0, R.drawable.ic_actions_report_other, R.string.report_reason_other))
    
    private var title: TextView? = null
    private var description: TextView? = null
    
    private var userId: Long? = null
    private var streamId: Long? = null
    
    /**
     * Written by show before super.show runs, so the show listener sees the value for the opening
     * in progress.
     */
    private var isComplainOnStream = false
    
    /**
     * Replaced on every show call, so a reused sheet reports to the latest caller.
     */
    private var onReasonChoosed: ((reason: Int) -> Unit)? = null
    
    init {
        checkHardwareAcceleration(this)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_complain, null, false)
        
        this.title = view.findViewById(R.id.title)
        this.description = view.findViewById(R.id.description)
    
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)!!
        recycler.run {
            // The item list is fixed at construction, so the RecyclerView's size is declared
            // independent of adapter content.
            setHasFixedSize(true)
            // Receives the tapped row's code. The callback fires first, then the sheet closes.
            adapter = ComplainAdapter(items) {
                onReasonChoosed?.invoke(it)
                dismiss()
            }
        }
        
        setContentView(view)
    
        // Runs on each opening, after show has stored the flag, so the texts follow the latest
        // call.
        setOnShowListener {
            val parent = view.parent as? ViewGroup
            if (parent != null) {
                // Peek height is set to the measured height of the content's container so the
                // sheet opens at that full height. If the parent is not a ViewGroup, the default
                // peek stays.
                behavior.peekHeight = parent.measuredHeight
            }
    
            // There are three outcomes. A ban on a stream gets the stream ban title, a ban
            // elsewhere gets the block title, and any report gets the report title. For example,
            // isBan true with isComplainOnStream false shows actions_block.
            title?.text = if (isBan) {
                if (isComplainOnStream) {
                    context.getString(R.string.stream_user_ban_stream_title)
                } else {
                    context.getString(R.string.actions_block)
                }
            } else {
                context.getString(R.string.actions_report)
            }
    
            // Only a ban on a stream gets its own description. Both other cases share report_desc.
            description?.text = if (isBan) {
                if (isComplainOnStream) {
                    context.getString(R.string.stream_user_ban_stream_description)
                } else {
                    context.getString(R.string.report_desc)
                }
            } else {
                context.getString(R.string.report_desc)
            }
        }
    }
    
    fun show(
        userId: Long?,
        streamId: Long?,
        isComplainOnStream: Boolean,
        onReasonChoosed: ((reason: Int) -> Unit)) {
        this.userId = userId
        this.streamId = streamId
        this.isComplainOnStream = isComplainOnStream
        this.onReasonChoosed = onReasonChoosed
        
        super.show()
    }
    
    class ComplainAdapter(items: List<ComplainDialogListItem>,
                          private val onComplainClick: ((id: Int) -> Unit)): BaseAdapter<ComplainDialogListItem, ComplainAdapter.ComplainHolder>() {
        /**
         * The items are handed to the base adapter once, and nothing here changes them afterwards.
         */
        init {
            this.setItems(items)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplainHolder {
            return ComplainHolder(parent.inflate(R.layout.item_complain))
        }
        
        inner class ComplainHolder(view: View): BaseViewHolder<ComplainDialogListItem>(view) {
    
            override fun bind(item: ComplainDialogListItem) {
                // These ids come from cool.blaster.app.R while the layout comes from
                // cool.blaster.R. Both must resolve to views in item_complain, or the !! throws.
                containerView.findViewById<ImageView>(cool.blaster.app.R.id.icon)!!.setImageResource(item.image)
                containerView.findViewById<TextView>(cool.blaster.app.R.id.title)!!.setText(item.title)
            }
    
            init {
                // The listener is attached once per holder rather than on each bind, so it reads
                // item at click time.
                itemView.setOnClickListenerWithLock {
                    // item is the one last bound to this holder, so the click reports
                    // that row's reason code.
                    this@ComplainAdapter.onComplainClick.invoke(this.item.id)
                }
            }
        }
    }
}
