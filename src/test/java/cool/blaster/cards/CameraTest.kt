/*
 * Drives the card camera's two recording modes in a signed-in app, feeding the recording callbacks
 * by hand instead of from a camera device. Each test opens CreateCardFragment and waits for its
 * controls. It then calls onStartVideoRecord, onEndRecord and onVideoSaved in that order and
 * checks that the part landed in the app-wide controller for its mode: MultipartVideoController
 * for the multi-part tab, InterviewController for interview mode. CardsAppTest empties both after
 * every test.
 */
package cool.blaster.cards

import android.content.DialogInterface
import android.view.View
import cool.blaster.app.IdeasController
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.app.R
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.main.MainPage
import cool.blaster.ui.main.MainTabsView
import cool.camera.BlasterFile
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class CameraTest : CardsAppTest() {

    /**
     * Each call writes a new temp .mp4 of 64 zero bytes, so the part has a real file on disk whose
     * deletion can be checked.
     */
    private fun part(name: String) = BlasterFile(File.createTempFile(name, ".mp4").apply { writeBytes(ByteArray(64)) })

    /**
     * A control counts as shown only when it is visible and fully opaque, so one that is still
     * fading, or visible at alpha 0, does not count.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).let { it.visibility == View.VISIBLE && it.alpha == 1f }

    /** C1: the camera button opens the multi-part tab; a recorded part shows remove/done, and removing it deletes its file and returns to the start. */
    @Test
    fun recordMultipartVideo() {
        signIn()
        startApp()
        val main = findFragment<MainFragment>()!!
        // The camera button sits in the main tabs, and the test selects the feed page before
        // clicking it.
        main.currentPage = MainPage.FEED
        main.requireView().findViewById<MainTabsView>(R.id.mainTabs).cameraButton.performClick()
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        val camera = findFragment<CreateCardFragment>()!!
        val view = camera.requireView()
        // Opened from the tab bar, the camera starts on the multi-part tab.
        assertEquals(CreateCardFragment.TAB_MULTI_VIDEO, camera.currentTabPosition)
        // With no parts yet, record is enabled, the right action button shows and remove is
        // hidden.
        waitUntil("idle camera controls") { view.findViewById<View>(R.id.recordButton).isEnabled && view.shows(R.id.actionBtnRight) && !view.shows(R.id.removeBtn) }

        // The camera device reports a part as it would after the user holds the record button.
        camera.onStartVideoRecord()
        camera.onEndRecord()
        val part = part("part0")
        // With one saved part, the controller's total duration equals that part's 2000.
        camera.onVideoSaved(0, part, 2000)
        assertEquals(2000, MultipartVideoController.getVideoDuration())
        waitUntil("part controls") { view.shows(R.id.removeBtn) && view.shows(R.id.doneBtn) }

        view.findViewById<View>(R.id.removeBtn).performClick()
        // Removing asks for confirmation; the dialog's positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs pending main-looper work so the removal and its file deletion finish before the
        // checks.
        idle()
        assertFalse(MultipartVideoController.hasParts())
        assertFalse("the removed part's file is deleted", part.outputFile.exists())
        // The remove button hides on its own schedule, so the test waits for it rather than
        // asserting at once.
        waitUntil("parts gone") { !view.shows(R.id.removeBtn) }
    }

    /** C2: interview mode starts with its intro, then shows a question; a part is kept with that question's idea. */
    @Test
    fun recordInterview() {
        signIn()
        startApp()
        // Interview mode is opened directly with TAB_INTERVIEW rather than through the tab bar.
        activity.addFragment(CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW))
        waitUntil("camera") { findFragment<CreateCardFragment>()?.view != null }
        val camera = findFragment<CreateCardFragment>()!!
        val view = camera.requireView()
        assertEquals(CreateCardFragment.TAB_INTERVIEW, camera.currentTabPosition)
        waitUntil("interview intro") { view.shows(R.id.ctaBtn) && view.findViewById<View>(R.id.recordButton).isEnabled }

        view.findViewById<View>(R.id.ctaBtn).performClick()
        // Tapping the intro's button replaces it with the current question.
        waitUntil("question") { view.shows(R.id.currentIdea) && !view.shows(R.id.ctaBtn) }
        val question = IdeasController.currentInterviewQuestion
        // currentInterviewQuestion is a string resource id, so it is resolved before being
        // compared with the shown text.
        assertEquals(activity.getString(question), view.findViewById<android.widget.TextView>(R.id.currentIdea).text.toString())

        camera.onStartVideoRecord()
        camera.onEndRecord()
        camera.onVideoSaved(0, part("ipart0"), 4000)
        assertEquals(1, InterviewController.interview.parts.size)
        // The part's timeline id ties it to the idea behind the question it was recorded under.
        assertEquals(IdeasController.getIdeaId(question).toLong(), InterviewController.interview.parts[0].timeline.id)
        // One part of 4000 gives an interview duration of 4000.
        assertEquals(4000, InterviewController.getInterviewDuration())
    }
}
