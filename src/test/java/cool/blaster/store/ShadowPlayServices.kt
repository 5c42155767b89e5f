package cool.blaster.store

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Stand-in for the device's Play Services app, which Robolectric has not: reports it present, so Play Billing (the billing stand-in) is reached. */
@Implements(GoogleApiAvailabilityLight::class)
class ShadowPlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
