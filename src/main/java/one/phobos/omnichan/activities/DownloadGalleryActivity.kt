/*
 * Gallery screen that loads an ad banner unless the "is_ad_free" preference is set, in which case
 * the banner is hidden with GONE. The same banner view is destroyed in onDestroy before the base
 * teardown runs, and the grid it supplies to the base gallery is the layout's galleryRV.
 */
package one.phobos.omnichan.activities

import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import one.phobos.omnichan.R

class DownloadGalleryActivity : BaseGalleryActivity() {
    override fun initViews() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val isAdFree = sharedPref.getBoolean("is_ad_free", false)


        if (!isAdFree ) {
            val adView: AdView = findViewById(R.id.galleryAdBanner)
            adView.loadAd(AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build())
        } else {
            val adView: AdView = findViewById(R.id.galleryAdBanner)
            adView.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        val adView: AdView = findViewById(R.id.galleryAdBanner)
        adView.destroy()

        super.onDestroy()
    }

    override fun createRecyclerView(): RecyclerView {
        return findViewById<RecyclerView>(R.id.galleryRV)
    }
}
