/*
 * Tests moderation actions against the stub server: reporting another user's card, a moderator
 * banning a card, a moderator silently banning a card's author, and a streamer muting then
 * unmuting a viewer. Each test seeds users and server records, signs in and starts the app before
 * it drives any view. It then reaches the action through a card's more-actions sheet or a viewer's
 * mini profile, and polls the server state until the expected record or flag appears. Server state
 * is read and written inside synchronized(state) blocks, and the checks poll because the app's
 * requests finish asynchronously.
 */
package cool.blaster.profile

import android.view.View
import cool.blaster.R
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.widget.cards.CardItemView
import cool.blaster.ui.widget.cards.MoreButtonClick
import cool.blaster.api.NetworkModule
import cool.blaster.api.method.FeedRequest
import cool.blaster.app.AccountManager
import cool.blaster.stubserver.State
import cool.blaster.ui.profile.mini.MiniProfileBottomSheetFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ModerationTest : ProfileAppTest() {

    /** Opens another user's cards by their link and the more-actions sheet of the shown card. */
    private fun openCardActions(userId: Long): CardItemView {
        // The link goes to the running activity as a new intent, so startApp must already have
        // run; it opens that user's cards in OwnCardsFragment.
        controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("blaster://user/$userId")))
        idle()
        val card = findFragment<OwnCardsFragment>()!!.requireView().findViewById<CardItemView>(R.id.cardView)
        // Binding is asynchronous; waiting for the target user and a current card keeps the sheet
        // from opening on an empty card, and lets callers use getCurrentCard()!! afterwards.
        waitUntil("card bound") { card.user?.id == userId && card.getCurrentCard() != null }
        // The handler is built with the card and the activity, then invoked with the card, as a
        // tap on the more button would do.
        MoreButtonClick(card, activity)(card)
        idle()
        return card
    }

    /**
     * A sheet row is found by its label in the latest dialog, and the click goes to the view that
     * parentForClick returns for that label.
     */
    private fun clickSheetItem(textRes: Int) = click(dialogButton(textRes).parentForClick())

    @Test
    fun reportAnotherUsersCard() {
        val other = newUser("Ugo", "male")
        val me = newUser("Zoe")
        signIn(me)
        startApp()
        // The card id is read while the sheet is open, so the server record can be matched to this
        // exact card.
        val cardId = openCardActions(other).getCurrentCard()!!.currentCard.id
        clickSheetItem(R.string.actions_report)
        clickSheetItem(R.string.report_reason_20)
        waitUntil("report on server") {
            synchronized(state) {
                // The server outlives each test, so all four fields must match in one record; an
                // older report from another test cannot satisfy the wait.
                state.reports.any { it.get("by").asLong == me && it.get("user_id").asLong == other &&
                    it.get("card_id").asLong == cardId && it.get("reason_id").asInt == 20 }
            }
        }
    }

    @Test
    fun moderatorBansAnotherUsersCard() {
        val other = newUser("Yan", "male")
        val me = newUser("Mona")
        // The role is set on the server before signing in, so the user loaded at start already has
        // it.
        synchronized(state) { state.user(me).role = "moderator" }
        signIn(me)
        startApp()
        val cardId = openCardActions(other).getCurrentCard()!!.currentCard.id
        clickSheetItem(R.string.ban_card)
        clickSheetItem(R.string.report_moder_3)
        // The ban needs this confirmation after the reason is picked.
        confirmAlert()
        waitUntil("card hidden on server") {
            // Passes only when the card is hidden and carries the reason of the row picked above.
            synchronized(state) { state.card(cardId).let { it.get("hide").asBoolean && it.get("reason_id").asInt == 3 } }
        }
    }

    /** L3: a silent ban from the card sheet reaches the server, and the author drops out of other users' feeds. */
    @Test
    fun moderatorSilentlyBansACardsAuthor() {
        val other = newUser("Ivo", "male")
        val me = newUser("Lea")
        synchronized(state) { state.user(me).role = "moderator" }
        signIn(me)
        startApp()
        // Each call makes a fresh feed request and checks whether the other user is among its
        // users.
        fun inFeed() = FeedRequest().execute().first!!.users.any { it.id == other }
        // Without this baseline, the later assertFalse could pass for a user who was never in the
        // feed.
        assertTrue(inFeed())
        openCardActions(other)
        clickSheetItem(R.string.silent_ban)
        confirmAlert()
        waitUntil("silent ban on server") { synchronized(state) { state.user(other).silentBanned } }
        assertFalse(inFeed())
    }

    @Test
    fun streamerMutesAViewerThenUnmutes() {
        val viewer = newUser("Eli", "male")
        val me = newUser("Ina")
        synchronized(state) {
            // The stream gets an id from the shared counter, belongs to the signed-in user and
            // lists the viewer, so the mini profile can offer streamer actions on them.
            val s = State.Stream().apply { id = state.ids.incrementAndGet(); userId = me; title = "Mine"; viewers.add(viewer) }
            state.streams[s.id] = s
        }
        signIn(me)
        startApp()
        // The streamer taps a viewer in the stream's leaderboard: that viewer's mini profile.
        val stream = runBlocking { NetworkModule.blasterApi.streamByUserId(me, null) }
        val user = runBlocking { AccountManager.loadUserById(viewer).first() }
        activity.addFragment(MiniProfileBottomSheetFragment.newInstance(user, stream))
        idle()
        // The button must be shown, not merely present, before it is clicked.
        waitUntil("mini profile") { findFragment<MiniProfileBottomSheetFragment>()?.view?.findViewById<View>(R.id.ctaBtn)?.isShown == true }
        click(findFragment<MiniProfileBottomSheetFragment>()!!.requireView().findViewById(R.id.ctaBtn))
        waitUntil("actions sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.muteBtn)?.isShown == true }
        // The same button is clicked twice: the first click mutes and the second unmutes.
        val mute = ShadowDialog.getLatestDialog().findViewById<View>(R.id.muteBtn)
        click(mute)
        // The mute is seen on the server as the reported(me, viewer, 1002) record, and unmuting
        // must remove it again.
        waitUntil("muted on server") { synchronized(state) { state.reported(me, viewer, 1002) } }
        click(mute)
        waitUntil("unmuted on server") { synchronized(state) { !state.reported(me, viewer, 1002) } }
    }
}
