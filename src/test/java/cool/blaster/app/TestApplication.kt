package cool.blaster.app

import androidx.work.Configuration
import androidx.work.WorkManager
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Robolectric starts this in place of the manifest's Application (its naming rule: "Test" + the
 * class name) because it does not create the libraries' content providers. It first does what
 * those providers do on a device before Application.onCreate, then runs the app's own onCreate.
 */
class TestApplication : Application() {
    override fun onCreate() {
        FacebookSdk.sdkInitialize(this)
        // FirebaseInitProvider's part, with the values google-services.json gives a device build (not in the sources).
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(this, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("test")
            .setApiKey("AIzaSyA-test-key-0000000000000000000000").setGcmSenderId("1").build())
        // Each test makes a new Application, while WorkManager's instance is static: drop the previous test's one.
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(this, Configuration.Builder().build())
        (com.facebook.spectrum.SpectrumSoLoader::class.java.getDeclaredField("sAlreadyInitialized")
            .apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        // The views' click lock is static and timed by SystemClock, which Robolectric restarts for each test: unlock it.
        (Class.forName("cool.blaster.util.ViewExtensionsKt").getDeclaredField("viewExtClickLock\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>).let { lock ->
            if (lock.isInitialized()) cool.blaster.util.TimeoutLock::class.java.getDeclaredField("lockedAt")
                .apply { isAccessible = true }.setLong(lock.value, 0L)
        }
        super.onCreate()
    }
}
