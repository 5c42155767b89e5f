/*
 * Checks the ideas screens against the test server's seeded ideas, reading that state under its
 * lock. browseIdeasAndTakePart goes from the feed to the ideas list, then to an idea's details,
 * then to the camera, comparing each screen with the server's ideas. The other test checks that a
 * fixed resource number resolves to the expected entry name.
 */
package cool.blaster.cards

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.app.R
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.feed.FeedFragment
import cool.blaster.ui.ideas.idea_details.IdeaDetailsFragment
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.widget.Toolbar
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class IdeasTest : CardsAppTest() {

    /** The Ideas and Profile screens load the animated icon for an unknown quality level by its number. */
    @Test
    fun unknownQualityIconIsFoundByItsNumber() {
        // The number is written out rather than taken from R, so this checks that this exact id
        // maps to that entry name.
        assertEquals("ic_profile_quality_unknown", RuntimeEnvironment.getApplication().resources.getResourceEntryName(2131231330))
    }

    /** H1 + H2: the feed's ideas button lists the server's ideas; a row opens the idea with its cards, and taking part opens the camera for it. */
    @Test
    fun browseIdeasAndTakePart() {
        signIn()
        startApp()
        // The ideas button lives on the feed, so the feed page is selected first.
        findFragment<MainFragment>()!!.currentPage = MainPage.FEED
        waitUntil("feed") { findFragment<FeedFragment>()?.view != null }
        click(findFragment<FeedFragment>()!!.requireView().findViewById(R.id.ideasBtn))
        val names = synchronized(state) { state.ideas.map { it.get("name").asString } }
        // The list has one row more than the server has ideas; with 3 ideas it counts 4.
        waitUntil("ideas listed") { findFragment<IdeasFragment>()?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount == names.size + 1 }
        val list = findFragment<IdeasFragment>()!!.requireView().findViewById<RecyclerView>(R.id.recycler)
        // Waits until rows beyond the first are laid out before looking them up.
        waitUntil("rows") { list.childCount > 1 }
        assertEquals(names[0], (withText(list, names[0]) as TextView).text.toString())

        // Position 1 is the first idea, names[0], since position 0 is the extra row.
        click(list.layoutManager!!.findViewByPosition(1)!!)
        // The details screen is ready once its toolbar shows the idea's name.
        waitUntil("idea details") { findFragment<IdeaDetailsFragment>()?.view?.findViewById<Toolbar>(R.id.toolBar)?.titleView?.text == names[0] }
        val details = findFragment<IdeaDetailsFragment>()!!.requireView()
        val cards = synchronized(state) { state.ideas[0].getAsJsonArray("cards").size() }
        // Again there is one extra row: an idea with 5 cards gives 6 items.
        assertEquals(cards + 1, details.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)

        click(details.findViewById<View>(R.id.addVideoBtn))
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        // Taking part passes the idea's id and name to the camera as arguments.
        val args = findFragment<CreateCardFragment>()!!.requireArguments()
        assertEquals(synchronized(state) { state.ideas[0].get("id").asLong }, args.getLong(CreateCardFragment.EXTRA_IDEA_ID))
        assertEquals(names[0], args.getString(CreateCardFragment.EXTRA_IDEA_NAME))
    }
}
