package cool.blaster.profile

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.AppTest
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.app.AccountManager
import cool.blaster.data.storage.StorageModule
import cool.blaster.stubserver.State
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.other.OtherFragment
import cool.blaster.ui.profile.ProfileFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.profile.edit.cards.EditProfileCardsAdapter
import cool.blaster.ui.profile.edit.summary.ProfileSummaryFragment
import cool.blaster.ui.profile.quality.ProfileQualityFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Profile tests' shared steps: a fresh server user, signing in, taps that pass the app's click lock. */
abstract class ProfileAppTest : AppTest() {

    /** A fresh server user (the server outlives each test) with a photo card, then a video card. */
    protected fun newUser(name: String, gender: String = "female"): Long = synchronized(state) {
        val u = state.newUser(name, gender, null, false)
        state.addPhotoCard(u, State.M + "img0.png", 0, null, 0, null)
        state.addVideoCard(u, State.M + "seed.mp4", State.M + "img1.png", 1f, 1, null, 0, null)
        u.id
    }

    /** Signs the app in as a seeded server user: the session cookie, then the app's own user/profile load. */
    protected fun signIn(userId: Long) {
        StorageModule.tokenStorage.valueOrNull = "sid=" + state.login(state.user(userId))
        runBlocking { AccountManager.loadUser().first() }
    }

    protected fun openProfileTab(): ProfileFragment {
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        idle()
        return findFragment()!!
    }

    /**
     * Releases the app's shared 600 ms click lock (a static TimeoutLock on SystemClock, whose clock
     * restarts with each test, so a click taken late in an earlier test would still hold it), then clicks.
     */
    protected fun click(v: View) {
        unlockClicks()
        assertTrue(v.performClick())
        idle()
    }

    /** Taps a row of a list the way a finger does (RecyclerListView listens to touches, not clicks). */
    protected fun tapRow(list: RecyclerView, position: Int) {
        unlockClicks()
        list.scrollToPosition(position)
        idle()
        val row = list.layoutManager!!.findViewByPosition(position)!!
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    protected fun unlockClicks() {
        val lock = (Class.forName("cool.blaster.util.ViewExtensionsKt").getDeclaredField("viewExtClickLock\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>).value!!
        lock.javaClass.getDeclaredField("lockedAt").apply { isAccessible = true }.setLong(lock, 0L)
    }

    protected fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    protected fun withText(root: View, text: String) = views(root).first { it is TextView && it.text.toString() == text }

    /** A Toast, or the app's own toast view that replaces it on slow devices. */
    protected fun toastShown(text: String) = ShadowToast.getTextOfLatestToast() == text ||
        views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }

    protected fun dialogButton(textRes: Int) = withText(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(textRes))

}
