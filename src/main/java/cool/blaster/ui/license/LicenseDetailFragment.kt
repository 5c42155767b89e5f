/*
 * Shows the title and text of one license, which newInstance passes in through fragment arguments.
 * onViewAvailable reads them back, sets up a centered toolbar and shows the text with runs of
 * spaces shortened, then reports the screen name.
 */
package cool.blaster.ui.license

import android.os.Bundle
import android.view.Gravity
import android.view.View

import cool.blaster.R
import cool.blaster.app.Fragment
import cool.blaster.app.sendScreenName
import kotlinx.android.synthetic.main.fragment_license_detail.*

class LicenseDetailFragment : Fragment() {
    companion object {
        const val TITLE_KEY = "title_key"
        const val TEXT_KEY = "text_key"

        /**
         * Both strings are stored under fixed keys. A fragment made here always has the non-null
         * values that the !! reads in onViewAvailable rely on.
         */
        fun newInstance(title: String, text: String): LicenseDetailFragment {
            return LicenseDetailFragment().apply {
                this.arguments = Bundle(2).apply {
                    putString(TITLE_KEY, title)
                    putString(TEXT_KEY, text)
                }
            }
        }
    }

    override val swipeType: SwipeType = SwipeType.LEFT

    override fun contentResId() = R.layout.fragment_license_detail

    // Each replace turns a run of n spaces into ceil(n/2), so the three passes reduce runs of up
    // to eight spaces to one. For example 8 becomes 4, then 2, then 1, while 9 ends as 2.
    override fun onViewAvailable(view: View, savedState: Bundle?) {
        // Both !! reads throw if the fragment was created without these arguments.
        val title: String = requireArguments().getString(TITLE_KEY)!!
        val text: String = requireArguments().getString(TEXT_KEY)!!
        toolBar.apply {
            setTitle(title)
            setTitleColorRes(R.color.title)
            setNavigationIcon(R.drawable.ic_page_close)
            setGravity(Gravity.CENTER)
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            optionsIcon.visibility = View.INVISIBLE
        }

        // Collapse repeated spaces
        contentText.text = text
            .replace("  ", " ", true)
            .replace("  ", " ", true)
            .replace("  ", " ", true)

        sendScreenName("License Details")
    }
}
