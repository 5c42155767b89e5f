/*
 * Turns the device's position into a named ParsedLocation and caches it in memory and in
 * preferences. Requests enter through getLocationNew. It returns a valid cached result at once.
 * Otherwise, with Play services, it runs a settings check, then the fused last location, then a
 * one-shot update; without them it uses LocationManager's last known fix. Every raw Location ends
 * in CreateAddressFromLocationTask, which geocodes it, stores the result, broadcasts it and calls
 * the listener. Calls that need the activity depend on setMainActivity, while dialog outcomes come
 * back through the request-code handlers.
 */
package cool.blaster.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import cool.blaster.R
import cool.blaster.api.data.ParsedLocation
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.blaster.data.DataModule
import cool.blaster.ui.MainActivity
import cool.blaster.ui.feed.FeedManager
import java.lang.ref.WeakReference
import java.util.Locale

object LocationUtil {

    /**
     * Callback pair for results of getLocationNew and the steps it starts; in the
     * settings-resolution path the listener gets an error as the dialog opens, and a later
     * acceptance is handled by onActivityResult, not by this listener.
     */
    interface LocationEventListener {
        fun onAddressReceived(parsedLocation: ParsedLocation)
        fun onAddressReceivedError(errorMsg: String)
    }

    /**
     * Preferences key under which the last ParsedLocation is kept as JSON, read by
     * getLastParsedLocation and written by setLastParsedLocation.
     */
    const val LAST_PARSED_LOCATION = "last_parsed_location"
    /**
     * Request codes that tell results apart: 322 marks the location-settings dialog in
     * onActivityResult, 1943 the permission request checked by
     * isOnRequestPermissionsResultSuccessed.
     */
    const val REQUEST_CHECK_LOCATION_SETTINGS = 322
    const val REQUEST_LOCATION_PERMISSIONS = 1943

    /**
     * In-memory copy of the last result; null means it has not been loaded from preferences yet or
     * none was saved.
     */
    private var lastParsedLocation: ParsedLocation? = null
    /**
     * Held weakly so this singleton does not keep the activity alive; each method that needs the
     * activity reads it fresh and treats a cleared reference as "Activity is not attached".
     */
    var weakMainActivityReference: WeakReference<MainActivity>? = null

    fun setMainActivity(activity: MainActivity) {
        weakMainActivityReference = WeakReference(activity)
    }

    /**
     * Memory first, then preferences; a stored string that deserializes to null throws
     * IllegalStateException rather than returning null, and a successful parse is cached so later
     * calls skip the preferences read.
     */
    fun getLastParsedLocation() = if (lastParsedLocation != null) {
        lastParsedLocation
    } else {
        getStringPref(LAST_PARSED_LOCATION)
            ?.let { string ->
                DataModule.jsonSerializer.fromJson<ParsedLocation>(string, ParsedLocation::class.java)
                    ?: throw IllegalStateException("Error parse json: $string")
            }
            ?.also { parsedLocation ->
                lastParsedLocation = parsedLocation
            }
    }

    /**
     * Writes memory and preferences together so both sources read by getLastParsedLocation stay in
     * step.
     */
    fun setLastParsedLocation(lastParsedLocation: ParsedLocation?) {
        LocationUtil.lastParsedLocation = lastParsedLocation
        putStringPref(LAST_PARSED_LOCATION, lastParsedLocation.toJson())
    }

    /**
     * False both when nothing is stored and when the stored location reports itself invalid, which
     * sends getLocationNew on to a fresh lookup.
     */
    fun isLastLocationValid() = getLastParsedLocation()?.isValid ?: false

    //it internally calls getFusedLocation()
    fun checkLocationSettings(listener: LocationEventListener?) {
        logd(msg = "checkLocationSettings()")
        val activity = weakMainActivityReference?.get()
        if (activity == null) {
            listener?.onAddressReceivedError("Activity is not attached")
            return
        }
        val builder = LocationSettingsRequest.Builder()
        // High accuracy is requested so the check demands the settings that mode needs;
        // requestLocation later asks for the same priority.
        builder.addLocationRequest(LocationRequest().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        })

        val client = LocationServices.getSettingsClient(activity)
        val task = client.checkLocationSettings(builder.build())

