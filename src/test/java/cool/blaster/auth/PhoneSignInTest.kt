package cool.blaster.auth

import android.view.View
import cool.blaster.R
import cool.blaster.api.data.Gender
import cool.blaster.app.AccountManager
import cool.blaster.ui.auth.phone.BirthDateFragment
import cool.blaster.ui.auth.phone.GenderPickerFragment
import cool.blaster.ui.auth.phone.NameInputFragment
import cool.blaster.ui.auth.phone.code.PhoneNumberVerifyFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.widget.GenderPickerView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneSignInTest : AuthTestBase() {

    /** A2's walk for a new US number: phone, SMS code, name, then the birth date and continue. */
    private fun signUpToBirthDate(localNumber: String, name: String, day: String, month: String, year: String) {
        tap(openLogin().requireView().findViewById(R.id.signInPhone))
        typeCode(enterPhone(localNumber), state.lastPhoneCode("+1$localNumber"))
        val nameView = await<NameInputFragment>().requireView()
        nameView.findViewById<EditText>(R.id.nameInput).setText(name)
        tap(nameView.findViewById(R.id.continueBtn))
        val date = await<BirthDateFragment>().requireView()
        date.findViewById<EditText>(R.id.dayInput).setText(day)
        date.findViewById<EditText>(R.id.monthInput).setText(month)
        date.findViewById<EditText>(R.id.yearInput).setText(year)
        tap(date.findViewById(R.id.continueBtn))
    }

    // A1: camera button → LoginFragment → phone → SMS code → signed in as the user who owns the phone.
    @Test
    fun signInWithPhoneAndSmsCode() {
        val seed = synchronized(state) { state.user(1001).also { state.link(it, "phone", PHONE, PHONE, PHONE) } }
        tap(openLogin().requireView().findViewById(R.id.signInPhone))
        typeCode(enterPhone(PHONE_LOCAL), state.lastPhoneCode(PHONE))
        waitUntil("signed in") { AccountManager.isAuthorized() }
        assertEquals(seed.id, AccountManager.user.id)
        waitUntil("code screen closed") { findFragment<PhoneNumberVerifyFragment>() == null }
    }

    // A1 error path: a wrong code shows the error, clears the code and signs nobody in.
    @Test
    fun wrongSmsCodeShowsError() {
        tap(openLogin().requireView().findViewById(R.id.signInPhone))
        val verify = enterPhone(PHONE_LOCAL)
        val wrong = if (state.lastPhoneCode(PHONE) == "000000") "111111" else "000000"
        typeCode(verify, wrong)
        waitUntil("error toast") { toastText() == activity.getString(R.string.toast_error_internal) }
        assertTrue(verify.getCodeEditViews().all { it.text.isEmpty() })
        assertFalse(AccountManager.isAuthorized())
    }

    // A2: a new phone goes on to name → birth date → gender, and the server creates that user.
    @Test
    fun phoneSignUpWithNameBirthDateAndGender() {
        signUpToBirthDate("2015550124", "Zoe", "07", "03", "1995")
        val gender = await<GenderPickerFragment>().requireView()
        tap(gender.findViewById<GenderPickerView>(R.id.genderPicker).getCardByTag(Gender.FEMALE)!!)
        tap(gender.findViewById<View>(R.id.continueBtn))
        waitUntil("signed up") { AccountManager.isAuthorized() }
        val user = synchronized(state) { state.user(state.accounts["phone:+12015550124"]!!) }
        assertEquals(listOf("Zoe", "1995-03-07", "female"), listOf(user.name, user.birthDate, user.gender))
        assertEquals(user.id, AccountManager.user.id)
        waitUntil("main screen") { findFragment<GenderPickerFragment>() == null && findFragment<MainFragment>() != null }
    }

    // A2 error path: a day that April doesn't have is refused, not stored as the month's last day.
    @Test
    fun impossibleBirthDateIsRefused() {
        signUpToBirthDate("2015550125", "Ada", "31", "04", "1995")
        idle()
        assertNull(findFragment<GenderPickerFragment>())
        assertTrue(findFragment<BirthDateFragment>()!!.isResumed)
    }
}
