/*
 * Wraps the board's post adapter in a MoPubRecyclerAdapter that interleaves native ads with the
 * posts, and registers two renderers for the ad rows. Ads are requested only when the ad-free
 * preference is off. Because the list then mixes ads and posts, the overrides translate between
 * post indexes and adapter positions through the adapter on the catalog RecyclerView. That adapter
 * is destroyed in onDestroy, before the base class tears down.
 */
package one.phobos.omnichan.activities

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView

import com.mopub.nativeads.FacebookAdRenderer
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.ViewBinder

import one.phobos.omnichan.R
import one.phobos.omnichan.adapters.PostAdapter2

import org.jetbrains.anko.AnkoLogger

abstract class CatalogAdActivity : BoardActivity(), AnkoLogger {

    /**
     * Assigned in createAdapter; being lateinit, reading it before that call throws.
     */
    lateinit var mAdAdapter: MoPubRecyclerAdapter

    override fun createAdapter(adapter: PostAdapter2): RecyclerView.Adapter<RecyclerView.ViewHolder> {

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // ads are only loaded when the ad-free option is not set
        val ads = !prefs.getBoolean("is_ad_free",false)

        // Ad slot positions are taken from the ad server's configuration rather than fixed in
        // code.
        val ps = MoPubNativeAdPositioning.serverPositioning()

        // The wrapper is returned even when ads are off, so the casts in the position methods and
        // onDestroy still find a MoPubRecyclerAdapter.
        mAdAdapter = MoPubRecyclerAdapter(this, adapter, ps)
        mAdAdapter.registerAdRenderer(createFacebookAdRenderer())
        mAdAdapter.registerAdRenderer(createStaticNativeAdRenderer())

        if(ads) mAdAdapter.loadAds(adUnitId)
        return mAdAdapter
    }

    /**
     * Maps a post index to its row in the mixed list, shifted by any ads placed before it; the
     * cast fails if the catalog view holds any other adapter.
     */
    override fun toAdapterPosition(position: Int): Int {
        val catalog = findViewById<RecyclerView>(R.id.catalog)
        return (catalog.adapter as MoPubRecyclerAdapter).getAdjustedPosition(position)
    }

    /**
     * The inverse of toAdapterPosition: maps a row in the mixed list back to the index of its
     * post.
     */
    override fun toPostIndex(position: Int): Int {
        val catalog = findViewById<RecyclerView>(R.id.catalog)
        return (catalog.adapter as MoPubRecyclerAdapter).getOriginalPosition(position)
    }

    /**
     * Both branches bind title, icon, call to action and privacy icon; only the catalog layout
     * also binds body text and a main image.
     */
    fun createStaticNativeAdRenderer(): MoPubStaticNativeAdRenderer {
        if (isCatalog) {
            return MoPubStaticNativeAdRenderer(ViewBinder.Builder(viewType).titleId(R.id.native_ad_title).textId(R.id.native_ad_text).mainImageId(R.id.native_ad_image).iconImageId(R.id.native_ad_icon).callToActionId(R.id.native_ad_call_to_action).privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image).build())
        } else {
            return MoPubStaticNativeAdRenderer(ViewBinder.Builder(viewType).titleId(R.id.native_ad_title).iconImageId(R.id.native_ad_icon).callToActionId(R.id.native_ad_call_to_action).privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image).build())
        }
    }

    fun createFacebookAdRenderer(): FacebookAdRenderer {
        if (isCatalog) {
            return FacebookAdRenderer(ViewBinder.Builder(viewType).titleId(R.id.native_ad_title).textId(R.id.native_ad_text).mainImageId(R.id.native_ad_image).iconImageId(R.id.native_ad_icon).callToActionId(R.id.native_ad_call_to_action).privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image).build())
        } else {
            return FacebookAdRenderer(ViewBinder.Builder(viewType).titleId(R.id.native_ad_title).iconImageId(R.id.native_ad_icon).callToActionId(R.id.native_ad_call_to_action).privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image).build())
        }
    }

    override fun onDestroy() {
        // The wrapper is destroyed while the view still exists, before super.onDestroy runs.
        val catalog = findViewById<RecyclerView>(R.id.catalog)
        (catalog.adapter as MoPubRecyclerAdapter).destroy()
        super.onDestroy()
    }

}
