/*
 * Drives the profile screens end to end on the stub server: the own profile header, editing the
 * name and the card order, the quality banner, the Other screen's delete and pause or resume rows,
 * following back, follower paging after a refresh, a user link and connecting Instagram. Most
 * tests create users with newUser, sign in, start the app and open the Profile tab before they
 * touch any view. Loading and saving run asynchronously, so results are polled with waitUntil, and
 * server state is read and written inside synchronized(state) blocks. The teaser icon test is the
 * exception and works on a bare view with no app started.
 */
package cool.blaster.profile

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.followers.FollowersFragment
import cool.blaster.ui.followers.FollowersPageFragment
import cool.blaster.ui.other.OtherFragment
import cool.blaster.ui.profile.cards.OwnCardsFragment
import cool.blaster.ui.profile.edit.cards.EditProfileCardsAdapter
import cool.blaster.ui.profile.edit.summary.ProfileSummaryFragment
import cool.blaster.ui.profile.quality.ProfileQualityFragment
import cool.blaster.ui.thirdparty.instagram.AuthInstagramFragment
import cool.blaster.ui.widget.ProfileBtnTeaserView
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProfileTest : ProfileAppTest() {

    @Test
    fun myProfileShowsNameAndBalance() {
        val me = newUser("Nora")
        // The balance is set before sign-in, so the first profile load already shows it.
        synchronized(state) { state.user(me).coin = 345 }
        signIn(me)
        startApp()
        val v = openProfileTab().requireView()
        // The title is read only after the content view is shown.
        waitUntil("profile content") { v.findViewById<View>(R.id.profileContentView).isShown }
        assertTrue(v.findViewById<TextView>(R.id.title).text.startsWith("Nora"))
        waitUntil("balance") { v.findViewById<TextView>(R.id.coinsBalanceText).text.toString() == "345" }
    }

    @Test
    fun editProfileNameIsSavedOnServer() {
        val me = newUser("Olga")
        val edit = openProfileEditor(me)
        // The name row is found by a text that starts with the seeded name and is clicked through
        // its clickable parent.
        click(views(edit.requireView()).first { it is TextView && it.text.startsWith("Olga") }.parentForClick())
        val summary = findFragment<ProfileSummaryFragment>()!!
        // The first EditText on the summary screen is the one given the new name.
        views(summary.requireView()).filterIsInstance<EditText>().first().setText("Annie")
        // The test saves by leaving through the navigation image and then polls the server for the
        // new name.
        click(summary.requireView().findViewById(R.id.navigationImage))
        idle()
        waitUntil("name on server") { synchronized(state) { state.user(me).name == "Annie" } }
    }

    @Test
    fun editProfileCardOrderRefusesPhotoFirstAndSavesVideoFirst() {
        val me = newUser("Pia")
        val edit = openProfileEditor(me)
        val cards = views(edit.requireView()).filterIsInstance<RecyclerView>().first { it.adapter is EditProfileCardsAdapter }
        val save = (edit.requireView().findViewById<View>(R.id.toolbar) as cool.blaster.ui.widget.Toolbar).optionsIcon
        // newUser seeds the photo card at index 0 and the video card at index 1, so index 1 is the
        // video.
        val videoId = synchronized(state) { state.user(me).cards[1].get("id").asLong }
        // Photo first (as seeded): saving is refused, nothing is sent.
        click(save)
        waitUntil("photo-first toast") { toastShown(activity.getString(R.string.toast_photobio_ordering)) }
        // Dragging the video to the front is saved as the new order.
        (cards.adapter as EditProfileCardsAdapter).onItemMove(1, 0)
        click(save)
        // After the second save the server's first card must be the video whose id was read above.
        waitUntil("card order on server") { synchronized(state) { state.user(me).cards[0].get("id").asLong == videoId } }
    }

    @Test
    fun qualityBannerOpensProfileQualityScreen() {
        val me = newUser("Ivan", "male")
        // The test expects a quality of 95 on the video card to show the profile_tip_quality_5
        // text on the quality screen.
        synchronized(state) { state.user(me).cards[1].addProperty("quality", 95) }
        signIn(me)
        startApp()
        val profile = openProfileTab()
        // The banner's title view exists only once the profile has loaded, so the button is
        // clicked after this wait.
        waitUntil("banner") { profile.requireView().findViewById<TextView>(R.id.challengesTitle) != null }
        click(profile.requireView().findViewById(R.id.challengesBtn))
        waitUntil("quality screen") { findFragment<ProfileQualityFragment>()?.view != null }
        assertEquals(activity.getString(R.string.profile_tip_quality_5),
            findFragment<ProfileQualityFragment>()!!.requireView().findViewById<TextView>(R.id.qualityLevel).text.toString())
    }

    @Test
    fun otherScreenDeleteAccountOpensExternalForm() {
        signIn(newUser("Sara"))
        startApp()
        click(openProfileTab().requireView().findViewById(R.id.otherBtn))
        val other = findFragment<OtherFragment>()!!
        val list = views(other.requireView()).filterIsInstance<RecyclerView>().first()
        // The delete row is found by its item type, and that item's index is used as the row
        // position for tapRow.
        tapRow(list, other.items.indexOfFirst { it.type == OtherFragment.TYPE_DELETE_BUTTON })
        click(dialogButton(R.string.general_continue))
        // The continue button starts an external VIEW intent; nextStartedActivity returns that
        // intent without launching anything.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, intent.action)
        // Only the start of the link is checked.
        assertTrue(intent.dataString!!.startsWith("https://forms.sample-app.example/to/delete-"))
    }

    @Test
    fun pauseAndResumeProfileReachServer() {
        val me = newUser("Rita")
        signIn(me)
        startApp()
        val profile = openProfileTab()
        // Opens the Other screen again on each call, because the screen closes after pausing; rows
        // are matched by icon, since the pause and play rows share a type.
        fun tapOther(icon: Int) {
            click(profile.requireView().findViewById(R.id.otherBtn))
            val other = findFragment<OtherFragment>()!!
            val list = views(other.requireView()).filterIsInstance<RecyclerView>().first()
            // The safe cast gives null for items that are not ActionItem, so those never match the
            // icon.
            tapRow(list, other.items.indexOfFirst { (it as? OtherFragment.ActionItem)?.iconRes == icon })
        }
        tapOther(R.drawable.ic_other_pause)
        // Pausing asks for confirmation, while the play row below is tapped with no dialog.
        click(dialogButton(R.string.general_confirm))
        waitUntil("paused on server") { synchronized(state) { state.user(me).paused } }
        // Waiting for the screen to close means the next tapOther finds the new OtherFragment, not
        // the closing one.
        waitUntil("other screen closed") { findFragment<OtherFragment>() == null }
        tapOther(R.drawable.ic_other_play)
        waitUntil("resumed on server") { synchronized(state) { !state.user(me).paused } }
    }

    @Test
    fun followBackAFollowerThenUnfollow() {
        val me = newUser("Tina")
        val fan = newUser("Bob", "male")
        // The follows map is keyed by the follower, so adding the signed-in user to the other
        // user's set makes that user a follower; getOrPut creates the set on first use.
        synchronized(state) { state.follows.getOrPut(fan) { LinkedHashSet() }.add(me) }
        signIn(me)
        startApp()
        click(openProfileTab().requireView().findViewById(R.id.followersBtn))
        val page = findFragment<FollowersFragment>()!!.childFragmentManager.fragments.filterIsInstance<FollowersPageFragment>().first()
        val list = page.requireView().findViewById<RecyclerView>(R.id.recycler)
        // The count alone is not enough: getChildAt(0) stays null until the row is laid out.
        waitUntil("follower listed") { list.adapter!!.itemCount == 1 && list.getChildAt(0) != null }
        val followBtn = list.getChildAt(0).findViewById<View>(R.id.followBtn)
        // The first click follows back; the second opens a dialog whose unsubscribe button
        // confirms the unfollow.
        click(followBtn)
        waitUntil("followed on server") { synchronized(state) { state.isFollowing(me, fan) } }
        click(followBtn)
        click(ShadowDialog.getLatestDialog().findViewById(R.id.unsubscribeButton))
        waitUntil("unfollowed on server") { synchronized(state) { !state.isFollowing(me, fan) } }
    }

    /** After a refresh, the next page of followers starts where the refreshed list ends, so nobody is skipped. */
    @Test
    fun followersNextPageAfterRefreshSkipsNobody() {
        val me = newUser("Tina")
        // Twenty-five followers span two pages: the refresh below brings back 20 rows, so the next
        // page must add the remaining 5.
        repeat(25) { val fan = newUser("Fan$it", "male"); synchronized(state) { state.follows.getOrPut(fan) { LinkedHashSet() }.add(me) } }
        signIn(me)
        startApp()
        click(openProfileTab().requireView().findViewById(R.id.followersBtn))
        val page = findFragment<FollowersFragment>()!!.childFragmentManager.fragments.filterIsInstance<FollowersPageFragment>().first()
        val list = page.requireView().findViewById<RecyclerView>(R.id.recycler)
        // The list is scrolled to its last row on every poll, which lets it ask for the next page;
        // the wait ends only at exactly count rows.
        fun scrollToEnd(count: Int) = waitUntil("$count followers") { list.scrollToPosition(list.adapter!!.itemCount - 1); list.adapter!!.itemCount == count }
        scrollToEnd(25)
        // What a pull on the list starts.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(page.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After a refresh only the first 20 rows are back; if the next page skipped or repeated
        // rows, the final count would differ from 25.
        waitUntil("first page again") { list.adapter!!.itemCount == 20 }
        scrollToEnd(25)
    }

    /** A profile button's teaser icon no larger than its slot is drawn at its own size. */
    @Test
    fun smallTeaserIconIsDrawnAtItsOwnSize() {
        // An 8 by 8 drawable: once set as the icon, its bounds must stay at its own size from the
        // origin.
        val icon = GradientDrawable().apply { setSize(8, 8) }
        ProfileBtnTeaserView(RuntimeEnvironment.getApplication()).icon = icon
        assertEquals(Rect(0, 0, 8, 8), icon.bounds)
    }

    @Test
    fun userLinkOpensTheirCards() {
        val other = newUser("Gleb", "male")
        signIn(newUser("Vera"))
        startApp()
        // The link is delivered as a new intent to the running activity and opens the other user's
        // cards.
        controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("blaster://user/$other")))
        idle()
        val cards = findFragment<OwnCardsFragment>()!!
        waitUntil("their name on the card") {
            views(cards.requireView()).any { it is TextView && it.isShown && it.text.startsWith("Gleb") }
        }
    }

    @Test
    fun connectInstagramAddsItsCard() {
        val me = newUser("Lena")
        val edit = openProfileEditor(me)
        // The list is scrolled to its last item so that the connect row is bound before it is
        // looked up by its text.
        views(edit.requireView()).filterIsInstance<RecyclerView>().first().let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        idle()
        click(withText(edit.requireView(), activity.getString(R.string.profile_edit_connect)).parentForClick())
        val auth = findFragment<AuthInstagramFragment>()!!
        val web = auth.requireView().findViewById<WebView>(R.id.webView)
        // The page load is observed through the shadow's last loaded URL, since the WebView draws
        // nothing.
        waitUntil("OAuth page") { shadowOf(web).lastLoadedUrl?.contains("/instagram/auth") == true }
        // Robolectric's WebView has no engine: the test fetches the page, whose script then leads to the app's link.
        java.net.URL(shadowOf(web).lastLoadedUrl).readText()
        // The test hands the WebView client the app's success link, the same navigation the page
        // would lead to.
        val done = android.net.Uri.parse("blaster://instagram-auth-success")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = done
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Handling the success link must close the auth screen before the card is checked.
        waitUntil("auth screen closed") { findFragment<AuthInstagramFragment>() == null }
        // The card must be on the server and also known to AccountManager in the app.
        waitUntil("Instagram card on server and in the app") {
            synchronized(state) { state.user(me).cards.any { it.get("type").asString == "instagram" } } &&
                AccountManager.findInstagramCard() != null
        }
    }
}
