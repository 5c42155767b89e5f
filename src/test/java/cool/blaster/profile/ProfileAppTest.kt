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

/** Profile tests' shared steps: a fresh server user, the profile tab, toasts and dialogs. */
abstract class ProfileAppTest : AppTest() {

    /**
     * A fresh signed-up server user (the server outlives each test; a linked phone, as the app counts
     * a user without a linked account as a guest) with a photo card, then a video card.
     */
    protected fun newUser(name: String, gender: String = "female"): Long = synchronized(state) {
        val u = state.newUser(name, gender, null, false)
        state.link(u, "phone", "+1555666" + u.id, "+1555666" + u.id, "+1555666" + u.id)
        state.addPhotoCard(u, State.M + "img0.png", 0, null, 0, null)
        state.addVideoCard(u, State.M + "seed.mp4", State.M + "img1.png", 1f, 1, null, 0, null)
        u.id
    }

    protected fun openProfileTab(): ProfileFragment {
        findFragment<MainFragment>()!!.currentPage = MainPage.PROFILE
        idle()
        return findFragment()!!
    }

    /** Signs the user in, starts the app and opens the profile editor from the Profile tab. */
    protected fun openProfileEditor(userId: Long): EditProfileFragment {
        signIn(userId)
        startApp()
        click(openProfileTab().requireView().findViewById(R.id.editProfileBtn))
        return findFragment()!!
    }

    /** A Toast, or the app's own toast view that replaces it on slow devices. */
    protected fun toastShown(text: String) = ShadowToast.getTextOfLatestToast() == text ||
        views(activity.window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }

    protected fun dialogButton(textRes: Int) = withText(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(textRes))

}
