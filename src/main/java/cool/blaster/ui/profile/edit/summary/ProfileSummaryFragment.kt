/*
 * Edits the signed-in user's display name on a profile summary screen. The user is held as a local
 * copy that each name change replaces. The copy reaches AccountManager only when the screen is
 * left by the toolbar close or the back button, and only if the name passes validation. Leaving
 * goes ahead either way, so an invalid name is dropped after a toast.
 */
package cool.blaster.ui.profile.edit.summary

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import cool.blaster.R
import cool.blaster.app.R as AppR
import cool.blaster.api.data.EditProfileRequestData
import cool.blaster.api.data.Gender
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.ui.widget.AppToolbar
import cool.blaster.ui.widget.ProfileSummaryView
import cool.blaster.ui.widget.UserProfileValidator
import cool.blaster.util.activity
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast

class ProfileSummaryFragment : Fragment() {

    private var user = AccountManager.user

    companion object {
        fun newInstance(): Fragment = ProfileSummaryFragment()
    }

    override val swipeType: SwipeType = SwipeType.LEFT

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        // The top padding adds the status bar height to the initial inset padding, keeping the
        // content below the bar.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.setPadding(view.paddingLeft, initialPadding.top + statusBarHeight, view.paddingRight, view.paddingBottom)
        }
        requireView().findViewById<AppToolbar>(AppR.id.toolbar).setOnNavigationClicks { onCloseClicked() }
        requireView().findViewById<ProfileSummaryView>(AppR.id.profileSummaryView).also { profileSummaryView ->
            profileSummaryView.name = user.name
            // A null gender is shown as male; only the name is edited, so this default is not
            // written into the user copy.
            profileSummaryView.gender = user.gender ?: Gender.MALE
            profileSummaryView.birthday = user.birthDate
            profileSummaryView.setOnNameChanges { user = user.copy(_name = it.toString()) }
        }
        requireView().findViewById<AppCompatButton>(AppR.id.howEditBtn).setOnClickListenerWithLock {
            activity(context)?.showProfileHowEditPopup()
        }
    }

    override fun onBackPressed(): Boolean {
        updateUserInfo()
        return super.onBackPressed()
    }

    private fun onCloseClicked() {
        updateUserInfo()
        finish()
    }

    private fun updateUserInfo() {
        // On an invalid name neither the stored user nor the server request is updated.
        if (!UserProfileValidator.isNameCorrect(user.name)) {
            toast(R.string.notif_name_length_min)
            return
        }
        // Called on AccountManager directly: inside AccountManager.apply, `user` would be AccountManager.user, not this edited copy.
        AccountManager.updateUser(user)
        AccountManager.editProfileGlobal(EditProfileRequestData(user.name, null, null))
    }

    override fun contentResId(): Int = R.layout.fragment_profile_summary

}
