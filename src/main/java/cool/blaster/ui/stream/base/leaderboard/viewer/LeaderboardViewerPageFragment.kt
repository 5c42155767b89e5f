/*
 * Fills one leaderboard page for the viewers ranking. It follows the same flow as the streamers
 * page, with three differences. The empty-state title depends on whether the leaderboard's userId
 * is the signed-in user. The footer is suppressed for the owner of the stream. The tips always use
 * "send gifts" wording, since a viewer row is never addressed as the reader.
 */
package cool.blaster.ui.stream.base.leaderboard.viewer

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

class LeaderboardViewerPageFragment : LeaderboardBasePageFragment() {

    companion object {

        /**
         * Built through the base buildArgs like the streamers page, so only the class and the
         * leaderboardType differ at creation.
         */
        fun newInstance(userId: Long, period: String, stream: StreamData): LeaderboardViewerPageFragment {
            return LeaderboardViewerPageFragment().apply {
                arguments = LeaderboardBasePageFragment.buildArgs(userId, period, stream)
            }
        }
    }

    /**
     * Tells the shared base to load the viewers ranking.
     */
    override val leaderboardType get() = LeaderboardViewModel.LeaderboardType.VIEWERS

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        super.onViewAvailable(view, savedInstanceState)

        // Uses the ViewModel's userId, the user whose leaderboard is shown, not the footer row. A
        // signed-in user viewing their own board gets the "own" empty text.
        if (AccountManager.isAuthorized() && viewModel.userId == AccountManager.user.id) {
            requireView().findViewById<CommonStubView>(cool.blaster.app.R.id.itemEmpty).title
                .setText(R.string.leaderboard_empty_own)
        } else {
            requireView().findViewById<CommonStubView>(cool.blaster.app.R.id.itemEmpty).title
                .setText(R.string.leaderboard_empty)
        }
    }

    override fun bindFooter(data: UserData?, leaderboardUsers: List<UserData>) {
        super.bindFooter(data, leaderboardUsers)

        val footer: ConstraintLayout? = requireView().findViewById(cool.blaster.app.R.id.footer)
        val recycler = requireView().findViewById<RecyclerView>(cool.blaster.app.R.id.recycler)
        val description = requireView().findViewById<TextView>(cool.blaster.app.R.id.description)

        // The stream owner gets no footer
        val isOwn = data != null && AccountManager.isAuthorized() &&
                AccountManager.user.id == viewModel.stream?.user?.id

        // isOwn checks the stream's owner rather than the footer row's user. A signed-in owner
        // therefore never sees the footer, even when data is present. A null stream or stream user
        // makes isOwn false.
        if (data != null && !isOwn) {

            // The 80dp bottom padding leaves room for the footer over the list; the else branch
            // restores 16dp.
            recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, dp(80))

            // The leader needs no tip, so the description is hidden.
            if (data.position == 1) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                if (leaderboardUsers.isEmpty()) {
                    description.setText(R.string.leaderboard_empty)
                } else {
                    // A value of 1 shows a plain tip, and values above 1 show the amount needed to
                    // enter the rating. Zero or less means the user is already ranked, so
                    // needToNextPlace is shown instead.
                    if (data.toBeInRating == 1) {
                        description.setText(R.string.leaderboard_tip_send_gifts)
                    } else if (data.toBeInRating > 1) {
                        // Amount needed to get into the rating
                        val rating = CurrencyFormat.getFormattedStars(data.toBeInRating.toFloat())
                        val drawableStar = getDrawable(R.drawable.ic_coin_smallest)
                        // The drawable gets its intrinsic size as bounds so it takes up space as
                        // an inline icon.
                        drawableStar.setBounds(0, 0, drawableStar.intrinsicWidth, drawableStar.intrinsicHeight)
                        description.text = getString(R.string.leaderboard_tip_send_gifts_achieve).insertSpan(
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
                        description.text = getString(R.string.leaderboard_tip_send_gifts_compete).insertSpan(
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

            // Posting waits for layout before updateBounds runs. The delayed check then fades the
            // footer in over 150 ms only if it was not already visible, so repeated binds do not
            // flicker.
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
            // Reached with no user row or for the stream owner. Both hide the footer and drop the
            // extra bottom padding.
            footer?.visibility = View.GONE
            recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, dp(16))
        }
    }
}
