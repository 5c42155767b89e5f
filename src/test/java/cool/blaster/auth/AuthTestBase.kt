package cool.blaster.auth

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.auth.phone.code.PhoneNumberVerifyFragment
import cool.blaster.ui.auth.phone.enter.EnterPhoneNumberFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.main.MainTabsView
import cool.blaster.ui.profile.ProfileFragment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the auth tests: reach LoginFragment as a guest, walk the phone screens. */
abstract class AuthTestBase : AppTest() {

    /** The app's click lock is static and timed by SystemClock, which Robolectric rewinds for every test: free it. */
    @org.junit.Before
    fun freeClickLock() {
        unlockClicks()
        // AccountManager's storages are static too: each test starts as a fresh install.
        StorageModule.tokenStorage.clear()
        StorageModule.userStorage.clear()
    }

    /** Taps a view the way a user would; waits out the app's 600 ms click lock first. */
    fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        view.performClick()
        idle()
    }

    /** The text of the app's own toast (CustomToastView, used on devices the app deems slow, as Robolectric's). */
    fun toastText(): String? = views(activity.window.decorView).filterIsInstance<cool.blaster.ui.widget.CustomToastView>()
        .firstOrNull { it.visibility == View.VISIBLE }?.let { t -> views(t).filterIsInstance<TextView>().first().text.toString() }

    inline fun <reified T : androidx.fragment.app.Fragment> await(): T {
        waitUntil(T::class.java.simpleName) { findFragment<T>()?.view != null }
        return findFragment<T>()!!
    }

    /** Starts the app as a guest and opens LoginFragment through the camera button. */
    fun openLogin(): LoginFragment {
        startApp()
        waitUntil("guest session") { AccountManager.userOrNull != null }
        val tabs = findFragment<MainFragment>()!!.requireView().findViewById<MainTabsView>(R.id.mainTabs)
        tap(tabs.cameraButton)
        return await()
    }

    /** From the phone entry screen: number (national part, US), continue; returns the code screen. */
    fun enterPhone(localNumber: String): PhoneNumberVerifyFragment {
        val enter = await<EnterPhoneNumberFragment>()
        enter.requireView().findViewById<EditText>(R.id.phoneNumberEditText).setText(localNumber)
        tap(enter.requireView().findViewById(R.id.continueBtn))
        return await()
    }

    fun typeCode(verify: PhoneNumberVerifyFragment, code: String) {
        verify.getCodeEditViews().forEachIndexed { i, e -> e.setText(code[i].toString()) }
        idle()
    }

    fun openProfileTab(): ProfileFragment {
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        idle()
        return await()
    }

    companion object {
        /** Valid for libphonenumber (the seed phones +1555… are not, so the app refuses them). */
        const val PHONE = "+12015550123"
        const val PHONE_LOCAL = "2015550123"
    }
}
