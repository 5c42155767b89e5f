/*
 * Loads Audience Network native and interstitial ads and keeps each loaded ad in a queue for its
 * type until a screen takes it. The load methods create an ad with this object as its listener, so
 * onAdLoaded appends the ad to its queue and posts adReadyToShow with TYPE_NATIVE or
 * TYPE_INTERSTITIAL, letting subscribers tell which queue gained an ad. Callers fetch the head of
 * a queue with getFeedNativeAd or getInterstitialAd, which first purge invalidated ads, then call
 * adShowed to take it out. Clicks and interstitial displays are reported through AdSeenRequest,
 * and destroy empties both queues.
 */
package cool.blaster.ads

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import cool.blaster.api.method.AdSeenRequest
import cool.blaster.app.Application
import cool.blaster.app.NotificationCenter
import cool.blaster.util.loge
import cool.blaster.util.logd
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Implementing all three listener interfaces lets this object be passed straight to the ad
 * loaders; the AdEventsListener methods only log.
 */
object AdController: NativeAdListener, InterstitialAdListener, AdEventsListener {

    // Native
    private const val FEED_PLACEMENT = "YOUR_FEED_PLACEMENT_ID"
    const val TYPE_NATIVE = "native"

    // Interstitial
    private const val INTERSTITIAL_PLACEMENT = "YOUR_INTERSTITIAL_PLACEMENT_ID"
    const val TYPE_INTERSTITIAL = "interstitial"
    /**
     * Ads are appended on load, so index 0 is the oldest. A CopyOnWriteArrayList iterator walks a
     * snapshot, so the loops below can remove from the list without a
     * ConcurrentModificationException.
     */
    val feedAdQueue = CopyOnWriteArrayList<NativeAd>()

    const val MIN_ITEMS_BETWEEN_FEED_AD = 10
    val interstitialAdQueue = CopyOnWriteArrayList<InterstitialAd>()

    /*******************************************************
     * QUEUE
     *******************************************************/

    fun addAdToQueue(ad: Ad) {
        // Any Ad that is neither native nor interstitial is ignored.
        when (ad) {
            is NativeAd -> feedAdQueue.add(ad)
            is InterstitialAd -> interstitialAdQueue.add(ad)
        }
    }

    /**
     * Removal is by equality; an ad that is not queued leaves both queues unchanged.
     */
    fun adShowed(ad: Ad) {
        when (ad) {
            is NativeAd -> feedAdQueue.remove(ad)
            is InterstitialAd -> interstitialAdQueue.remove(ad)
        }
    }

    /**
     * This does not remove the ad. Until adShowed is called, every call returns the same ad, and
     * it returns null when nothing valid is left.
     */
    fun getFeedNativeAd(): NativeAd? {
        removeInvalidatedAd()
        return feedAdQueue.getOrNull(0)
    }

    fun getInterstitialAd(): InterstitialAd? {
        removeInvalidatedAd()
        return interstitialAdQueue.getOrNull(0)
    }

    /**
     * Invalidated native ads have their views unregistered, while invalidated interstitials are
     * destroyed, before they are dropped.
     */
    fun removeInvalidatedAd() {
        var counter = 0
        // The loop iterates a snapshot, so removing the current element does not skip the next
        // one.
        with(feedAdQueue.iterator()) {
            forEach {
                if (it.isAdInvalidated) {
                    it.unregisterView()
                    feedAdQueue.remove(it)
                    counter++
                }
            }
        }
        logd("Removed $counter invalidated ads from feed")

        counter = 0
        interstitialAdQueue.forEach {
            if (it.isAdInvalidated) {
                it.destroy()
                interstitialAdQueue.remove(it)
                counter++
            }
        }
        logd("Removed $counter invalidated ads from interstitial ad")
    }

    /*******************************************************
     * END QUEUE
     *******************************************************/


    /*******************************************************
     * LOAD AD
     *******************************************************/

    fun loadFeedAd(listener: NativeAdListener? = this) {
        NativeAd(Application.context, FEED_PLACEMENT).run {
            setAdListener(listener)
            loadAd()
        }
    }

    /**
     * The listener is always this object, so every loaded interstitial is queued and announced.
     */
    fun loadInterstitialAd() {
        InterstitialAd(Application.context, INTERSTITIAL_PLACEMENT).run {
            setAdListener(this@AdController)
            loadAd()
        }
    }

    /*******************************************************
     * END LOAD AD
     *******************************************************/


    fun destroy() {
        var counter = 0
        with(feedAdQueue.iterator()) {
            forEach {
                it.unregisterView()
                it.destroy()

                feedAdQueue.remove(it)
                counter++
            }
        }
        logd("Destroy. Cleared $counter ads")

        counter = 0
        interstitialAdQueue.forEach {
            it.destroy()
            interstitialAdQueue.remove(it)
            counter++
        }
        logd("Destroy. Cleared $counter interstitial ad")
    }


    /*******************************************************
     * CALLBACKS
     *******************************************************/

    /* CALLBACKS FOR NATIVE AND INTERSTITIAL AD */
    override fun onAdClicked(ad: Ad?) {
        logd("onAdClicked")
        ad?.let {
            when (it) {
                is NativeAd -> AdSeenRequest(TYPE_NATIVE, 0, true).executeIgnore()
                is InterstitialAd -> AdSeenRequest(TYPE_INTERSTITIAL, 0, true).executeIgnore()
            }
        }
    }

    override fun onMediaDownloaded(ad: Ad?) {
        logd("onMediaDownloaded")
    }
    override fun onError(ad: Ad?, e: AdError?) {
        loge("onError. Code: ${e?.errorCode}; Message: ${e?.errorMessage}")
    }

    /**
     * The ad is queued before the notification is posted, so a subscriber that reacts by calling a
     * getter already finds it.
     */
    override fun onAdLoaded(ad: Ad?) {
        logd("onAdLoaded")
        ad?.let {
            addAdToQueue(it)
            when (it) {
                is InterstitialAd -> NotificationCenter.postNotificationUI(NotificationCenter.adReadyToShow, TYPE_INTERSTITIAL)
                is NativeAd -> NotificationCenter.postNotificationUI(NotificationCenter.adReadyToShow, TYPE_NATIVE)
            }
        }

    }

    override fun onLoggingImpression(ad: Ad?) {
        logd("onLoggingImpression")
    }

    /**
     * A display is reported with a time of 0 and the flag set to false, unlike a click.
     */
    override fun onInterstitialDisplayed(ad: Ad?) {
        logd("onInterstitialDisplayed")
        AdSeenRequest(TYPE_INTERSTITIAL, 0, false).executeIgnore()
    }

    /**
     * Runs the purge so any interstitial now marked invalidated is destroyed and removed from the
     * queue.
     */
    override fun onInterstitialDismissed(ad: Ad?) {
        logd("onInterstitialDismissed")
        removeInvalidatedAd()
    }

    override fun onAdShow() {
        logd("onAdShow")
    }

    /**
     * This overload takes an Int, not an Ad?, so it is the AdEventsListener version and only logs.
     */
    override fun onAdClicked(showingTime: Int) {
        logd("onAdClicked. Showing time: $showingTime")
    }

    override fun onAdEndShowing(showingTime: Int) {
        logd("onAdEndShowing. Showing time: $showingTime")
    }

    /*******************************************************
     * END CALLBACKS
     *******************************************************/
}