        task.addOnCompleteListener(object : OnCompleteListener<LocationSettingsResponse> {

            override fun onComplete(task: Task<LocationSettingsResponse>) {
                try {
                    this@LocationUtil.logd("LocationUtil", "checkLocationSettings() Response")
                    // getResult throws ApiException when the settings do not satisfy the request,
                    // so getFusedLocation runs only after a passing check.
                    task.getResult(ApiException::class.java)
                    getFusedLocation(listener)
                } catch (exception: ApiException) {
                    this@LocationUtil.logd("LocationUtil", "checkLocationSettings. Exception: ${exception.statusCode}")

                    when (exception.statusCode) {
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            try {
                                val resolvableException = exception as ResolvableApiException
                                // The listener is told of failure before the dialog opens, so the
                                // caller stops waiting; if the user accepts, onActivityResult with
                                // REQUEST_CHECK_LOCATION_SETTINGS continues by requesting the
                                // nearby feed.
                                listener?.onAddressReceivedError("Location permission has not granted")
                                resolvableException.startResolutionForResult(
                                    activity,
                                    REQUEST_CHECK_LOCATION_SETTINGS
                                )
                            } catch (ex: IntentSender.SendIntentException) {
                                listener?.onAddressReceivedError("Location permission has not granted")
                            } catch (classCastException: ClassCastException) {
                                listener?.onAddressReceivedError("Location permission has not granted")
                            }
                        }
                        // No dialog can fix the settings in this case, so the error is final.
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            listener?.onAddressReceivedError("Location is disabled")
                        }
                        else -> {
                            listener?.onAddressReceivedError("Location permission has not granted")
                        }
                    }
                }
            }
        })
    }

    fun getLocationNew(locationEventListener: LocationEventListener) {
        // A valid cached location is returned before permission or settings are checked, so a
        // stored result is still served after permission is revoked.
        if (isLastLocationValid()) {
            locationEventListener.onAddressReceived(getLastParsedLocation()!!)
        } else if (isLocationPermissionGranted()) {
            if (isPlayServicesAvailable()) {
                checkLocationSettings(locationEventListener)
            } else {
                // Without Play services only an existing fix is used; if neither GPS nor network
                // provider has one, "Location is disabled" is reported and no fresh fix is
                // requested.
                getNotGoogleLastLocation()?.let { location: Location ->
                    CreateAddressFromLocationTask(location, locationEventListener).execute()
                } ?: locationEventListener.onAddressReceivedError("Location is disabled")
            }
        } else {
            locationEventListener.onAddressReceivedError("Location permission has not granted")
        }
    }


    //call fusedLocationProviderClient.requestLocationUpdates() if fusedLocationProviderClient.lastLocation return null
    fun getFusedLocation(listener: LocationEventListener?) {
        val activity = weakMainActivityReference?.get()
        if (activity == null) {
            listener?.onAddressReceivedError("Activity is not attached")
            return
        }
        logd(msg = "getFusedLocation()")

        try {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
            fusedLocationProviderClient.lastLocation
                .addOnSuccessListener(activity, object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        this@LocationUtil.logd("LocationUtil", "getFusedLocation() SUCCESS. Location: $location")
                        if (location != null) {
                            CreateAddressFromLocationTask(location, listener).execute()
                        } else {
                            // The last location can be null, for example when no fix has been
                            // cached yet, so a fresh fix is requested instead of failing.
                            requestLocation(activity, listener)
                        }
                    }
                })
                .addOnFailureListener(activity, object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        listener?.onAddressReceivedError("Location permission has not granted totally")
                    }
                })
        } catch (e: SecurityException) {
            // Reached when the fused client is used while neither location permission is held.
            listener?.onAddressReceivedError("Location permission has not granted")
        }
    }

    fun requestLocation(activity: Activity, listener: LocationEventListener?) {
        logd(msg = "requestLocation()")
        try {
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
            val locationRequest = LocationRequest().apply { priority = LocationRequest.PRIORITY_HIGH_ACCURACY }
            // Looper.myLooper()!! requires the caller to be on a thread with a Looper; from
            // getFusedLocation it runs inside a success callback on the main thread.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    if (locationResult !== null) {
                        val location = locationResult.lastLocation
                        CreateAddressFromLocationTask(location, listener).execute()
                        // Updates are removed after the first result, making this a one-shot fix;
                        // without it a new geocoding task would start on every later update.
                        LocationServices.getFusedLocationProviderClient(activity)
                            .removeLocationUpdates(this)
                    } else {
                        listener?.onAddressReceivedError("Can't get location")
                    }
                }
            }, Looper.myLooper()!!)
        } catch (e: SecurityException) {
            listener?.onAddressReceivedError("Location permission has not granted")
        }
    }

    /**
     * Geocodes in doInBackground off the main thread and delivers the outcome on the main thread
     * through onPostExecute.
     */
    class CreateAddressFromLocationTask(private val location: Location, private val locationEventListener: LocationEventListener?) : AsyncTask<Void, ParsedLocation, ParsedLocation>() {

        override fun doInBackground(vararg voids: Void): ParsedLocation? {
            logd("LocationUtil", "CreateAddressFromLocationTask. Location: $location")
            try {
                val weekMainAct = weakMainActivityReference?.get()
                val geocoder = Geocoder(weekMainAct, Locale.getDefault())
                // Only one address is asked for; an empty list makes addresses[0] throw, which
                // lands in the catch below.
                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                val locality = addresses[0].locality
                val countryName = addresses[0].countryName
                // Locality wins over country; if both are null or empty the method falls through
                // to return null, which onPostExecute reports as an error.
                when {
                    !locality.isNullOrEmpty() -> return ParsedLocation(locality, location.latitude, location.longitude)
                    !countryName.isNullOrEmpty() -> return ParsedLocation(countryName, location.latitude, location.longitude)
                }
            } catch (e: Exception) {
                loge(msg = "Unable connect to Geocoder", e = e)
                // Any failure, such as no network or an empty address list, still yields a result
                // with the coordinates and a placeholder name, so callers see success rather than
                // an error.
                return ParsedLocation(getString(R.string.search_location_nearby_unknown), location.latitude, location.longitude)
            }
            return null
        }

        override fun onPostExecute(parsedLocation: ParsedLocation?) {
            if (parsedLocation != null) {
                // Saved before anyone is notified, so observers and the listener that call
                // getLastParsedLocation see the new value.
                setLastParsedLocation(parsedLocation)
                NotificationCenter.postNotification(NotificationCenter.locationUpdated, parsedLocation)
                locationEventListener?.onAddressReceived(parsedLocation)
            } else {
                locationEventListener?.onAddressReceivedError("Unable connect to Geocoder")
            }
        }
    }

    //check positive result for REQUEST_LOCATION_PERMISSIONS
    fun isOnRequestPermissionsResultSuccessed(requestCode: Int, grantResults: IntArray): Boolean {
        // Only the first grant result is checked; with the array built in requestPermissions that
        // is ACCESS_COARSE_LOCATION, so [GRANTED, DENIED] counts as success.
        return requestCode == REQUEST_LOCATION_PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermissions() {
        val activity = weakMainActivityReference?.get()
        // Does nothing if the activity is gone; otherwise the outcome arrives in the activity's
        // permission callback under REQUEST_LOCATION_PERMISSIONS.
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSIONS)
        }
    }

    /**
     * Either permission is enough; throws if Application.context is null.
     */
    fun isLocationPermissionGranted() = hasPermission(Application.context!!, Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Application.context!!, Manifest.permission.ACCESS_COARSE_LOCATION)

    //on API 28+ asks LocationManager directly, otherwise checks the GPS and network providers
    fun isLocationEnabled(): Boolean {
        val lm = Application.context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            var gps_enabled = false
            var network_enabled = false
            // Each provider is checked in its own try so a failure on one still lets the other
            // decide.
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            gps_enabled || network_enabled
        }
    }

    //returns true if the result belongs to REQUEST_CHECK_LOCATION_SETTINGS, otherwise false
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            REQUEST_CHECK_LOCATION_SETTINGS -> {
                logd(msg = "onRequestPermissionsResult(). REQUEST_CHECK_LOCATION_SETTINGS")
                // Result codes other than OK and CANCELED are ignored, yet the request is still
                // reported as handled.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        logd(msg = "onRequestPermissionsResult(). result ok")
                        // Accepting the dialog does not call the earlier listener; the nearby feed
                        // is requested instead.
                        FeedManager.requestNearbyFeed()
                    }
                    Activity.RESULT_CANCELED -> {
                        FeedManager.clearLoadingState()
                        NotificationCenter.postNotificationUI(NotificationCenter.locationPlaceholderStateNotify, 2)
                    }
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * getLocationNew calls this only after isLocationPermissionGranted; without permission
     * LocationManager throws SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun getNotGoogleLastLocation(): Location? {
        val lm = Application.context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS fix preferred, network fix as fallback; null when neither provider has a last known
        // location.
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }
}
