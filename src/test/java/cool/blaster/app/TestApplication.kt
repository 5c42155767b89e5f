package cool.blaster.app

import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.FacebookSdk

/**
 * Robolectric starts this in place of the manifest's Application (its naming rule: "Test" + the
 * class name) because it does not create the libraries' content providers. It first does what
 * those providers do on a device before Application.onCreate, then runs the app's own onCreate.
 */
class TestApplication : Application() {
    override fun onCreate() {
        FacebookSdk.sdkInitialize(this)
        WorkManager.initialize(this, Configuration.Builder().build())
        super.onCreate()
    }
}
