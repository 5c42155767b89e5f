package cool.blaster

import androidx.viewpager.widget.ViewPager
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun appStartsAsGuestAndSwitchesMainTabs() {
        startApp()
        val main = findFragment<MainFragment>()
        assertNotNull(main)
        // A fresh install becomes a guest through user/track before its first call.
        waitUntil("guest session") { state.sessions.isNotEmpty() }
        for (page in MainPage.values()) {
            main!!.currentPage = page
            idle()
            assertEquals(page, main.currentPage)
        }
    }
}
