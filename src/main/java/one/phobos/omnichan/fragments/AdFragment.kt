/*
 * Shows one MoPub native ad per fragment, taken from a queue shared through the companion. A
 * single lazily created loader feeds that queue through its listener, and nextAd tops the queue up
 * and hands out its head. Each fragment takes an ad in onCreate, inflates it in onCreateView and
 * puts it back in onDestroy so another fragment can reuse it. destroyAds tears down the queue and
 * the loader together.
 */
package one.phobos.omnichan.fragments

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mopub.nativeads.AdapterHelper
import com.mopub.nativeads.FacebookAdRenderer
import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.ViewBinder
import one.phobos.omnichan.R
import java.util.ArrayList

class AdFragment : Fragment() {
    private var nativeAd: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for more ads before taking one. A request fills the queue only when onNativeLoad
        // fires, so nativeAd stays null if the queue was empty at this point.
        loadAds(activity!!.application)
        nativeAd = nextAd(activity!!.application)
    }

    companion object {
        private var nativeAdLoader: MoPubNative? = null
        private val nativeAds: MutableList<NativeAd> = ArrayList()
        private val nativeAdListener: MoPubNative.MoPubNativeNetworkListener = object : MoPubNative.MoPubNativeNetworkListener {
            override fun onNativeLoad(nativeAd: NativeAd) {
                // Every ad the loader delivers goes to the tail of the shared queue that nextAd
                // reads from.
                nativeAds.add(nativeAd)
            }

            override fun onNativeFail(errorCode: NativeErrorCode) {

            }
        }
        private val adViewBinder = ViewBinder.Builder(R.layout.ad_view)
            .titleId(R.id.native_ad_title)
            .textId(R.id.native_ad_text)
            .mainImageId(R.id.native_ad_image)
            .iconImageId(R.id.native_ad_icon)
            .callToActionId(R.id.native_ad_call_to_action)
            .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
            .build()
        private val staticRenderer = MoPubStaticNativeAdRenderer(adViewBinder)
        private val facebookRenderer = FacebookAdRenderer(adViewBinder)

        fun createFragment(): AdFragment {
            return AdFragment()
        }

        fun getNativeAdListener(): MoPubNative.MoPubNativeNetworkListener {
            return nativeAdListener
        }

        fun nextAd(activityContext: Context): NativeAd? {
            // Refills only while fewer than three ads are queued and heap use is under 95 percent.
            // With two queued and 80 percent in use, a request goes out, and the oldest queued ad
            // is still removed and returned.
            if (nativeAds.size < 3 && getMemoryUsage() < 95) {
                loadAds(activityContext)
            }
            return if (nativeAds.isEmpty()) null else nativeAds.removeAt(0)
        }

        fun destroyAds() {
            for (nativeAd in nativeAds) {
                nativeAd.destroy()
            }
            nativeAds.clear()
            // The destroyed loader is dropped, so a later loadAds makes a new one.
            getNativeAdLoader()?.destroy()
            setNativeAdLoader(null)
        }

        fun getStaticRenderer(): MoPubStaticNativeAdRenderer {
            return staticRenderer
        }

        fun getFacebookRenderer(): FacebookAdRenderer {
            return facebookRenderer
        }

        fun setNativeAdLoader(MPN: MoPubNative?) {
            nativeAdLoader = MPN
        }

        fun getNativeAdLoader(): MoPubNative? {
            return nativeAdLoader
        }

        fun loadAds(activityContext: Context) {
            // The loader is built and its renderers registered only on the first call, or the
            // first after destroyAds. Every call still sends one more request.
            if (getNativeAdLoader() == null) {
                setNativeAdLoader(
                    MoPubNative(
                        activityContext,
                        "YOUR_MOPUB_AD_UNIT_ID",
                        getNativeAdListener()
                    )
                )
                getNativeAdLoader()?.registerAdRenderer(getFacebookRenderer())
                getNativeAdLoader()?.registerAdRenderer(getStaticRenderer())
            }
            getNativeAdLoader()?.makeRequest()
        }

        // Share of the allocated heap in use, in percent
        private fun getMemoryUsage(): Double {
            val runtime = Runtime.getRuntime()
            // Used memory over allocated heap. For example, 64 MB total and 8 MB free gives 87.5.
            return (runtime.totalMemory() - runtime.freeMemory()).toDouble() / runtime.totalMemory() * 100
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val helper = AdapterHelper(activity!!, 10, 10)
        // nativeAd may be null here when no ad was queued during onCreate.
        return helper.getAdView(null, container, nativeAd)
    }

    override fun onDestroy() {
        if (nativeAd != null) {
            // Returns the unused ad to the queue instead of destroying it, so nextAd can hand it
            // to another fragment.
            nativeAds.add(nativeAd!!)
        }
        super.onDestroy()
    }
}
