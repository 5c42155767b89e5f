package cool.blaster.auth

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.signup.SignUpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SocialSignInTest : AuthTestBase() {

    // A3: the Facebook button hands off to Facebook Login; a VK result for an unknown account
    // (user/login → 401) opens SignUpFragment, whose sign-up creates the account on the server.
    @Test
    fun facebookHandsOffAndVkSignsUpThroughSignUpFragment() {
        val login = openLogin()
        println("DBG " + activity.packageManager.resolveActivity(Intent(activity, com.facebook.FacebookActivity::class.java), 0) + " " + activity.packageManager.resolveActivity(Intent(activity, com.facebook.FacebookActivity::class.java).setAction("NATIVE_WITH_FALLBACK"), 0)+ " " + com.facebook.FacebookSdk.getApplicationContext().packageManager.resolveActivity(Intent(com.facebook.FacebookSdk.getApplicationContext(), com.facebook.FacebookActivity::class.java), 0))
        tap(login.requireView().findViewById(R.id.signInFacebook))
        val fb = shadowOf(activity).nextStartedActivityForResult
        assertTrue(fb.intent.component!!.className, fb.intent.component!!.className.startsWith("com.facebook"))

        // What VKAuthDialog hands back once VK's OAuth page returns a token.
        login.onActivityResult(10485, Activity.RESULT_OK, Intent().putExtra("access_token", "vk-token").putExtra("user_id", 777))
        val signUp = await<SignUpFragment>().requireView()
        signUp.findViewById<EditText>(R.id.nameText).setText("Vera")
        idle()
        tap(signUp.findViewById(R.id.proceedBtn))
        waitUntil("signed up") { AccountManager.isAuthorized() }
        val user = synchronized(state) { state.user(state.accounts["vk:777"]!!) }
        assertEquals("Vera", user.name)
        assertEquals(user.id, AccountManager.user.id)
    }
}
