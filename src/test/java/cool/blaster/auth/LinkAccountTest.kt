package cool.blaster.auth

import android.app.Activity
import android.content.Intent
import cool.blaster.R
import cool.blaster.api.data.SocialNetworkType
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.phone.enter.EnterPhoneNumberFragment
import cool.blaster.ui.widget.bottom_sheet.AuthConnectBottomSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkAccountTest : AuthTestBase() {

    // A5: Profile → linked accounts sheet → phone → SMS code links the phone to the signed-in user (user/phone/link).
    @Test
    fun linkPhoneToSignedInUser() {
        val me = synchronized(state) { state.newUser("Nora", "female", "1990-01-01", false).also { state.link(it, "vk", "nora", "Nora V", null) } }
        tap(openLinkSheet(me.id).requireView().findViewById(R.id.connectPhoneBtn))
        typeCode(enterPhone("2015550125"), state.lastPhoneCode("+12015550125"))
        waitUntil("phone linked on server") { synchronized(state) { state.accounts["phone:+12015550125"] } == me.id }
        waitUntil("phone linked in app") { AccountManager.user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone == "+12015550125" }
        assertEquals(me.id, AccountManager.user.id)
    }

    // A5: a VK account handed back to the sheet is linked on the server and in the app (user/link_account answers no body).
    @Test
    fun linkVkToSignedInUser() {
        val me = synchronized(state) { state.newUser("Olga", "female", "1990-01-01", false) }
        vkLogin(openLinkSheet(me.id), 778)
        waitUntil("vk linked on server") { synchronized(state) { state.accounts["vk:778"] } == me.id }
        waitUntil("vk linked in app") { AccountManager.user.findLinkedAccountByType(SocialNetworkType.VK) != null }
    }

    // A5: a VK account of another user is refused, and the sheet still takes the next tap.
    @Test
    fun refusedLinkLeavesTheSheetWorking() {
        synchronized(state) { state.link(state.newUser("Ivo", "male", "1990-01-01", false), "vk", "779", "Ivo V", null) }
        val me = synchronized(state) { state.newUser("Kim", "female", "1990-01-01", false) }
        val sheet = openLinkSheet(me.id)
        vkLogin(sheet, 779)
        waitUntil("refusal") { toastText() == activity.getString(R.string.notif_connection_err_another_acc) }
        tap(sheet.requireView().findViewById(R.id.connectPhoneBtn))
        await<EnterPhoneNumberFragment>()
        // The sheet closes for the phone flow. (Left added, this JVM's next phone link, whose notification 110 this
        // test's Profile still hears, would show it again and fail as already added.)
        waitUntil("sheet closed") { !sheet.isAdded }
    }

    /**
     * Robolectric keeps each test's activity, whose Profile still hears this JVM's later phone link (notification 110) and
     * shows its linked-accounts sheet again 480 ms on: a sheet left open is closed, as the user leaves it, so it is not added twice.
     */
    @After
    fun closeTheSheet() {
        findFragment<AuthConnectBottomSheet>()?.dismiss()
        idle()
    }

    /** Signs the user in, starts the app and opens Profile → linked accounts. */
    private fun openLinkSheet(userId: Long): AuthConnectBottomSheet {
        signIn(userId)
        startApp()
        tap(openProfileTab().requireView().findViewById(R.id.authCredentialsBtn))
        return await()
    }

    /** What VKAuthDialog hands back once VK's OAuth page returns a token. */
    private fun vkLogin(sheet: AuthConnectBottomSheet, vkId: Int) =
        sheet.onActivityResult(10485, Activity.RESULT_OK, Intent().putExtra("access_token", "vk-token").putExtra("user_id", vkId))
}
