package cool.blaster.shadows

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for SoLoader's set-up under Robolectric: the host has no native library folder for the
 * app (its nativeLibraryDir is null), so there is nothing to index; the app's libraries that need
 * native code fall back or are not reached.
 */
@Implements(SoLoader::class)
object ShadowSoLoader {
    @JvmStatic
    @Implementation
    fun init(context: Context, flags: Int) {
    }

    @JvmStatic
    @Implementation
    fun init(context: Context, nativeExopackage: Boolean) {
    }
}
