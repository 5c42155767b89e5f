/*
 * Tracks device connectivity and publishes online or offline changes. On construction it registers
 * itself as a receiver for CONNECTIVITY_ACTION broadcasts and, from API 24, a default network
 * callback. Each broadcast posts NotificationCenter.networkNotify. Boolean states go into a shared
 * BroadcastChannel, fed by the callback from API 24 and by the broadcast below it. isNetworkOnline
 * queries ConnectivityManager on demand, while isNetworkOnlineChanges exposes the channel as a
 * Flow.
 */
package cool.blaster.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.core.content.ContextCompat
import cool.blaster.app.NotificationCenter
import cool.blaster.util.logd
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class ConnectionLifecycle(context: Context) : BroadcastReceiver() {

    private val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
    /**
     * Capacity 1; each Flow from isNetworkOnlineChanges subscribes separately and sees only the
     * values sent after it starts collecting.
     */
    private val isNetworkOnlineChannel = BroadcastChannel<Boolean>(1)

    fun isNetworkOnlineChanges(): Flow<Boolean> {
        return isNetworkOnlineChannel.asFlow()
    }

    // Treats the network as online if checking the connection state fails.
    fun isNetworkOnline(): Boolean {
        var isOnline = true
        try {
            val networkInfo = connectivityManager?.activeNetworkInfo
            val isConnected = networkInfo?.isConnected == true
            isOnline = if (!isConnected) {
                // When the active network is not connected, any other connected network still
                // counts as online. With no ConnectivityManager, both lookups are null and the
                // result is false.
                connectivityManager?.allNetworkInfo?.any { it.isConnected } ?: false
            } else {
                isConnected
            }
        } catch (e: Throwable) {
        }
        return isOnline
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        NotificationCenter.postNotificationUI(NotificationCenter.networkNotify)
        // From API 24 the default network callback registered in init feeds the channel, so the
        // broadcast sends a state only on older versions. networkNotify is posted on every
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isNetworkOnlineChannel.trySendBlocking(isNetworkOnline())
        }
    }

    init {
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(this, intentFilter)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // onAvailable and onLost report only changes of the default network, sending true and
            // false respectively.
            connectivityManager?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        logd("network onAvailable")
                        isNetworkOnlineChannel.trySendBlocking(true)
                    }

                    override fun onLost(network: Network) {
                        logd("network onLost")
                        isNetworkOnlineChannel.trySendBlocking(false)
                    }
                }
            )
        }
    }
}
