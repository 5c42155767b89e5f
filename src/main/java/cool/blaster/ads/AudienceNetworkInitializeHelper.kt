/*
 * Starts the Audience Network SDK with video autoplay enabled, including on mobile, and logs the
 * result once initialization completes. initialize does nothing when the SDK already reports
 * itself initialized, so repeated calls are harmless. Each real call creates a new helper, which
 * serves only as the init listener.
 */
package cool.blaster.ads

import android.content.Context
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import cool.blaster.util.logd

class AudienceNetworkInitializeHelper: AudienceNetworkAds.InitListener {

    companion object {
        fun initialize(context: Context?) {
            if (!AudienceNetworkAds.isInitialized(context)) {
                AdSettings.setVideoAutoplay(true)
                AdSettings.setVideoAutoplayOnMobile(true)
                AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(AudienceNetworkInitializeHelper())
                    .initialize()
            }
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        logd("FBAudienceNetwork", "onInitialized: ${result.message}")
    }
}
