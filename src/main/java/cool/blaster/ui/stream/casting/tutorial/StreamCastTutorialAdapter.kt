package cool.blaster.ui.stream.casting.tutorial

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.ui.common.list.BaseAdapter
import cool.blaster.util.inflate

class StreamCastTutorialAdapter : BaseAdapter<StreamCastTutorialStep, RecyclerView.ViewHolder>() {
    // The view type is the step's ordinal, so it maps straight back to the step's layout.
    override fun getItemViewType(position: Int): Int = items[position].ordinal

    /**
     * Each view type is an ordinal from getItemViewType; holders are never bound, since each
     * step's layout is static.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            parent.inflate(
                StreamCastTutorialStep.values()[viewType].layoutRes
            )
        ) {}
}
