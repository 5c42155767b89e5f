package cool.blaster.auth

import android.view.View
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.widget.CommonStubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AuthTestBase() {

    private fun session() = StorageModule.tokenStorage.valueOrNull?.removePrefix("sid=")

    // A4: a fresh install becomes a guest through user/track and keeps the cookie the server issued.
    @Test
    fun freshInstallBecomesGuest() {
        startApp()
        waitUntil("guest session") { AccountManager.userOrNull != null }
        val guest = state.userByToken(session())
        assertTrue(guest.temp)
        assertEquals(guest.id, AccountManager.user.id)
        assertFalse(AccountManager.isAuthorized())
    }

    // A6 (and A4's rule that a 401 logs out): once the server refuses the session, the app logs
    // out and goes on as a new guest; the Profile tab asks to sign in.
    @Test
    fun refusedSessionLogsOutToNewGuest() {
        signIn(1001)
        startApp()
        val profile = openProfileTab()
        val old = session()
        synchronized(state) { state.sessions.remove(old) }
        controller.pause().resume() // back to the app: onResume reloads the dialogs
        waitUntil("logged out") { !AccountManager.isAuthorized() }
        waitUntil("new guest") { session().let { it != null && it != old && state.userByToken(it)?.temp == true } }
        waitUntil("login stub") { profile.requireView().findViewById<View>(R.id.authRequiredStubView).visibility == View.VISIBLE }
    }

    // G1: signed out, the Profile tab's sign-in stub has a button, and it opens the sign-in.
    @Test
    fun signedOutProfileButtonOpensSignIn() {
        startApp()
        waitUntil("guest session") { AccountManager.userOrNull != null }
        val stub = openProfileTab().requireView().findViewById<CommonStubView>(R.id.authRequiredStubView)
        waitUntil("sign-in button") { stub.button.isShown }
        tap(stub.button)
        await<LoginFragment>()
    }
}
