/*
 * Fills one leaderboard page for the streamers ranking. It supplies the STREAMERS type to the
 * shared base fragment, sets the empty-state title and builds a footer that shows the given user's
 * standing. Both overrides call super first and then look up views by id through requireView(), so
 * they must only run once the view exists. bindFooter picks a tip from the user's position and the
 * toBeInRating and needToNextPlace amounts, then fades the footer in after layout. With no user
 * row it hides the footer and shrinks the list's bottom padding.
 */
package cool.blaster.ui.stream.base.leaderboard.streamer

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.UserData
import cool.blaster.api.data.stream.StreamData
import cool.blaster.app.AccountManager
import cool.blaster.app.AnimationController
import cool.blaster.system.billing.CurrencyFormat
import cool.blaster.ui.stream.base.leaderboard.LeaderboardBasePageFragment
import cool.blaster.ui.stream.base.leaderboard.LeaderboardViewModel
import cool.blaster.ui.widget.CommonStubView
import cool.blaster.util.Text
import cool.blaster.util.TextIcon
import cool.blaster.util.dp
import cool.blaster.util.insertSpan

class LeaderboardStreamerPageFragment : LeaderboardBasePageFragment() {

    companion object {

        /**
         * Arguments are packed by the same base buildArgs that the viewers page uses, so both
         * pages carry userId, period and stream in one form.
         */
        fun newInstance(userId: Long, period: String, stream: StreamData): LeaderboardStreamerPageFragment {
            return LeaderboardStreamerPageFragment().apply {
                arguments = LeaderboardBasePageFragment.buildArgs(userId, period, stream)
            }
        }

    }

    /**
     * Tells the shared base which ranking this page shows.
     */
    override val leaderboardType: LeaderboardViewModel.LeaderboardType
        get() = LeaderboardViewModel.LeaderboardType.STREAMERS

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)

        // Only the title of the empty-state stub changes; it uses the same broadcaster text the
        // footer shows when the list is empty.
        requireView().findViewById<CommonStubView>(cool.blaster.app.R.id.itemEmpty).title
            .setText(R.string.leaderboard_empty_broadcasters)
    }

    override fun bindFooter(data: UserData?, leaderboardUsers: List<UserData>) {
        super.bindFooter(data, leaderboardUsers)

        val footer: ConstraintLayout? = requireView().findViewById(cool.blaster.app.R.id.footer)
        val recycler = requireView().findViewById<RecyclerView>(cool.blaster.app.R.id.recycler)
        val description = requireView().findViewById<TextView>(cool.blaster.app.R.id.description)

        if (data != null) {
            // True only when someone is signed in and the footer row is that user, which switches
            // the tips from "send gifts" wording to "get gifts" wording.
            val isOwn = AccountManager.isAuthorized() && AccountManager.user.id == data.id

            // The 80dp bottom padding keeps the last rows from sitting under the footer; the
            // no-user branch sets it back to 16dp.
            recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, dp(80))

            // First place gets no tip, so the description is hidden.
            if (data.position == 1) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                if (leaderboardUsers.isEmpty()) {
                    if (isOwn) {
                        description.setText(R.string.leaderboard_empty_own)
                    } else {
                        description.setText(R.string.leaderboard_empty_broadcasters)
                    }
                } else {
                    // A toBeInRating of exactly 1 gets a tip with no amount, and values above 1
                    // show that amount (250 gives the formatted stars of 250f). Zero or below
                    // falls through to the needToNextPlace amount.
                    if (data.toBeInRating == 1) {
                        if (isOwn) {
                            description.setText(R.string.leaderboard_tip_get_gifts)
                        } else {
                            description.setText(R.string.leaderboard_tip_send_gifts_broadcaster)
                        }
                    } else if (data.toBeInRating > 1) {
                        // Amount needed to get into the rating
                        val rating = CurrencyFormat.getFormattedStars(data.toBeInRating.toFloat())
                        val drawableStar = getDrawable(R.drawable.ic_coin_smallest)
                        // The drawable is given its intrinsic size as bounds, so it has a
                        // non-empty size when placed inside the text.
                        drawableStar.setBounds(0, 0, drawableStar.intrinsicWidth, drawableStar.intrinsicHeight)
                        val textId = if (isOwn) R.string.leaderboard_tip_get_gifts_achieve
                        else R.string.leaderboard_tip_send_gifts_achieve_broadcaster
                        // The inserted span is a space, the coin icon, a space and the amount in
                        // black, placed into the localized string by insertSpan.
                        description.text = getString(textId).insertSpan(
                            TextUtils.concat(
                                " ",
                                TextIcon(drawableStar),
                                " ",
                                Text(rating).color(getColor(R.color.black))
                            )
                        )
                    } else {
                        // Amount needed to reach the next place
                        val rating = CurrencyFormat.getFormattedStars(data.needToNextPlace.toFloat())
                        val drawableStar = getDrawable(R.drawable.ic_coin_smallest)
                        drawableStar.setBounds(0, 0, drawableStar.intrinsicWidth, drawableStar.intrinsicHeight)
                        val textId = if (isOwn) R.string.leaderboard_tip_get_gifts_compete
                        else R.string.leaderboard_tip_send_gifts_compete_broadcaster
                        description.text = getString(textId).insertSpan(
                            TextUtils.concat(
                                " ",
                                TextIcon(drawableStar),
                                " ",
                                Text(rating).color(getColor(R.color.black))
                            )
                        )
                    }
                }
            }

            // post defers the work until the footer's pending layout has run, so updateBounds sees
            // measured sizes. After a further 50 ms, the visibility check means the 150 ms fade
            // from alpha 0 only plays when the footer was hidden, and a rebind does not restart
            // it.
            footer?.post {
                updateBounds()

                footer?.postDelayed({
                    footer?.let {
                        if (it.visibility != View.VISIBLE) {
                            it.alpha = 0f
                            it.visibility = View.VISIBLE
                            AnimationController.newInstance()
                                .alpha(it, 1f)
                                .setDuration(150)
                                .start()
                        }
                    }
                }, 50)
            }
        } else {
            // With no user row, the footer is hidden and the padding it needed is removed.
            footer?.visibility = View.GONE
            recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, dp(16))
        }
    }
}
