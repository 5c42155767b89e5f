package cool.blaster.cards

import android.Manifest
import cool.blaster.AppTest
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Signs in as a seeded server user (Anna, who has a photo and a video card) with camera and storage granted. */
abstract class CardsAppTest : AppTest() {

    val me get() = state.user(1001)

    fun signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        signIn(me.id)
    }

    /** Recorded parts live in app-wide objects; drop them so the next test starts with none. */
    @After
    fun clearParts() {
        InterviewController.clear()
        MultipartVideoController.clear()
    }
}
