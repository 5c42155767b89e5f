/*
 * Shows each entry of GradientHelper.gradients as a GradientOvalView built in code, with no layout
 * inflation, so the row count follows that list.
 */
package cool.blaster.ui.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import cool.blaster.ui.widget.GradientHelper
import cool.blaster.ui.widget.GradientOvalView

class GradientsAdapter : RecyclerView.Adapter<GradientsAdapter.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(GradientOvalView(parent.context))

    override fun getItemCount() = GradientHelper.gradients.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Only the first two colours of each gradient entry are passed to the oval.
        with(GradientHelper.gradients[position]) {
            (holder.itemView as GradientOvalView).setColors(this[0], this[1])
        }
    }

}
