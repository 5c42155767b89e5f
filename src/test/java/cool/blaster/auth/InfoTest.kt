package cool.blaster.auth

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.ui.license.LicenseDetailFragment
import cool.blaster.ui.license.LicensesFragment
import cool.blaster.ui.terms.TermsFragment
import cool.blaster.ui.terms.TermsPageFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InfoTest : AuthTestBase() {

    private fun texts(f: androidx.fragment.app.Fragment) =
        views(f.requireView()).filterIsInstance<TextView>().joinToString(" ") { it.text }

    // K2: the LoginFragment footer opens TermsFragment; its pages show the server's privacy policy,
    // community guidelines and terms of use.
    @Test
    fun termsPagesShowServerTexts() {
        val footer = openLogin().requireView().findViewById<TextView>(R.id.privacyPolicy)
        (footer.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(footer) }
        val terms = await<TermsFragment>()
        val pages = { terms.childFragmentManager.fragments.filterIsInstance<TermsPageFragment>() }
        for (heading in listOf("privacy policy", "community guidelines", "terms of use"))
            waitUntil(heading) { pages().any { it.view != null && texts(it).contains(heading) } }
    }

    // K3: Profile → info → licences lists the bundled licences; a row opens its text.
    @Test
    fun licencesListOpensLicenceText() {
        signIn(1001)
        startApp()
        tap(openProfileTab().requireView().findViewById(R.id.infoBtn))
        tap(clickableWithText(ShadowDialog.getLatestDialog().window!!.decorView, activity.getString(R.string.settings_info_licenses)))
        val list = views(await<LicensesFragment>().requireView()).filterIsInstance<RecyclerView>().first()
        waitUntil("licence rows") { (list.adapter?.itemCount ?: 0) > 0 && list.layoutManager!!.findViewByPosition(0) != null }
        tapRow(list, 0)
        assertTrue(texts(await<LicenseDetailFragment>()).contains("Apache License"))
    }
}
