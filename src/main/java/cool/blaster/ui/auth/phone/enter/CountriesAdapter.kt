/*
 * Shows country dial codes as RecyclerView rows and highlights the selected country. The owner
 * passes in the list and the current selection, and each of these calls redraws every row. A tap
 * passes the tapped item to the constructor callback, and the adapter never changes its selection
 * itself.
 */
package cool.blaster.ui.auth.phone.enter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.CountryDialCode
import cool.blaster.util.inflate
import kotlinx.android.synthetic.main.item_phone_auth_country.view.*

class CountriesAdapter(private val onItemClicks: (CountryDialCode) -> Unit) :
    RecyclerView.Adapter<CountriesAdapter.CountryViewHolder>() {

    private var items = listOf<CountryDialCode>()
    // Stays null until setItemSelected is first called, so no row is highlighted before then.
    private var itemSelected: CountryDialCode? = null

    fun setItems(items: List<CountryDialCode>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setItemSelected(itemSelected: CountryDialCode) {
        this.itemSelected = itemSelected
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        return CountryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class CountryViewHolder(parentView: ViewGroup) :
        RecyclerView.ViewHolder(parentView.inflate(R.layout.item_phone_auth_country)) {

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the row is removed or waiting for layout,
                // and this check keeps items from being read at -1.
                if (position != RecyclerView.NO_POSITION) onItemClicks(items[position])
            }
        }

        fun bind(item: CountryDialCode) {
            itemView.countryCode.text = item.dialCode
            itemView.flagAndName.text = "%s  %s".format(item.emoji, item.name)
            // Highlight the row whose country code matches the current selection
            itemView.isSelected = item.code == itemSelected?.code
        }
    }
}
