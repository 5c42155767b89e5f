package cool.blaster.feed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.cards.CardsAppTest
import cool.blaster.stubserver.State
import cool.blaster.ui.dev.DevToggleActivity
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.profile.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The developer screens, reached from the Profile tab's developer button, which only moderators see
 * (a CardsAppTest for runWorkAsOnDevice, as the sheet's bot items start WorkManager work).
 */
class DevScreensTest : CardsAppTest() {

    /** A signed-in moderator on the Profile tab, with the developer sheet open. */
    private fun openDevSheet(): Long {
        val mod = synchronized(state) {
            state.newUser("Mod", "male", null, false).also {
                it.role = "moderator"
                state.link(it, "phone", "+1555777" + it.id, "+1555777" + it.id, "+1555777" + it.id)
            }
        }
        signIn(mod.id)
        startApp()
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        idle()
        val button = findFragment<ProfileFragment>()!!.requireView().findViewById<View>(R.id.forDevsBtn)
        assertTrue(button.isShown)
        click(button)
        return mod.id
    }

    private fun clickSheetItem(textRes: Int) =
        click(clickableWithText(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(textRes)))

    /** N1: the sheet opens the toggles screen, whose switch rows change ToggleControl. */
    @Test
    fun devSettingsOpenTogglesScreen() {
        openDevSheet()
        clickSheetItem(R.string.dev_settings_title)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DevToggleActivity::class.java.name, intent.component!!.className)
        val toggles = Robolectric.buildActivity(DevToggleActivity::class.java, intent).setup().get()
        idle()
        val list = views(toggles.window.decorView).first { it is RecyclerView } as RecyclerView
        val row = ToggleControl.getItems().indexOfFirst { it.getTitle() == toggles.getString(R.string.dev_display_preview) }
        val before = ToggleControl.isDisplayPreviewCard
        tapRow(list, row)
        assertNotEquals(before, ToggleControl.isDisplayPreviewCard)
    }

    /** N2: the sheet's switches turn moderator mode off and swipe back on. */
    @Test
    fun devSheetSwitchesModeratorModeAndSwipeBack() {
        openDevSheet()
        assertTrue(ToggleControl.isModeratorModeEnabled)
        clickSheetItem(R.string.rejim_modera)
        assertTrue(!ToggleControl.isModeratorModeEnabled)
        clickSheetItem(R.string.vklyuchit_svaypbek)
        assertTrue(ToggleControl.isSwypebackEnabled)
    }

    /** N3: with the dev server chosen, the features sheet asks the server for a fake dialog, which it then holds. */
    @Test
    fun devServerFeaturesCreateFakeDialog() {
        // As the toggles screen does: the choice signs the app out to a fresh guest.
        ToggleControl.setUseDevServer(true)
        waitUntil("guest after sign-out") { AccountManager.userOrNull != null }
        val me = openDevSheet()
        clickSheetItem(R.string.fichi_dev_serva)
        clickSheetItem(R.string.test_sozdat_fake_dialog)
        waitUntil("fake dialog on server") { synchronized(state) { state.dialogs.any { it.a == me || it.b == me } } }
    }

    /** N4: the sheet's "1000 matches" item starts its worker, which answers a user who reacted to the moderator. */
    @Test
    fun devSheetBotItemMatchesAReaction() {
        runWorkAsOnDevice()
        val mod = openDevSheet()
        val fanCard = synchronized(state) {
            val fan = state.newUser("Fan", "female", null, false)
            val modCard = state.addPhotoCard(state.user(mod), State.M + "img0.png", 0, null, 0, null)
            state.emotions[fan.id.toString() + ":" + modCard.get("id")] = "like"
            state.addPhotoCard(fan, State.M + "img1.png", 0, null, 0, null).get("id")
        }
        clickSheetItem(R.string.sto_matchey)
        confirmAlert()
        waitUntil("match on server") { synchronized(state) { state.emotions["$mod:$fanCard"] == "angry" } }
    }
}
