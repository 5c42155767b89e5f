/*
 * Shows an informational leaderboard bottom sheet with one button that closes it. The view is
 * inflated and set once in init. show(broadcasters) then fills the title and description with
 * either broadcaster or fan text before opening. Each call rewrites both fields, so a reused sheet
 * shows the latest choice.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

class FollowersRatingBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    init {
        checkHardwareAcceleration(this)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_followers_rating, null, false)

        val gotItBtn = view.findViewById<View>(R.id.gotItBtn)!!
        gotItBtn.setOnClickListenerWithLock {
            dismiss()
        }

        setContentView(view)
    }

    fun show(broadcasters: Boolean) {
        if (broadcasters) {
            // The dialog's findViewById can see these views because setContentView ran in init.
            // The safe calls skip a missing view instead of throwing. The ids come from
            // cool.blaster.app.R, while the strings come from cool.blaster.R.
            findViewById<TextView>(cool.blaster.app.R.id.title)?.let { view ->
                view.setText(R.string.leaderboard_broadcasters)
            }
            findViewById<TextView>(cool.blaster.app.R.id.description)?.let { view ->
                view.setText(R.string.leaderboard_broadcasters_desc_public)
            }
        } else {
            // This branch mirrors the broadcaster branch with fan texts, so both fields are always
            // overwritten whichever flag is passed.
            findViewById<TextView>(cool.blaster.app.R.id.title)?.let { view ->
                view.setText(R.string.leaderboard_fans)
            }
            findViewById<TextView>(cool.blaster.app.R.id.description)?.let { view ->
                view.setText(R.string.leaderboard_fans_desc)
            }
        }

        super.show()
    }
}
