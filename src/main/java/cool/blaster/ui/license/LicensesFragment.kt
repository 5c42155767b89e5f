/*
 * Lists licenses read from the LicenseItems.json asset and opens a LicenseDetailFragment for the
 * tapped row. The asset is read whole, parsed by DataModule.jsonSerializer into a list of
 * LicenseData, and handed to LicensesAdapter. A null parse result becomes an empty list.
 */
package cool.blaster.ui.license

import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.google.gson.reflect.TypeToken

import cool.blaster.R
import cool.blaster.api.data.LicenseData
import cool.blaster.app.Fragment
import cool.blaster.app.sendScreenName
import cool.blaster.data.DataModule
import cool.blaster.ui.adapter.LicensesAdapter
import cool.blaster.ui.widget.RecyclerListView
import kotlinx.android.synthetic.main.fragment_licenses.*

class LicensesFragment : Fragment() {
    companion object {
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }

    override val swipeType: SwipeType = SwipeType.LEFT

    override fun contentResId() = R.layout.fragment_licenses

    override fun onViewAvailable(view: View, savedState: Bundle?) {
        // use closes the reader once readText has returned the whole file.
        val licenses = context.assets.open("LicenseItems.json").bufferedReader().use {
            it.readText()
        }.let {
            // The anonymous TypeToken subclass keeps the generic List<LicenseData> type at
            // runtime, so Gson builds LicenseData elements. Gson returns null for empty input,
            // which the elvis turns into an empty list.
            DataModule.jsonSerializer.fromJson<List<LicenseData>>(
                it,
                object : TypeToken<List<LicenseData>>() {}.type
            )
        } ?: emptyList()
        val licenseAdapter = LicensesAdapter(licenses)

        toolBar.apply {
            setTitle(R.string.settings_info_licenses)
            setTitleColorRes(R.color.title)
            setNavigationIcon(R.drawable.ic_page_close)
            setGravity(Gravity.CENTER)
            optionsIcon.visibility = View.INVISIBLE
        }

        // This tells RecyclerView that adapter changes do not change its own size.
        recycler.setHasFixedSize(true)
        recycler.adapter = licenseAdapter
        recycler.setOnItemClickListener(object : RecyclerListView.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The clicked position is looked up twice, and !! assumes it maps to an item. The
                // item's name becomes the detail title and its contents the detail text.
                addFragment(
                    LicenseDetailFragment.newInstance(
                        licenseAdapter.getItemByPosition(position)!!.name,
                        licenseAdapter.getItemByPosition(position)!!.contents
                    )
                )
            }
        })

        sendScreenName("Licenses")
    }
}
