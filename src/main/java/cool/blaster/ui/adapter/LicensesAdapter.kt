/*
 * Shows a list of LicenseData rows in a RecyclerView. Each row is inflated from item_license at
 * full width and 52 dp tall. It is then bound with the item's name and an icon tint parsed from
 * the item's color string. getItemByPosition gives callers bounds-checked access to the same list.
 */
package cool.blaster.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.LicenseData
import cool.blaster.util.dp
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_license.*

class LicensesAdapter(private val items: List<LicenseData>) :
    RecyclerView.Adapter<LicensesAdapter.LicensesItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicensesItemViewHolder {
        return LicensesItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_license, null, false)
            .apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dp(52)
                )
            }
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: LicensesItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun getItemByPosition(position: Int): LicenseData? {
        // Out-of-range positions return null instead of throwing; for a list of 3, both -1 and 3
        // give null.
        if (position < items.size && position >= 0) {
            return items[position]
        }
        return null
    }

    class LicensesItemViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView),
        LayoutContainer {

            fun bind(data: LicenseData) {
                // Color.parseColor throws IllegalArgumentException if the item's color string
                // cannot be parsed, so a bad value fails the bind.
                icon.setColorFilter(Color.parseColor(data.color))

                title.apply {
                    text = data.name
                }
            }
        }
}
