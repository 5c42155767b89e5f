package cool.blaster.auth

import cool.blaster.R
import cool.blaster.api.data.SocialNetworkType
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.bottom_sheet.AuthConnectBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkAccountTest : AuthTestBase() {

    // A5: Profile → linked accounts sheet → phone → SMS code links the phone to the signed-in user (user/phone/link).
    @Test
    fun linkPhoneToSignedInUser() {
        val me = synchronized(state) { state.newUser("Nora", "female", "1990-01-01", false).also { state.link(it, "vk", "nora", "Nora V", null) } }
        signIn(me.id)
        startApp()
        tap(openProfileTab().requireView().findViewById(R.id.authCredentialsBtn))
        tap(await<AuthConnectBottomSheet>().requireView().findViewById(R.id.connectPhoneBtn))
        typeCode(enterPhone("2015550125"), state.lastPhoneCode("+12015550125"))
        waitUntil("phone linked on server") { synchronized(state) { state.accounts["phone:+12015550125"] } == me.id }
        waitUntil("phone linked in app") { AccountManager.user.findLinkedAccountByType(SocialNetworkType.PHONE)?.phone == "+12015550125" }
        assertEquals(me.id, AccountManager.user.id)
    }
}
