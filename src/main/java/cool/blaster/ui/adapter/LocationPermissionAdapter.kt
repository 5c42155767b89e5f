/*
 * Shows a single-row prompt asking for location access. The row's text and its button action
 * depend on `state`, which is DEFAULT, PERMISSIONS_DISABLED or LOCATION_DISABLED. onBindViewHolder
 * reads state when the row is bound, and click() reads it again at the moment of the touch.
 * Changing state does not rebind the row by itself, so the text only changes on the next bind.
 * Every click logs the same event and then either checks location settings or requests
 * permissions, after which it asks FeedManager for the nearby feed.
 */
package cool.blaster.ui.adapter

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.ParsedLocation
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.LocationUtil
import cool.blaster.util.loge
import cool.blaster.util.logEvent
import cool.blaster.util.toast

class LocationPermissionAdapter(context: Context, var state: Int = DEFAULT) :
    RecyclerView.Adapter<RecyclerListView.Holder>() {

    /**
     * One detector is shared by the adapter and built from the constructor context, which click()
     * also uses to start the settings screen.
     */
    private val gestureDetector = GestureDetectorCompat(context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true consumes the tap, so the touch listener reports it as handled.
            override fun onSingleTapUp(event: MotionEvent): Boolean {
                click()
                return true
            }

            // A long press runs the same action as a tap, so holding the button does not leave it
            // without effect.
            override fun onLongPress(event: MotionEvent) {
                click()
            }

            private fun click() {
                when (state) {
                    PERMISSIONS_DISABLED -> {
                        logEvent("access_location", "from", "feed")
                        LocationUtil.checkLocationSettings(object :
                            LocationUtil.LocationEventListener {
                            override fun onAddressReceived(parsedLocation: ParsedLocation) {
                                // The nearby feed is requested only after LocationUtil reports an
                                // address.
                                FeedManager.requestNearbyFeed(false)
                            }

                            override fun onAddressReceivedError(reason: String) {
                                // If the settings check fails while permissions are off, the app's
                                // own details screen in system settings is opened so the user can
                                // grant access there.
                                try {
                                    val intent = Intent().apply {
                                        action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        data = Uri.parse("package:" + context.packageName)
                                        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when
                                        // the context is not an Activity.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    }
                                    context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    // If no activity handles the intent, the error is logged and a
                                    // toast is shown instead of crashing.
                                    loge(message = "Can't open geo settings", throwable = e)
                                    toast(R.string.toast_error_internal)
                                }
                            }
                        })
                    }
                    LOCATION_DISABLED -> {
                        logEvent("access_location", "from", "feed")
                        LocationUtil.checkLocationSettings(object :
                            LocationUtil.LocationEventListener {
                            override fun onAddressReceived(parsedLocation: ParsedLocation) {
                                FeedManager.requestNearbyFeed(false)
                            }

                            // In this state a failed check is ignored; the prompt stays as it is.
                            override fun onAddressReceivedError(reason: String) {
                            }
                        })
                    }
                    else -> {
                        logEvent("access_location", "from", "feed")
                        // The feed request follows the permission request at once and does not
                        // wait for the user's answer.
                        LocationUtil.requestPermissions()
                        FeedManager.requestNearbyFeed()
                    }
                }
            }
        })

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
        return RecyclerListView.Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_location_permission, parent, false).apply {
                    // The single row fills the list in both directions, so the prompt takes the
                    // whole list area.
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT
                    )
                    // The touch listener returns the detector's result, so taps are handled here
                    // and not through a click listener.
                    findViewById<Button>(R.id.locationAccess).setOnTouchListener { _, event ->
                        gestureDetector.onTouchEvent(event)
                    }
                }
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
        val btn = holder.itemView.findViewById<Button>(R.id.locationAccess)
        val desc = holder.itemView.findViewById<TextView>(R.id.description)
        // The same three states as click() choose the description and button text, so label and
        // action stay matched.
        when (state) {
            PERMISSIONS_DISABLED -> {
                desc.setText(R.string.feed_location_access_off)
                btn.setText(R.string.feed_location_access_off_btn)
            }
            LOCATION_DISABLED -> {
                desc.setText(R.string.feed_location_access_declined)
                btn.setText(R.string.general_retry)
            }
            else -> {
                desc.setText(R.string.feed_location_access_required_desc)
                btn.setText(R.string.general_access_grant)
            }
        }
    }

    /**
     * The adapter always has exactly one row, whatever the state.
     */
    override fun getItemCount(): Int = 1

    companion object {
        const val DEFAULT = 0
        const val PERMISSIONS_DISABLED = 1
        const val LOCATION_DISABLED = 2
    }
}
