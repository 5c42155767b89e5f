/*
 * A RecyclerView holder that binds a NativeAd into a NativeAdLayout row and reports viewing both
 * to the backend and to an AdEventsListener. The init block styles the static views once and
 * attaches a media listener. inflateAd then fills the views for each ad it is given. With a null
 * ad, inflateAd asks AdController to load a fresh ad through a listener of its own, then calls
 * itself again on the UI thread once that ad arrives. Playback start records showAt and schedules
 * a delayed seen report, and playback completion sends the report at once.
 */
package cool.blaster.ads

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.RecyclerView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdLayout
import cool.blaster.api.method.AdSeenRequest
import cool.blaster.app.R
import cool.blaster.util.activity
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.logd
import cool.blaster.util.radius
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.ts
import kotlinx.android.extensions.LayoutContainer

class NativeAdHolder(
    override val containerView: NativeAdLayout,
    val listener: AdEventsListener
): RecyclerView.ViewHolder(containerView),
    LayoutContainer
{
    lateinit var ad: NativeAd
    // Set at construction and reset on each playback start. Seen reports and onAdEndShowing
    // measure time as ts() minus this value.
    private var showAt: Long = ts()

    init {
        containerView.run {
            with(findViewById<TextView>(R.id.sponsored)) {
                // The measured height is only known after layout, so the radius is set just before
                // the first draw. A 24-pixel-high label gets a radius of 12, which rounds it into
                // a pill.
                OneShotPreDrawListener.add(this) {
                    findViewById<TextView>(R.id.sponsored).radius(measuredHeight / 2f)
                }
            }

            findViewById<AppCompatButton>(R.id.ctaBtn).also {
                it.radius(dpF(9))
            }

            findViewById<ImageView>(R.id.disableAdsBtn).also {
                it.setOnClickListenerWithLock {
                    // Safe calls skip the dialog when the context has no resolvable activity.
                    itemView.context?.activity?.showHyperBlasterDialog(1)
                }
            }

            findViewById<MediaView>(R.id.adMedia).also {
                with(it.mediaViewApi) {
                    setListener(object : MediaViewListener {
                        override fun onPlay(p0: MediaView) {
                            logd("onPlay")
                            // Schedules a seen report 3000 ms from now. If playback completes at
                            // 2000 ms, onComplete replaces the pending report with an immediate
                            // one carrying about 2000.
                            adShowed()
                            sentSeen(3000)

                            /* CALLBACK */
                            listener.onAdShow()
                        }

                        override fun onVolumeChange(p0: MediaView, p1: Float) {

                        }

                        override fun onPause(p0: MediaView) {

                        }

                        override fun onComplete(p0: MediaView) {
                            logd("onComplete")
                            sentSeen()

                            /* CALLBACK */
                            listener.onAdEndShowing((ts() - showAt).toInt())
                        }

                        override fun onEnterFullscreen(p0: MediaView) {

                        }

                        override fun onExitFullscreen(p0: MediaView) {

                        }

                        override fun onFullscreenBackground(p0: MediaView) {

                        }

                        override fun onFullscreenForeground(p0: MediaView) {

                        }
                    })
                }
            }
        }
    }

    // This property is initialized after the init block. That is fine because the media callbacks
    // only run later, but sentSeen must not be called during construction.
    private val sentSeenRunnable = Runnable {
        AdSeenRequest(AdController.TYPE_NATIVE, (ts() - showAt).toInt()).executeIgnore()
    }
    fun adShowed() {
        showAt = ts()
    }
    fun sentSeen(delayMillis: Long = 0L) {
        // Removing the same Runnable instance before posting keeps at most one seen report pending
        // per holder.
        containerView.removeCallbacks(sentSeenRunnable)
        containerView.postDelayed(sentSeenRunnable, delayMillis)
    }

    // Before any ad is bound, the lateinit check makes this a no-op.
    fun unregisterView() = if (::ad.isInitialized) ad.unregisterView() else Unit

    fun inflateAd(ad: NativeAd?) {
        // The custom listener forwards clicks, errors and impressions to AdController but handles
        // loading itself. The new ad therefore skips the queue and is bound to this row via
        // itemView.post, which runs it on the UI thread.
        if (ad == null) {
            AdController.loadFeedAd(object : NativeAdListener {
                override fun onAdClicked(ad: Ad?) {
                    AdController.onAdClicked(ad)
                }

                override fun onMediaDownloaded(ad: Ad?) {

                }

                override fun onError(ad: Ad?, e: AdError?) {
                    AdController.onError(ad, e)
                }

                override fun onAdLoaded(ad: Ad?) {
                    ad?.let {
                        itemView.post {
                            inflateAd(it as NativeAd)
                        }
                    }
                }

                override fun onLoggingImpression(ad: Ad?) {
                    AdController.onLoggingImpression(ad)
                }
            })

            return
        }

        // If the same ad is already bound and has been invalidated, it is reloaded in place rather
        // than rebound. The load result goes to the listener set when the ad was created.
        if ((if (this::ad.isInitialized) this.ad else null) == ad && ad.isAdInvalidated) {
            ad.loadAd()
            return
        }
        this.ad = ad

        // Taking the ad out of the controller's queue stops getFeedNativeAd from handing it to
        // another row.
        AdController.adShowed(ad)
        // Clears any earlier view registration of this ad before registerViewForInteraction
        // re-registers it at the end.
        this.ad.unregisterView()
        val adChoicesView = AdOptionsView(containerView.context, ad, containerView).also {
            it.setIconColor(it.getColor(cool.blaster.R.color.white))
            it.setSingleIcon(true)
            it.setIconSizeDp(14)
        }

        containerView.findViewById<LinearLayout>(R.id.adChoicesContainer).run {
            // Clearing the container first stops ad-choice views from piling up when the holder is
            // rebound.
            removeAllViews()
            addView(adChoicesView, 0)
        }
        val nativeAdTitle = containerView.findViewById<TextView>(R.id.title).also {
            it.text = ad.advertiserName
        }
        containerView.findViewById<TextView>(R.id.body).also {
            it.text = ad.adUntrimmedBodyText
        }
        containerView.findViewById<TextView>(R.id.description).also {
            it.text = ad.adSocialContext
        }

        val nativeAdCallToAction = containerView.findViewById<AppCompatButton>(R.id.ctaBtn).also {
            // The button is hidden when the ad has no call to action.
            it.visibility = if (ad.hasCallToAction()) View.VISIBLE else View.GONE
            it.text = ad.adCallToAction
        }
        containerView.findViewById<TextView>(R.id.sponsored).also {
            it.text = ad.sponsoredTranslation
        }
        // Only the title and the CTA button are clickable; the media and icon views are passed to
        // the library separately.
        val clickableViews = listOf<View>(nativeAdTitle, nativeAdCallToAction)
        ad.registerViewForInteraction(containerView, containerView.findViewById<MediaView>(R.id.adMedia), containerView.findViewById<MediaView>(R.id.icon), clickableViews)
    }
}
